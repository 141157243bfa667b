package net.dorroria.ccps.geopackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.revisions.StagedChangesHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.Simplifier;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * DAO for managing the GeoPackage extended contents and the simplified feature geometries
 * in a GeoPackage database.
 */
public class GPExtendedContentsDAO {
	private static final Logger LOG = LoggerFactory.IMPL;

	private static final DatabaseScript CREATE_FEATURE_EXTRAS_SCRIPT = new DatabaseScript(
				"scripts/create_feature_extras.sql");
	private static final DatabaseScript CREATE_EXTENDED_CONTENTS_SCRIPT = new DatabaseScript(
				"scripts/create_extended_contents.sql");
	private static final DatabaseScript CREATE_EXTENSIONS_SCRIPT = new DatabaseScript(
				"scripts/create_extensions.sql");

	/**
	 * Quotes a table or column name for use as an SQL identifier.
	 */
	private static String quoteIdentifier(final String name) {
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}


	/**
	 * Adds a spatial index on a specific GeoPackage FEATURES geometry column.
	 * @param gpDatabase geopackage database on which to add the spatial index
	 * @param tableName name of table containing the geometry column
	 * @param geomColumnName name of the geometry column for which to create the spatial index
	 *
	 * @throws net.dorroria.ccps.db.SQLException
	 */
	public static void createSpatialIndex(final SQLiteDatabase gpDatabase, final String tableName, final String geomColumnName)
				throws SQLException {
		SQLiteCursor cursor = null;

		try {
			cursor = gpDatabase.rawQuery("SELECT gpkgAddSpatialIndex(?, ?)", new String[] { tableName, geomColumnName });
			// The SELECT exists only to call the function, and the cursor is stepped once so the
			// call is evaluated.
			cursor.moveToNext();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Populates the feature geometries table with simplified versions of the non-point features.
	 * @param featureCriteria optional extra condition on the features, or null
	 * @param transaction whether to write the geometries in batched transactions
	 * @return the largest max scale denominator written, or the default maximum if there is none
	 */
	public static double populateGeometries(final SQLiteDatabase gpDatabase, final String featureTableName,
				final String featureGeomsTableName, final String geomColumnName, final int srsId, final String featureCriteria,
				final boolean transaction) {
		boolean shouldEndTransaction = false;
		double maxScaleDenom = 0.0;
		SQLiteCursor cursor = null;

		try {
			final String primaryColumn = GeoPackageManager.getPrimaryColumn(gpDatabase, featureTableName);
			cursor = gpDatabase.rawQuery("SELECT " + quoteIdentifier(primaryColumn) + ", " + quoteIdentifier(geomColumnName)
                                        + " FROM " + StagedChangesHelper.getTableName(gpDatabase, featureTableName)
                                        + " WHERE GeometryType(GeomFromGPB(" + quoteIdentifier(geomColumnName) + ")) != "
                                        + "'POINT'" + (featureCriteria == null? "" : " and " + featureCriteria),
                        null);

			GeoPackageGeometryReader reader;
			Geometry curGeom;
			double curMaxScaleDenom;
			int curGeomsInBatch = 0;

			while (cursor.moveToNext()) {
				// A transaction is opened at the start of each batch of 1000 counted rows. Rows
				// that fail to parse are not counted, while rows whose geometry reads as null are.
				if (transaction && curGeomsInBatch == 0 && !shouldEndTransaction) {
					gpDatabase.beginTransaction();
					shouldEndTransaction = true;
				}

				final long id = cursor.getLong(0);
				final byte[] bytes = cursor.getBlob(1);

				try {
					reader = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes));
					curGeom = reader.readGeoPackageGeometry();

					if (curGeom != null) {
						curMaxScaleDenom = writeSimplifiedGeometries(gpDatabase, featureGeomsTableName, geomColumnName, id,
									curGeom, srsId);
						maxScaleDenom = Math.max(maxScaleDenom, curMaxScaleDenom);
					}

					++curGeomsInBatch;

					if (transaction && ((curGeomsInBatch - 1000) == 0)) {
						curGeomsInBatch = 0;

						gpDatabase.setTransactionSuccessful();
						gpDatabase.endTransaction();
						shouldEndTransaction = false;
					}
				} catch (IOException e) {
					LOG.warn(GeoPackageManager.class, "Unable to parse Geometry", e);
				}
			}

			//Clean up any left overs in the batch
			if (transaction && (curGeomsInBatch > 0)) {
				gpDatabase.setTransactionSuccessful();
				gpDatabase.endTransaction();
				shouldEndTransaction = false;
			}
		} catch (SQLException e) {
			LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			// Reached after an SQLException mid-batch. The open transaction is ended without being
			// marked successful.
			if (shouldEndTransaction) {
				gpDatabase.endTransaction();
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		// The negated comparison also replaces NaN with the default.
		if (!(maxScaleDenom > 0.0)) {
			maxScaleDenom = 5.590822640287178E08;
		}
		
		return maxScaleDenom;
	}

	/**
	 * Populates points from the upstream feature table. To get around issues with
	 * performance, batches all points together and spatially partitions them
	 * into cells of a grid that is refined for smaller and smaller scales.
	 * @param gpDatabase geopackage database to update
	 * @param featureTableName table containing features
	 * @param featureGeomsTableName pre-created geometry table for storing simplified geoms
	 * @param geomColumnName name of the geometry column to use
	 * @param srsId SRS ID to use for the points
	 */
	private static double populatePoints(final SQLiteDatabase gpDatabase, final String featureTableName,
				final String featureGeomsTableName, final String geomColumnName, final int srsId) {
		boolean shouldEndTransaction = false;
		SQLiteCursor cursor = null;

		try {
			final String primaryColumn = GeoPackageManager.getPrimaryColumn(gpDatabase, featureTableName);
			cursor = gpDatabase.rawQuery("SELECT " + quoteIdentifier(primaryColumn) + ", " + quoteIdentifier(geomColumnName)
						+ " FROM " + quoteIdentifier(featureTableName)
						+ " WHERE GeometryType(GeomFromGPB(" + quoteIdentifier(geomColumnName) + ")) = "
						+ "'POINT'", null);

			final int BATCH_SIZE = 10000;
			final Set<PointFeature> pointFeatures = new LinkedHashSet<PointFeature>();
			PointFeature pf;

			Geometry ptGeom;

			while (cursor.moveToNext()) {
				// A transaction starts whenever none is open at the top of a row, and
				// is committed after each batch of 10000 points is written.
				if (pointFeatures.isEmpty() && !shouldEndTransaction) {
					shouldEndTransaction = true;
					gpDatabase.beginTransaction();
				}

				final long id = cursor.getLong(0);
				final byte[] bytes = cursor.getBlob(1);

				try {
					final GeoPackageGeometryReader reader = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes));
					ptGeom = reader.readGeoPackageGeometry();

					if (ptGeom instanceof Point) {
						pf = new PointFeature();
						pf.id = id;
						pf.point = (Point) ptGeom;
						pointFeatures.add(pf);
					}
				} catch (IOException e) {
					LOG.warn(GeoPackageManager.class, "Unable to parse point geometry", e);
					// continue skips the batch-size check for this row.
					continue;
				}

				if (pointFeatures.size() >= BATCH_SIZE) {
					writeSimplifiedPointFeatures(gpDatabase, featureGeomsTableName, geomColumnName, pointFeatures, srsId);
					pointFeatures.clear();
					gpDatabase.setTransactionSuccessful();
					gpDatabase.endTransaction();
					shouldEndTransaction = false;
				}
			}

			if (!pointFeatures.isEmpty()) {
				writeSimplifiedPointFeatures(gpDatabase, featureGeomsTableName, geomColumnName, pointFeatures, srsId);
				pointFeatures.clear();

				if (shouldEndTransaction) {
					gpDatabase.setTransactionSuccessful();
					gpDatabase.endTransaction();
					shouldEndTransaction = false;
				}
			}
		} catch (SQLException e) {
			LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			if (shouldEndTransaction) {
				gpDatabase.endTransaction();
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		// Always returns the same value, whatever points were written.
		return 5.590822640287178E08;
	}

	private static final class Bucket {
		long x, y;

		private Bucket(long x, long y) {
			super();
			this.x = x;
			this.y = y;
		}

		/**
		 * Both cell coordinates take part in equality and hash, because cells are looked up as
		 * HashMap keys.
		 */
		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (x ^ (x >>> 32));
			result = prime * result + (int) (y ^ (y >>> 32));
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			final Bucket other = (Bucket) obj;

			if (x != other.x) {
				return false;
			}

			if (y != other.y) {
				return false;
			}

			return true;
		}
	}

	private static final class PointFeature {
		long id;
		Point point;
		/**
		 * Starts at the upper bound of the first band and is raised only while the point survives
		 * thinning.
		 */
		double maxScale = 17061.83667079827;

		/**
		 * Equality and hash use id only, so the sets hold one entry per feature id, and retainAll
		 * compares by id.
		 */
		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			final PointFeature other = (PointFeature) obj;

			if (id != other.id) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Writes simplified versions of the geometry (if possible) into the GeoPackage
	 * features geometry table.
	 * @param featureId id of the source feature
	 */
	private static double writeSimplifiedGeometries(final SQLiteDatabase gpDatabase, final String featureGeomsTableName, 
				final String geomColumnName, final long featureId, final Geometry geom, final int srsId) {
		final SRS srs = SRS.valueOf(Integer.toString(srsId));

		Geometry lastSimplerGeom = null;
		double lastSimplerMinScaleDenom = 0.0;
		double lastSimplerMaxScaleDenom = 0.0;
		double minScaleDenom;
		double maxScaleDenom;
		double distanceThreshold;
		double minSize;

		Geometry simplerGeom;

		for (minScaleDenom = 0.0, maxScaleDenom = 17061.83667079827;
				maxScaleDenom < 5.590822640287178E08; minScaleDenom = maxScaleDenom, maxScaleDenom *= 2.0) {
			// The first band starts at 0 and stores the geometry unchanged, so the most detailed
			// scales always show the original.
			if (minScaleDenom <= 0) {
				writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, minScaleDenom, maxScaleDenom, geom, srsId);
			} else {
				// True for a line or a non-empty multi-geometry made only of lines
				boolean lineOnly = false;
				if (geom instanceof LineString) {
					lineOnly = true;
				} else if (geom instanceof MultiGeometry) {
					final Collection<Geometry> geometries = ((MultiGeometry) geom).getGeometries();
					if ((geometries != null) && (geometries.size() > 0)) {
						lineOnly = true;
						for (final Geometry part : geometries) {
							if (!(part instanceof LineString)) {
								lineOnly = false;
								break;
							}
						}
					}
				}

				if (lineOnly) {
					// Tolerance grows with the band midpoint. For the band 17061.84 to 34123.67
					// the midpoint is 25592.75, giving 25.59 for lines, 5.12 otherwise and a
					// minSize of 51.19 before conversion from meters to SRS units.
					distanceThreshold = (minScaleDenom + maxScaleDenom) / 2.0 * 0.001;
				} else {
					// Smaller tolerance for geometries that aren't only lines
					distanceThreshold = (minScaleDenom + maxScaleDenom) / 2.0 * 0.0002;
				}

				distanceThreshold = MapViewport.adjustScaleFromMeters(distanceThreshold, srs);

				minSize = (minScaleDenom + maxScaleDenom) / 2.0 * 0.002;
				// minSize should be in meters here...

				minSize = MapViewport.adjustScaleFromMeters(minSize, srs);
				
				final Envelope env = geom.getEnvelope();

				// Don't simplify if small enough
				if (((env.getMaxX() - env.getMinX()) >= minSize) || ((env.getMaxY() - env.getMinY()) >= minSize)) {
					simplerGeom = Simplifier.simplify(distanceThreshold, distanceThreshold, geom);

					// Returning false, or an envelope below minSize, ends the loop for all larger
					// scales. The pending simplified row is still written after the loop.
					if (preprocessSimplifiedGeometry(simplerGeom, geom)) {
						if (lastSimplerGeom == null) {
							lastSimplerGeom = simplerGeom;
							lastSimplerMinScaleDenom = minScaleDenom;
							lastSimplerMaxScaleDenom = maxScaleDenom;
						} else if (simplerGeom.equals(lastSimplerGeom)) {
							// Compare simplerGeom with last simplified version, and only add a row if it is different enough.
							lastSimplerMaxScaleDenom = maxScaleDenom;
						} else {
							writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, lastSimplerMinScaleDenom,
										lastSimplerMaxScaleDenom, lastSimplerGeom, srsId);

							lastSimplerGeom = simplerGeom;
							lastSimplerMinScaleDenom = minScaleDenom;
							lastSimplerMaxScaleDenom = maxScaleDenom;
						}
					} else {
						//The entire geometry is so small that not even a point can be shown, stop simplifying
						break;
					}
				} else {
					break;
				}
			}
		}

		if (lastSimplerGeom != null) {
			writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, featureId, lastSimplerMinScaleDenom,
						lastSimplerMaxScaleDenom, lastSimplerGeom, srsId);
		}

		// Returns 0 when no simplified row was produced, which makes populateGeometries fall back
		// to its default maximum.
		return lastSimplerMaxScaleDenom;
	}

	/**
	 * Preprocesses simplified geometry to remove or muck with parts that are too small to render.
	 * 
	 * @param simpleGeom
	 * @param originalGeom
	 * @return false if the simplified geometry is too small to render
	 */
	private static boolean preprocessSimplifiedGeometry(final Geometry simpleGeom, final Geometry originalGeom) {
		boolean result = true;
		final Geometry shell;
		if (simpleGeom instanceof Point) {
			result = false;
		} else if (simpleGeom instanceof LineString) {
			final int numPoints = GeometryUtils.countPoints(((LineString) simpleGeom).getPoints());
			if (numPoints <= 1) {
				//Line is too short to render
				result = false;
			} else if (numPoints == 2) {
				//A two-point line is only kept if the original was an open line
				result = (originalGeom instanceof LineString) && !((LineString) originalGeom).isClosed();
			}
		} else if (simpleGeom instanceof Polygon) {
			shell = ((Polygon) simpleGeom).getShell();
			result = preprocessSimplifiedGeometry(shell, originalGeom);
		} else if ((simpleGeom instanceof MultiGeometry) && (originalGeom instanceof MultiGeometry)) {
			final MultiGeometry simpleMG = (MultiGeometry) simpleGeom;
			final MultiGeometry originalMG = (MultiGeometry) originalGeom;
			final Iterator<Geometry> simpleIt = simpleMG.getGeometries().iterator();
			final Iterator<Geometry> originalIT = originalMG.getGeometries().iterator();

			Geometry curSimpleGeom, curOriginalGeom;

			while (simpleIt.hasNext() && originalIT.hasNext()) {
				curSimpleGeom = simpleIt.next();
				curOriginalGeom = originalIT.next();

				if (!preprocessSimplifiedGeometry(curSimpleGeom, curOriginalGeom)) {
					// Parts that can't be rendered are removed from the simplified multi-geometry
					// itself, so the caller's simplerGeom is changed before it is compared and
					// stored. Parts are paired by position, and any past the shorter list are left
					// unchecked.
					simpleIt.remove();
				}
			}

			if (simpleMG.getGeometries().isEmpty()) {
				//Simplified geometry won't be rendered
				result = false;
			}
		}
		return result;
	}

	private static void writeSimplifiedPointFeatures(final SQLiteDatabase gpDatabase, final String featureGeomsTableName, final String geomColumnName, final Set<PointFeature> pointFeatures, final int srsId) {
		final SRS srs = SRS.valueOf(Integer.toString(srsId));
		final Set<PointFeature> displayablePointFeatures = new LinkedHashSet<PointFeature>(pointFeatures);

		double scale;
		double lastMaxScaleDenom = 0.0;
		double maxScaleDenom;
		double distanceThreshold;
		List<PointFeature> pointFeaturesForScale;

		for (maxScaleDenom = 17061.83667079827; maxScaleDenom < 5.590822640287178E08; lastMaxScaleDenom = maxScaleDenom, maxScaleDenom *= 2.0) {
			// The first band is skipped, so every point stays displayable up to the default
			// maxScale of PointFeature. Each later band thins the displayable set further.
			if (lastMaxScaleDenom > 0.0) {
				scale = (lastMaxScaleDenom + maxScaleDenom) / 2.0;
				//Find all points that should be displayable at the current scale
				distanceThreshold = 0.002 * scale;
				distanceThreshold = MapViewport.adjustScaleFromMeters(distanceThreshold, srs);
				pointFeaturesForScale = _getPointFeaturesForScaleV3(displayablePointFeatures, distanceThreshold, maxScaleDenom, srs);
				// retainAll matches PointFeature by id only. A point that survives a band has its
				// maxScale raised to that band's upper bound by the helper.
				displayablePointFeatures.retainAll(pointFeaturesForScale);
			}
		}

		// Every point is written, including those culled at the first thinned band, with a range
		// from 0 up to the last band it survived.
		for (final PointFeature pf : pointFeatures) {
			writeGeometryAtScale(gpDatabase, featureGeomsTableName, geomColumnName, pf.id, 0.0, pf.maxScale, pf.point, srsId);
		}
	}

	/**
	 * Finds the point features that should be displayable at a specific scale. Implements a simple spatial partition of the points to 
	 * optimize distance calculations.
	 * @return the point features kept at this scale
	 */
	private static List<PointFeature> _getPointFeaturesForScaleV3(final Set<PointFeature> pointFeatures, final double distanceThreshold, final double scale, final SRS srs) {
		final Envelope srsBounds = srs.getProjectionInfo().bounds;
		final List<PointFeature> ret = new ArrayList<PointFeature>();
		final Map<Bucket, List<PointFeature>> buckets = new HashMap<Bucket, List<PointFeature>>();
		final double width = srsBounds.getMaxX() - srsBounds.getMinX();
		final double height = srsBounds.getMaxY() - srsBounds.getMinY();
		// Cells are about distanceThreshold wide, so points within the threshold lie in the same
		// or an adjacent cell.
		final long xPartitions = (long) Math.ceil(width / distanceThreshold);
		final long yPartitions = (long) Math.ceil(height / distanceThreshold);

		Bucket bucket;
		List<PointFeature> _pointFeatures;
		PointFeature primaryFeature;
		PointFeature secondaryFeature;
		long xPartition;
		long yPartition;
		List<PointFeature> list;

		for (final PointFeature pf : pointFeatures) {
			// Cell index is the offset from the SRS minimum scaled to the grid. For example, width
			// 100, threshold 10 and a point at minX + 35 gives 10 partitions and cell 3. Points
			// outside the SRS bounds get negative or out-of-range cells, which still work as map
			// keys.
			xPartition = (long) ((pf.point.getX() - srsBounds.getMinX()) / width * xPartitions);
			yPartition = (long) ((pf.point.getY() - srsBounds.getMinY()) / height * yPartitions);
			bucket = new Bucket(xPartition, yPartition);
			list = buckets.get(bucket);

			if (list == null) {
				list = new ArrayList<PointFeature>();
				buckets.put(bucket, list);
			}

			list.add(pf);
		}

		for (final Map.Entry<Bucket, List<PointFeature>> e : buckets.entrySet()) {
			bucket = e.getKey();
			_pointFeatures = e.getValue();

			if (_pointFeatures.isEmpty()) {
				continue;
			}

			primaryFeature = _pointFeatures.get(0);

			// Every point after the first in the same cell is dropped at this scale, however far
			// it is from the first, so thinning is by cell as well as by distance.
			if (_pointFeatures.size() > 1) {
				//Keep the first point in the bucket as the point to display
				_pointFeatures.clear();
				_pointFeatures.add(primaryFeature);
			}

			primaryFeature.maxScale = scale;
			ret.add(primaryFeature);

			//Delete everything close in an adjacent cell
			final Bucket[] neighbors = new Bucket[] {
					new Bucket(bucket.x - 1, bucket.y),
					new Bucket(bucket.x - 1, bucket.y - 1),
					new Bucket(bucket.x - 1, bucket.y + 1),
					new Bucket(bucket.x + 1, bucket.y),
					new Bucket(bucket.x + 1, bucket.y - 1),
					new Bucket(bucket.x + 1, bucket.y + 1),
					new Bucket(bucket.x, bucket.y - 1),
					new Bucket(bucket.x, bucket.y + 1)
			};

			List<PointFeature> neighboringFeatures;
			Point primaryPoint, secondaryPoint;

			// Removing points from a neighbour's list changes which feature that cell keeps when
			// it is visited later. HashMap iteration order therefore decides which of two close
			// points survives. A feature already added to ret stays there even if it is later
			// removed from its cell list.
			for (final Bucket neighboringBucket : neighbors) {
				neighboringFeatures = buckets.get(neighboringBucket);

				if (neighboringFeatures != null) {
					// Purge points that are too close
					for (int j = 0; j < neighboringFeatures.size(); ++j) {
						secondaryFeature = neighboringFeatures.get(j);
						primaryPoint = primaryFeature.point;
						secondaryPoint = secondaryFeature.point;

						if (Math.sqrt((secondaryPoint.getX() - primaryPoint.getX()) * (secondaryPoint.getX() - primaryPoint.getX())
								+ (secondaryPoint.getY() - primaryPoint.getY()) * (secondaryPoint.getY() - primaryPoint.getY())) <= distanceThreshold) {
							neighboringFeatures.remove(j);
							--j;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Creates an entry in the '{name}_geometries' table for a specific feature.
	 * @param gpDatabase geopackage database
	 * @param featureId id of the associated feature
	 * @param geom geometry that will be used to populate the append SQL template and written to 
	 * the features geometry table
	 */
	public static void writeGeometryAtScale(final SQLiteDatabase gpDatabase,
					final String featureGeomsTableName, final String geomColumnName,
					final long featureId, final double minScaleDenom,
					final double maxScaleDenom, final Geometry geom, final int srsId) {
		final String sql;
		try {
			// Falls back to a column named geom when the geometries table lacks geomColumnName.
			final String geomColumn = GeoPackageManager.hasTableColumn(gpDatabase, featureGeomsTableName, geomColumnName)? 
						geomColumnName : "geom";
			final String wktStr = new WKTEncoder(geom).asWKT();

			sql = "INSERT INTO " + StagedChangesHelper.getTableName(gpDatabase, featureGeomsTableName)
						+ "(feature_id, min_scale_denom, max_scale_denom, " + quoteIdentifier(geomColumn) + ") values (?,?,?, "
						+ "AsGPB(ST_GeomFromText(?," + srsId + ")))";
			gpDatabase.execSQL(sql, new Object[] {featureId, minScaleDenom, maxScaleDenom, wktStr });
		} catch (SQLException e) {
			LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
		}
	}

	private static final class ExtendedContentRow {
		String tableName;
		int srsId;
		String geomColumnName;
		double maxScaleDenom;
		String stylePkg;

		public ExtendedContentRow(final String tableName, final int srsId, final String geomColumnName, final String stylePkg) {
			super();
			this.tableName = tableName;
			this.srsId = srsId;
			this.geomColumnName = geomColumnName;
			this.maxScaleDenom = 0;
			this.stylePkg = stylePkg;
		}
	}

	protected static int getExtendedContentsVersion(final SQLiteDatabase gpDatabase) throws SQLException {
		int version;
		SQLiteCursor cursor = null;

		// Returns -1 when the extended contents table is absent, and 0 when it exists without a
		// version table or version row. Otherwise it returns the stored version.
		if (GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents")) {
			if (GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents_version")) {
				try {
					cursor = gpDatabase.rawQuery("select version from gpkgext_extended_contents_version", new String[0]);

					if (cursor.moveToNext()) {
						version = cursor.getInt(0);
					} else {
						// No version row
						version = 0;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				version = 0;
			}
		} else {
			version = -1;
		}

		return version;
	}

	/**
	 * SneakyThrows lets checked exceptions from the scripts and geometry steps propagate without
	 * being declared.
	 */
	@SneakyThrows
	protected static void upgradeExtendedContents(final SQLiteDatabase gpDatabase, final int currentVersion) throws SQLException {
		final int VERSION = 1;
		SQLiteCursor cursor = null;

		if ((currentVersion < 0) && GeoPackageManager.hasTable(gpDatabase, "gpkg_geometry_columns")) {
			boolean transaction = false;
			try {
				cursor = gpDatabase.rawQuery("SELECT gc.table_name, gc.srs_id, ggc.column_name FROM "
							+ "gpkg_contents gc, gpkg_geometry_columns ggc "
							+ "WHERE gc.table_name = ggc.table_name AND "
							+ "gc.data_type = 'features' AND "
							+ "ggc.srs_id NOT IN(-1,0) COLLATE NOCASE", new String[0]);

				final LinkedList<ExtendedContentRow> rows = new LinkedList<ExtendedContentRow>();

				while (cursor.moveToNext()) {
					final String tableName = cursor.getString(0);
					final int srsId = cursor.getInt(1);
					final String geomColumnName = cursor.getString(2);
					String stylePkg = null;

					// A table with its own _styles table uses its name as the style package.
					// Otherwise a global_styles table gives "global", and with neither the value
					// stays null.
					if (GeoPackageManager.hasTable(gpDatabase, tableName + "_style_links")) {
						//Table is associated with some styles, check whether it has its own style resources
						if (GeoPackageManager.hasTable(gpDatabase, tableName + "_styles")) {
							stylePkg = tableName; 
						} else if (GeoPackageManager.hasTable(gpDatabase, "global_styles")) {
							stylePkg = "global";
						}
					}

					rows.add(new ExtendedContentRow(tableName, srsId, geomColumnName, stylePkg));
				}

				// All rows are read and the cursor closed before any script or write runs on the
				// same database.
				cursor.close();
				cursor = null;

				CREATE_EXTENSIONS_SCRIPT.executeScript(gpDatabase);

				for (final ExtendedContentRow row : rows) {
					final String tableName = row.tableName;
					final String geomColumnName = row.geomColumnName;
					final int srsId = row.srsId;

					final Map<String, String> map = new HashMap<String, String>(2);
					map.put("FEATURE_TABLENAME", tableName);

					// Creates the extra tables for this feature table
					CREATE_FEATURE_EXTRAS_SCRIPT.executeScript(gpDatabase, map);

					// Adds the geometry column to the accompanying geometries table for storing simplified geometries
					final String geomTableName = tableName + "_geometries";
					SQLiteCursor cursor1 = null;

					try {
						cursor1 = gpDatabase.rawQuery("SELECT gpkgAddGeometryColumn(?, ?, ?, 0, 0, "
									+ srsId + ")", new String[] { geomTableName, geomColumnName, "GEOMETRY" });
						cursor1.moveToNext();
					} finally {
						if (cursor1 != null) {
							cursor1.close();
						}
					}

					// Adds a spatial index on the newly created ({geomTableName}) column
					GPExtendedContentsDAO.createSpatialIndex(gpDatabase, geomTableName, geomColumnName);

					// Non-point geometries are written in batched transactions first, then points.
					final double maxScaleDenom = populateGeometries(gpDatabase, tableName, geomTableName, geomColumnName, srsId,
								null, true);
					populatePoints(gpDatabase, tableName, geomTableName, geomColumnName, srsId);
					// The stored maximum is never below the default maximum.
					row.maxScaleDenom = Math.max(maxScaleDenom, 5.590822640287178E08);
				}

				// Set only after beginTransaction succeeds, so finally ends only a transaction
				// that was started.
				gpDatabase.beginTransaction();
				transaction = true;

				CREATE_EXTENDED_CONTENTS_SCRIPT.executeScript(gpDatabase);

				for (final ExtendedContentRow row : rows) {
					gpDatabase.execSQL("INSERT INTO gpkgext_extended_contents(table_name, max_scale_denom, style_pkg) values (?,?,?)", new Object[] { row.tableName, row.maxScaleDenom, row.stylePkg });
				}

				gpDatabase.setTransactionSuccessful();
			} finally {
				if (transaction) {
					gpDatabase.endTransaction();
				}

				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		// A version of -1 or 0 creates the version table and inserts 1. Version 0 is repaired
		// first.
		if (currentVersion <= 0) {
			if (currentVersion == 0) {
				GPExtendedContentsDAO.fixOldGeoPackage(gpDatabase);
			}

			final String sql = "create table if not exists gpkgext_extended_contents_version (version integer)";
			gpDatabase.execSQL(sql);
			gpDatabase.execSQL("insert into gpkgext_extended_contents_version (version) values (1)");
		} else {
			// Check the actual state of the file: a feature table with rows but an empty geometries table needs fixing.
			boolean shouldFix = false;
			cursor = null;

			try {
				cursor = gpDatabase.rawQuery("SELECT gc.table_name, gc.srs_id, ggc.column_name FROM "
							+ "gpkg_contents gc, gpkg_geometry_columns ggc "
							+ "WHERE gc.table_name = ggc.table_name AND "
							+ "gc.data_type = 'features' AND "
							+ "ggc.srs_id NOT IN(-1,0) COLLATE NOCASE", new String[0]);

				String tableName;
				{
					// Table names are collected before the loop, because the same cursor variable
					// is reused for each probe.
					final Set<String> tableNames = new HashSet<String>();

					while (cursor.moveToNext()) {
						tableName = cursor.getString(0);
						tableNames.add(tableName);
					}

					for (final String curTableName : tableNames) {
						cursor.close();

						final String geomTableName = curTableName + "_geometries";

						cursor = gpDatabase.rawQuery("select id from " + quoteIdentifier(geomTableName) + " limit 1", new String[0]);

						if (!cursor.moveToNext()) {
							//No geometries, check the underlying table
							cursor.close();

							final String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, curTableName);
							cursor = gpDatabase.rawQuery("select " + quoteIdentifier(pk) + " from " + quoteIdentifier(curTableName) + " limit 1", new String[0]);

							// A feature table with rows but an empty geometries table triggers the
							// repair. The first such table is enough.
							if (cursor.moveToNext()) {
								//Should be geometries but no geometries, need to fix the database
								shouldFix = true;
								break;
							}
						}
					}
				}
			} catch (SQLException e) {
				LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			if (shouldFix) {
				GPExtendedContentsDAO.fixOldGeoPackage(gpDatabase);
			}
		}

		// The cache is cleared because earlier steps may have changed table schemas.
		GeoPackageManager.clearHasTableColumnCache();

		if (GeoPackageManager.hasTable(gpDatabase, "gpkgext_extended_contents")) {
			if (!GeoPackageManager.hasTableColumn(gpDatabase, "gpkgext_extended_contents", "identifiable")) {
				gpDatabase.execSQL("alter table gpkgext_extended_contents add column identifiable integer default 1;");
				GeoPackageManager.clearHasTableColumnCache();
			}
		}

		// The stored version is overwritten with VERSION whenever it differs, including when the
		// stored one is larger.
		if (currentVersion != VERSION) {
			gpDatabase.execSQL("update gpkgext_extended_contents_version set version = ?", new Object[] { VERSION });
		}
	}

	/**
	 * Fixes old geopackage databases whose geometries tables are missing rows or geometries
	 * of their features.
	 * 
	 * @param database
	 */
	private static void fixOldGeoPackage(final SQLiteDatabase database) {
		SQLiteCursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT gc.table_name, gc.srs_id, ggc.column_name FROM "
						+ "gpkg_contents gc, gpkg_geometry_columns ggc "
						+ "WHERE gc.table_name = ggc.table_name AND "
						+ "gc.data_type = 'features' AND "
						+ "ggc.srs_id NOT IN(-1,0) COLLATE NOCASE", new String[0]);

			while (cursor.moveToNext()) {
				final String tableName = cursor.getString(0);
				final String geomColumnName = cursor.getString(2);

				SQLiteCursor cursor1 = null;
				try {
					final String primaryColumn = GeoPackageManager.getPrimaryColumn(database, tableName);
					final String featureTable = quoteIdentifier(tableName);
					final String geomTable = quoteIdentifier(tableName + "_geometries");
					final String pkColumn = quoteIdentifier(primaryColumn);
					final String featureGeomColumn = quoteIdentifier(geomColumnName);
					// Check whether any features exist that are not in the geometry table
					cursor1 = database.rawQuery("select 0 from " + featureTable + " f left join " + geomTable + " g on g.feature_id = f." + pkColumn + " where g.id is null", new String[0]);

					// Features without a geometries row get their original geometry with a range
					// from 0 to Double.MAX_VALUE, so it shows at every scale.
					if (cursor1.moveToNext()) {
						// No geometry row for this feature, populate it!
						database.execSQL("insert into " + geomTable + " (feature_id, min_scale_denom, max_scale_denom, " 
									+ featureGeomColumn + ") select f." + pkColumn + ", 0, "
									+ Double.MAX_VALUE + ", f." + featureGeomColumn + " from " + featureTable + " f  left join " + geomTable + " g on g.feature_id = f." 
									+ pkColumn + " where g.id is null" );
					} else {
						// Null geometry columns are filled only when no rows are missing for this
						// table.
						cursor1.close();

						final String geomColumn;
						if (!GeoPackageManager.hasTableColumn(database, tableName + "_geometries", geomColumnName)) {
							geomColumn = "geom";
						} else {
							geomColumn = geomColumnName;
						}
						// Check to see whether geometries exist that do not have geometry
						cursor1 = database.rawQuery("select 0 from " + geomTable + " where " + quoteIdentifier(geomColumn) +" is null", new String[0]);

						if (cursor1.moveToNext()) {
							database.execSQL("update " + geomTable + " set " + quoteIdentifier(geomColumn) + " = (select f." + featureGeomColumn + " from " 
										+ featureTable + " f where f." + pkColumn + " = feature_id) where " + quoteIdentifier(geomColumn) + " is null");
						}
					}
				} catch (SQLException e) {
					// A failure on one table is logged and the remaining tables are still
					// processed.
					LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
				} finally {
					if (cursor1 != null) {
						cursor1.close();
						cursor1 = null;
					}
				}
			}
		} catch (SQLException e) {
			LoggerFactory.IMPL.error(GPExtendedContentsDAO.class, e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}
