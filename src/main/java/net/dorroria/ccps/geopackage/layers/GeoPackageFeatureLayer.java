/*
 * Represents one feature table of a GeoPackage as a map layer. It holds the table details a loader
 * sets (table name, geometry columns, bounds, SRS id, style package name) and lazily reads column
 * info, data-column meanings and layer metadata from the SQLite file, caching each result. It also
 * builds the overlay and the feature objects. Loaded features live in a synchronized list paired
 * with a fair read/write lock that callers fetch through getFeatureLock; clearAllFeatures empties
 * the list under the write lock and tells every feature overlay to drop its cached features.
 * Database lookups open a connection through GeoPackageManager for each call and log SQLException
 * instead of rethrowing it. Two layers are equal when their GeoPackage file and native identifier
 * match.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.GeometryColumn;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.metadata.GeopackageLayerMetadata;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.style.StylePackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;

public class GeoPackageFeatureLayer implements GeoPackageLayer {
	private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * Fallback names for the title column, tried in this order against the table's upper-cased
	 * column names; the first hit is used. They are only consulted after the "title", "point_name"
	 * and "route_name" data-column meanings have all failed.
	 */
	public static final String[] POTENTIAL_TITLE_ATTRIBUTES = new String[]{"name", "nam", "title", "feature_id", "featureid", "fcode"};
	/**
	 * Fallback names for the description column, tried in order when no data column has the
	 * "description" meaning.
	 */
	public static final String[] POTENTIAL_DESCRIPTION_ATTRIBUTES = new String[]{"description", "desc", "descr"};
	/**
	 * Fallback name for the type column; getTypeColumn consults it only when at least one GeoImage
	 * type has been registered.
	 */
	public static final String[] POTENTIAL_TYPE_ATTRIBUTES = new String[]{"type"};

	private final GeoPackage geoPackage;
	private File geoPackageFile;
	private String nativeIdentifier;
	private String identifier;
	private String tableName;
	private String title;
	private String description;
	private Double startScale;
	private List<GeometryColumn> geometryColumns;
	private String pkColumn;
	private String stylePackageName;
	private boolean hasStyleTable;
	private int srsId;
	/**
	 * When non-empty, these names replace the geometry-column type in getSupportedGeometryTypes
	 * instead of adding to it.
	 */
	private String[] extraGeomTypes;

	// Feature types that are rendered using GeoImages
	private final Set<String> renderGeoImagesForTypes;
	// Column holding the GeoImage type identifier
	private String typeCol;

	// Column to get feature title/name/caption from, if available
	private String titleCol;
	/**
	 * Once true, titleCol is returned as cached, even when it is null, so a table with no title
	 * column is not searched again.
	 */
	private boolean checkedTitleCol = false;

	// Column to get feature description from, if available
	private String descCol;
	private boolean checkedDescCol = false;

	// Whether the type column has already been looked up
	private boolean checkedTypeCol = false;

	// Flag indicating whether this layer should cause the attribute panel to
	// show up when user clicks on a feature.  A layer may want to ignore all
	// attribute panel functions because it is only for display, not for
	// editing.
	private boolean identifiable = true;

	private boolean optimized;
	private String rtreeVirtualTableName;
	private Envelope bounds;
	private GeoPackageFeatureOverlay overlay;
	private long featureCount = 0;
	/**
	 * Upper-cased in the default locale; stays null until the first getAttributeColumnNames call
	 * fills it.
	 */
	private Set<String> attributeColumnNames;
	/**
	 * Each single add or clear is atomic because of the synchronizedList wrapper. Iterating the
	 * list needs external locking, which featureLock provides to callers that take it.
	 */
	private final List<DisplayableFeature> features;
	/**
	 * The fair lock hands itself to waiting threads roughly in the order they arrived.
	 */
	private ReadWriteLock featureLock = new ReentrantReadWriteLock(true);
	private GeoPackageDataColumns gpkgDataColumns;
	private GeopackageLayerMetadata gpkgLayerMetadata;
	/**
	 * Keyed by foreign table name. getEditableRelatedTables looks only at the first entry of each
	 * list.
	 */
	private Map<String, List<GeoPackageRelatedTable>> relatedTables;
	/**
	 * Chooses the feature subclass in createGeoPackageFeature: "route", "route_points", or
	 * anything else for a plain feature.
	 */
	private String meaning;

	/**
	 * The file is copied from the GeoPackage here and may later be replaced by setGeoPackageFile.
	 * Only updateBounds reads this field; the other database lookups ask geoPackage for its file
	 * instead.
	 */
	public GeoPackageFeatureLayer(GeoPackage geoPackage) {
		this.geoPackage = geoPackage;
		geoPackageFile = geoPackage.getGeoPackageFile();
		stylePackageName = null;
		features = Collections.synchronizedList(new ArrayList<DisplayableFeature>());
		renderGeoImagesForTypes = new HashSet<>();
	}

	@Override
	@ScriptCallable
	public GeoPackage getGeoPackage() {
		return geoPackage;
	}

	@Override
	public final void setGeoPackageFile(File gpkgFile) {
		geoPackageFile = gpkgFile;
	}

	@Override
	public final File getGeoPackageFile() {
		return geoPackageFile;
	}

	@Override
	@ScriptCallable
	public String getTitle() {
		// Falls back to the table name when no explicit title has been set.
		return (title != null ? title : tableName);
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public final String getIdentifier() {
		return identifier;
	}

	@Override
	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	final public void setNativeIdentifier(String identifier) {
		this.nativeIdentifier = identifier;
	}

	@ScriptCallable
	public String getNativeIdentifier() {
		return nativeIdentifier;
	}

	public final String getPkColumn() {
		return pkColumn;
	}

	public final void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	public final void addFeature(GeoPackageFeature feature) {
		features.add(feature);
	}

	public final List<DisplayableFeature> getFeatures() {
		return features;
	}

	final public ReadWriteLock getFeatureLock() {
		return featureLock;
	}

	/**
	 * Drops the loaded features and reloads layer metadata from the database. The cached data
	 * columns, attribute column names and resolved title, description and type columns are all
	 * kept.
	 */
	public final void clearCache() {
		clearAllFeatures();
		refreshLayerMetadata();
	}

	public final void clearAllFeatures() {
		// Taking the write lock waits for any caller holding the read lock, so nobody iterates the
		// list while it is cleared.
		Lock writeLock = featureLock.writeLock();
		writeLock.lock();
		try {
			features.clear();
		} finally {
			writeLock.unlock();
		}

		if (overlay != null) {
			overlay.clearCachedFeatures();
		}

		// Every feature overlay in the group is told to drop its cached features, not just this
		// layer's own overlay.
		GeoPackageGroup grp = geoPackage.getGeoPackageGroup();
		if (grp != null) {
			List<Overlay> overlays = grp.getOverlays();
			if (overlays != null) {
				for (Overlay overlay : overlays) {
					if (overlay instanceof GeoPackageFeatureOverlay) {
						((GeoPackageFeatureOverlay) overlay).clearCachedFeatures();
					}
				}
			}
		}
	}

	@ScriptCallable
	public String getDescription() {
		return description;
	}

	@Override
	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public final String getTableName() {
		return tableName;
	}

	@Override
	public final void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	@ScriptCallable
	public ManageableOverlay getOverlay() {
		// Created on first use. The title is copied at that moment, so a later setTitle does not
		// change the overlay title here.
		if (overlay == null) {
			overlay = new GeoPackageFeatureOverlay(this, identifier);
			overlay.setOverlayTitle(getTitle());
		}
		return overlay;
	}

	@Override
	public final Double getStartScale() {
		return startScale;
	}

	@Override
	public final void setStartScale(Double startScale) {
		this.startScale = startScale;
	}

	public final String getGeometryColumn() {
		// The first geometry column is treated as the primary one. Returns null when the columns
		// are unset or the list is empty.
		return (geometryColumns == null || geometryColumns.isEmpty()) ? null : geometryColumns.get(0).columnName;
	}

	public final List<GeometryColumn> getGeometryColumns() {
		return geometryColumns;
	}

	public final List<String> getGeometryColumnNames() {
		List<String> geomColumns = new LinkedList<>();

		// Requires setGeometryColumns to have been called first; this loop does not handle a null
		// list.
		for (GeometryColumn column : geometryColumns) {
			geomColumns.add(column.columnName);
		}
		return geomColumns;
	}

	public final void setGeometryColumns(List<GeometryColumn> geometryColumns) {
		this.geometryColumns = geometryColumns;
	}

	public final void setExtraGeomTypes(String[] extraGeomTypes) {
		this.extraGeomTypes = extraGeomTypes;
	}

	@Override
	public final void setStylePackageName(String name) {
		stylePackageName = name;
	}

	public final String getStylePackageName() {
		return stylePackageName;
	}

	public final void setHasStyleTable(boolean hasStyleTable) {
		this.hasStyleTable = hasStyleTable;
	}

	public final boolean hasStyleTable() {
		return hasStyleTable;
	}

	public final StylePackage findStylePackage() {
		return StylePackageManager.getInstance().referenceStyle(stylePackageName, this);
	}

	public final Set<String> getAttributeColumnNames() {
		// Computed only once. If the query fails, the empty or partly filled set stays cached and
		// is not retried.
		if (attributeColumnNames == null) {
			attributeColumnNames = new HashSet<>();

			SQLiteCursor attribColumnCursor = null;
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				attribColumnCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", new String[0]);
				while (attribColumnCursor.moveToNext()) {
					String colName = attribColumnCursor.getString(1);
					// Names are upper-cased with the same locale that hasAttributeColumn and the
					// column lookups use, so matching ignores case.
					attributeColumnNames.add(colName.toUpperCase(Locale.getDefault()));
					if (attribColumnCursor.getInt(5) == 1) {
						// As a side effect, this replaces pkColumn with the first primary-key
						// column of the table.
						pkColumn = colName;
					}
				}
			} catch (SQLException e) {
				LOG.error(GeoPackageFeature.class, e.getMessage(), e);
			} finally {
				if (attribColumnCursor != null) {
					attribColumnCursor.close();
				}
			}
		}

		return attributeColumnNames;
	}

	public final boolean hasAttributeColumn(String name) {
		// For example, hasAttributeColumn("Name") matches a table column spelled "NAME" or "name".
		return getAttributeColumnNames().contains(name.toUpperCase(Locale.getDefault()));
	}

	public final Set<String> getRenderGeoImagesForTypes() {
		return renderGeoImagesForTypes;
	}

	public final void addRenderGeoImagesForType(String type) {
		renderGeoImagesForTypes.add(type);
	}

	public final void setRelatedTables(Map<String, List<GeoPackageRelatedTable>> relatedTables) {
		this.relatedTables = relatedTables;
	}

	public final Map<String, List<GeoPackageRelatedTable>> getRelatedTables() {
		return relatedTables;
	}

	public final boolean hasDataColumnsPopulated() {
		return (gpkgDataColumns != null);
	}

	public final void populateDataColumns(SQLiteDatabase db) {
		// Replaces any data columns already loaded.
		gpkgDataColumns = new GeoPackageDataColumns(db, tableName);
	}

	@ScriptCallable
	public GeoPackageDataColumns getDataColumns() {
		// If opening the database fails, gpkgDataColumns stays null and the load is tried again on
		// the next call.
		if (!hasDataColumnsPopulated()) {
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				populateDataColumns(db);
			} catch (SQLException e) {
				LOG.error(GeoPackageFeature.class, e.getMessage(), e);
			}
		}

		return gpkgDataColumns;
	}

	@ScriptCallable
	public GeopackageLayerMetadata getLayerMetadata() {
		// A failed load leaves the field null, so the next call tries again.
		if (gpkgLayerMetadata == null) {
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				gpkgLayerMetadata = new GeopackageLayerMetadata(db, nativeIdentifier, tableName);
			} catch (SQLException e) {
				LOG.error(GeoPackageFeature.class, e.getMessage(), e);
			}
		}

		return gpkgLayerMetadata;
	}

	@ScriptCallable
	public void refreshLayerMetadata() {
		// Clearing the field first makes getLayerMetadata reread the metadata from the database.
		gpkgLayerMetadata = null;
		getLayerMetadata();
	}

	@ScriptCallable
	public Collection<MarkerType> getSupportedMarkerTypes() {
		// Relies on getLayerMetadata having returned a non-null object.
		return getLayerMetadata().getMarkerTypes();
	}

	@ScriptCallable
	public boolean isPointSupported() {
		// An empty set means no type is known, and that case is treated as allowing points.
		return getSupportedGeometryTypes().isEmpty() || getSupportedGeometryTypes().contains("Point");
	}

	public final Map<String, String> getStaticColumnValues(String metadataType) {
		Map<String, String> staticValues = new HashMap<>();

		GeopackageLayerMetadata layerMetadata = getLayerMetadata();
		if (layerMetadata != null) {
			// Layer-metadata values go in first, so a data-column constant with the same key
			// replaces them.
			staticValues.putAll(layerMetadata.getStaticColumnValues(metadataType));
		}

		GeoPackageDataColumns dataColumns = getDataColumns();
		if (dataColumns != null) {
			staticValues.putAll(dataColumns.getAllConstantValues());
		}

		return staticValues;
	}

	@ScriptCallable
	public Set<String> getSupportedGeometryTypes() {
		Set<String> types = new LinkedHashSet<>();

		// Only the first geometry column is checked. A type outside the listed names adds nothing;
		// for example, "GEOMETRY" leaves the set empty.
		if (!geometryColumns.isEmpty()) {
			String geomType = geometryColumns.get(0).geometryType;
			if ("point".equalsIgnoreCase(geomType)) {
				types.add("Point");
			} else if ("linestring".equalsIgnoreCase(geomType) || "multilinestring".equalsIgnoreCase(geomType)) {
				types.add("Line");
			} else if ("polygon".equalsIgnoreCase(geomType) || "multipolygon".equalsIgnoreCase(geomType)) {
				types.add("Polygon");
			}
		}

		// Extra types replace the result rather than adding to it. For example, a POINT column
		// with extraGeomTypes {"polygon", "circle"} yields [Polygon, Circle], and the insertion
		// order is kept by the LinkedHashSet.
		if (extraGeomTypes != null && extraGeomTypes.length != 0) {
			types.clear();
			for (String extraGeomType : extraGeomTypes) {
				if ("point".equalsIgnoreCase(extraGeomType)) {
					types.add("Point");
				} else if ("linestring".equalsIgnoreCase(extraGeomType) || "multilinestring".equalsIgnoreCase(extraGeomType)) {
					types.add("Line");
				} else if ("polygon".equalsIgnoreCase(extraGeomType) || "multipolygon".equalsIgnoreCase(extraGeomType)) {
					types.add("Polygon");
				} else if ("circle".equalsIgnoreCase(extraGeomType)) {
					types.add("Circle");
				}
			}
		}

		return types;
	}

	// The 'identifiable' attribute indicating whether the user should be
	// able to 'click' features and view / edit their attributes.  These
	// flags are saved to the GeoPackage database 'extended contents'
	// extension metadata.
	@ScriptCallable
	public boolean isIdentifiable() {
		return identifiable;
	}

	@ScriptCallable
	public void setIdentifiable(boolean flag) {
		setIdentifiable(flag, true);
	}

	/**
	 * The in-memory flag always changes. The database row changes only when the extended-contents
	 * table exists, and a failed write is only logged, so the two can differ afterward.
	 */
	public final void setIdentifiable(boolean flag, boolean saveToDb) {
		identifiable = flag;

		// Update extended contents metadata to record this flag.
		if (saveToDb) {
			try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
				if (GeoPackageManager.hasTable(db, "gpkgext_extended_contents")) {
					// The flag is written as the literal 1 or 0, and the table name is passed as a
					// bound parameter.
					String sql = "update gpkgext_extended_contents"
							+ " set identifiable = " + (flag ? "1" : "0")
							+ " where table_name = ?";
					db.execSQL(sql, new String[]{ tableName });
				}
			} catch (SQLException e) {
				LOG.error(GeoPackageFeatureLayer.class, e.getMessage(), e);
			}
		}
	}

	// Loads the attribute dictionary once and caches it on the GeoPackage.
	public final AttributeList prepareAttributeDictionary() {
		// The dictionary is stored on the shared GeoPackage, so every layer of that package reuses
		// one load. The loaded flag is set even if the loader returns null, so a null result is
		// not reloaded.
		if (!geoPackage.attributeDictLoaded) {
			geoPackage.attributeDict = GeoPackageManager.getInstance().loadAttributeDictionary(geoPackage);
			geoPackage.attributeDictLoaded = true;
		}

		return geoPackage.attributeDict;
	}

	public final boolean isOptimized() {
		return optimized;
	}

	@Override
	public final void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	public final String getRtreeVirtualTableName() {
		return rtreeVirtualTableName;
	}

	public final void setRtreeVirtualTableName(String rtreeVirtualTableName) {
		this.rtreeVirtualTableName = rtreeVirtualTableName;
	}

	public GeoPackageFeature createGeoPackageFeature(Long id, Long geometryId, int allocData, Style style) {
		// A null or unrecognized meaning produces a plain GeoPackageFeature.
		if ("route".equals(meaning)) {
			return new GeoPackageRouteFeature(this, id, geometryId, allocData, style);
		} else if ("route_points".equals(meaning)) {
			return new GeoPackageRoutePointFeature(this, id, geometryId, allocData, style);
		} else {
			return new GeoPackageFeature(this, id, geometryId, allocData, style);
		}
	}

	@Override
	public final Envelope getBounds() {
		return bounds;
	}

	@Override
	public final void setBounds(Envelope bounds) {
		this.bounds = bounds;
	}

	@Override
	@ScriptCallable
	public SRS getSRS() {
		// The SRS comes from the bounds, so it is null until setBounds is called or updateBounds
		// succeeds.
		return (bounds != null) ? bounds.getSrs() : null;
	}

	public final int getSrsId() {
		return srsId;
	}

	public final void setSrsId(int srsId) {
		this.srsId = srsId;
	}

	public final String getTitleColumn() {
		String titleCol;

		if (checkedTitleCol) {
			titleCol = this.titleCol;
		} else {
			// The search order is the "title" meaning, then "point_name", then "route_name", then
			// the candidate names in POTENTIAL_TITLE_ATTRIBUTES.
			titleCol = getDataColumns().getColumnWithMeaning("title");
			if (titleCol != null) {
				this.titleCol = titleCol;
				checkedTitleCol = true;

			} else {
				try {
					titleCol = getDataColumns().getColumnWithMeaning("point_name");

					if (titleCol == null) {
						titleCol = getDataColumns().getColumnWithMeaning("route_name");
						if (titleCol != null) {
							// Returning from inside the try still runs the finally block, which
							// caches this route_name column.
							return titleCol;
						}

						for (String t : POTENTIAL_TITLE_ATTRIBUTES) {
							if (getAttributeColumnNames().contains(t.toUpperCase(Locale.getDefault()))) {
								// Returns the candidate spelled as listed, in lower case, rather
								// than the table's own spelling; SQLite resolves column names
								// without regard to case.
								titleCol = t;
								return titleCol;
							}
						}
					}
				} finally {
					// Caches whatever was resolved, including null, so later calls skip the whole
					// search.
					this.titleCol = titleCol;
					checkedTitleCol = true;
				}
			}
		}

		return titleCol;
	}

	public final String getDescriptionColumn() {
		String descrCol;

		if (checkedDescCol) {
			descrCol = descCol;
		} else {
			descrCol = getDataColumns().getColumnWithMeaning("description");

			if (descrCol == null) {
				for (String d : POTENTIAL_DESCRIPTION_ATTRIBUTES) {
					if (getAttributeColumnNames().contains(d.toUpperCase(Locale.getDefault()))) {
						descrCol = d;
						break;
					}
				}
			}

			// A null result is cached too, so a table with no description column is searched only
			// once.
			checkedDescCol = true;
			this.descCol = descrCol;
		}

		return descrCol;
	}

	public final String getTypeColumn() {
		String typeCol;

		// Returns the column holding the type used to pick GeoImages, if available.
		if (checkedTypeCol) {
			typeCol = this.typeCol;
		} else {
			typeCol = getDataColumns().getColumnWithMeaning("type");

			if (typeCol == null) {
				// The type column is cached through checkedTypeCol. GeoImage types registered
				// after the first call therefore do not trigger a new search by name.
				if (!renderGeoImagesForTypes.isEmpty()) {
					for (String t : POTENTIAL_TYPE_ATTRIBUTES) {
						if (getAttributeColumnNames().contains(t.toUpperCase(Locale.getDefault()))) {
							typeCol = t;
							break;
						}
					}
				}
			}

			checkedTypeCol = true;
			this.typeCol = typeCol;
		}

		return typeCol;
	}

	@ScriptCallable
	public boolean hasRelatedTables() {
		SQLiteDatabase gpDatabase = null;
		SQLiteCursor cursor = null;

		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
			// Both sides are upper-cased so the table-name match ignores case.
			cursor = gpDatabase.rawQuery("select * from gpkgext_relations where upper(primary_table_name) = ?", new String[]{tableName.toUpperCase()});

			// Returns true when at least one relation row names this table as its primary table. A
			// SQLException gives false.
			return cursor.moveToNext();
		} catch (SQLException e) {
			//ignore
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}

		return false;
	}

	@ScriptCallable
	public List<GeoPackageRelatedTable> getEditableRelatedTables() {
		List<GeoPackageRelatedTable> list = new LinkedList<>();
		// Returns an empty list when the GeoPackage lacks edit permission or no related tables
		// have been set.
		if (hasEditPermission() && relatedTables != null) {
			for (String foreignTable : relatedTables.keySet()) {
				List<GeoPackageRelatedTable> tables = relatedTables.get(foreignTable);
				if (tables != null && !tables.isEmpty()) {
					// Only the first table for each foreign table decides. It is included when its
					// data columns have a column with the "download" meaning.
					GeoPackageRelatedTable table = tables.get(0);
					if (table.dataColumns.getColumnWithMeaning("download") != null) {
						list.add(table);
					}
				}
			}
		}

		return list;
	}

	public final void updateBounds() {
		SQLiteDatabase gpDatabase = null;
		SQLiteCursor cursor = null;

		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageFile);
			String[] binds = {tableName};
			// The SRS code joins the upper-cased organization with its coordinate-system id; for
			// example, organization "epsg" and id 4326 give "EPSG4326". The join is a left join,
			// so a missing srs row yields a null code.
			cursor = gpDatabase.rawQuery("select gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id from gpkg_contents gpkg left join gpkg_spatial_ref_sys a on gpkg.srs_id = a.srs_id where table_name = ?", binds);
			if (cursor.moveToNext()) {
				// The cursor columns are read out of order to pass min_x, min_y, max_x, max_y.
				bounds = new Envelope(SRS.valueOf(cursor.getString(4)), cursor.getDouble(0), cursor.getDouble(2), cursor.getDouble(1), cursor.getDouble(3));
			}
		} catch (Exception e) {
			LOG.error(GeoPackageFeatureLayer.class, "There was an error updating the bounds.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
	}

	@ScriptCallable
	public String getMeaning() {
		return meaning;
	}

	public final void setMeaning(String meaning) {
		this.meaning = meaning;
	}

	public final long getFeatureCount() {
		return featureCount;
	}

	public final void setFeatureCount(long featureCount) {
		// Each nonzero call appends the count to the description. For example, "Roads" with a
		// count of 12 becomes "Roads (12)", and a second call adds another suffix.
		if (featureCount != 0) {
			description += " (" + featureCount + ")";
		}
		this.featureCount = featureCount;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal layers get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((geoPackageFile == null) ? 0 : geoPackageFile.hashCode());
		result = prime * result + ((nativeIdentifier != null) ? nativeIdentifier.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GeoPackageFeatureLayer other = (GeoPackageFeatureLayer) obj;
		if (geoPackageFile == null) {
			if (other.geoPackageFile != null) {
				return false;
			}
		} else if (!geoPackageFile.equals(other.geoPackageFile)) {
			return false;
		}
		if (nativeIdentifier == null) {
			if (other.nativeIdentifier != null) {
				return false;
			}
		} else if (!nativeIdentifier.equals(other.nativeIdentifier)) {
			return false;
		}
		return true;
	}

	public final boolean hasDataColumn(GeoPackageDataColumns.DataColumn column) {
		// The lookup goes by the column's name.
		return getDataColumns().hasColumnInfo(column.getColumnName());
	}

	@ScriptCallable
	public boolean hasEditPermission() {
		// Reads the permission flag stored on the shared GeoPackage.
		return geoPackage.hasEditPermission;
	}
}
