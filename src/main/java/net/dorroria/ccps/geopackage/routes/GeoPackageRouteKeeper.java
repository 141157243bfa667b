package net.dorroria.ccps.geopackage.routes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageGeometryReader;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedDataNamer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.CornerFinder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.Simplifier;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.script.UnitUtils;
import net.dorroria.ccps.util.DBHelper;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * This class is designed to capture and maintain the two related datasets used in the data capture and map display
 * of routes. It is akin to a state machine in that it manages and validates two GeoPackage datasets, the route line and
 * the route points.
 * <p/>
 * It is the responsibility of the route keeper to provide the following upon persisting (persistChanges):
 * - A Start and End route point must be added or updated with the correct geometry
 * - Route line and route points must be consistent with each other - i.e. if a route point is 'snapped' to the route
 *   line it must be kept consistent with it if it is updated
 * - The route name, route length and other data as provided by the route keeper
 * - Generate values using functions that for things like MGRS - i.e. add calculations for measure on
 *   persist and not have to redo as more geometry changes later
 * <p/>
 */
public class GeoPackageRouteKeeper {
	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * The radius for grouping checkpoints, and the base for end-of-line snapping: searches use 1.5
	 * times it and accepts use half of it.
	 */
	static double CNP_BUFFER_METERS = 25d;           /** A CNP buffer for distance between points */

	static double START_END_CNP_BUFFER_METERS = 25d; /** This additional buffer is to make sure we don't accidentally add a CNP near the Start and End points */

	static boolean SNAP_POINTS_TO_VERTEX = true;     /** Determines whether points placed on the route are snapped to vertices it runs across, or are placed onto the line */

	static boolean AUTO_GENERATE_POINT_ACTIONS = true; /** Determines whether additional button based attributes get automatically generated with a CNP based on the vertex the point maps to */

	static boolean ATTEMPT_ROUTE_CORNER_CLEANUP = true; /** Determines whether to try to cleanup corners made by tracked route lines */

	static double CORNER_CLEANUP_BUFFER = 20d; /** Buffer size in meters */

	static int CNP_GROUP_SIZE = 3; /** Default to groups of 3 */

	/** Conditions under which a vertex is accepted into the route line capture */
	static int VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND = 1;
	static int VERTEX_SMOOTHING_DISTANCE_THRESHOLD_METERS = 25;

	/**
	 * Static, so it reports whether any keeper is persisting.
	 */
	private static boolean isPersisting = false;

	private Route route;

	private GeoPackageFeatureLayer routeLayer;

	private GeoPackageFeatureLayer routePointsLayer;

	private GeoPackageFeature routeFeature;

	private List<GeoPackageRoutePointFeature> routePointFeatures;

	/**
	 * For GPS location inputs we attempt to smooth the positions using adjacent positions
	 */
	private List<Location> lastVertexLocations = new LinkedList<>();

	/**
	 * tracks route changed callbacks
	 */
	private List<RouteChangedCallback> callbacks = new LinkedList<>();

	/**
	 * The grouping state for consecutive checkpoints added through addRoutePointAtPoint.
	 */
	private int cnpGroup = 0;
	private RoutePoint lastRoutePoint = null;
	private double lastRoutePointDistanceAlongRoute = 0D;

	/**
	 * The distance along the line, in meters, recorded when each named checkpoint was added. It is
	 * keyed by point name.
	 */
	HashMap<String, Double> routePointDistances = null;

	/**
	 * Instantiate the keeper for managing a given GeoPackageFeature object
	 *
	 * @param routeFeature
	 * @throws InvalidRouteException
	 */
	public GeoPackageRouteKeeper(GeoPackageFeature routeFeature, List<GeoPackageRoutePointFeature> routePointFeatures) throws InvalidRouteException {
		this.routeFeature = routeFeature;
		this.routePointFeatures = routePointFeatures;
		this.routeLayer = routeFeature.getGeoPackageFeatureLayer();
		init();
	}

	/**
	 * Instantiate the keeper for persisting new route Geometry we're capturing
	 *
	 * @param routeLayer
	 * @throws InvalidRouteException
	 */
	private GeoPackageRouteKeeper(GeoPackageFeatureLayer routeLayer) throws InvalidRouteException {
		this.routeLayer = routeLayer;
		init();
	}

	@ScriptCallable
	public static GeoPackageRouteKeeper createNewRouteKeeper(GeoPackageFeatureLayer routeLayer) throws InvalidRouteException {
		GeoPackageRouteKeeper keeper = new GeoPackageRouteKeeper(routeLayer);
		// Snapping to vertices in validateRoute only happens while this flag is set.
		keeper.route.isBeingCaptured = true;
		return keeper;
	}

	/**
	 * Build the keeper to update
	 *
	 * @param routeFeature
	 * @throws InvalidRouteException
	 */
	public GeoPackageRouteKeeper(GeoPackageFeature routeFeature) throws InvalidRouteException {
		this(routeFeature, null);
	}

	/**
	 * Initialize the route keeper based on incoming GeoPackageFeatures
	 *
	 * @throws InvalidRouteException
	 */
	private void init() throws InvalidRouteException {
		// Null when the GeoPackage has no layer with the meaning "route_points". validateRoute
		// then does nothing.
		routePointsLayer = getRoutePointsLayer(routeLayer);

		LineString routeLine;
		String routeName = null;

		if (routeFeature != null) {
			Geometry geom = routeFeature.getGeometry();

			if (geom == null) {
				throw new InvalidRouteException("Route feature geometry was null");
			}
			if (!(geom instanceof LineString)) {
				throw new InvalidRouteException("Expected route feature geometry to be a LineString, got" + geom.getClass());
			}

			routeLine = (LineString) geom;
			CharSequence routeTitle = routeFeature.getTitle();
			if (routeTitle != null) {
				routeName = routeTitle.toString();
			}
		}
		else {
			// Use the SRS of the route layer
			routeLine = new LineString(routeLayer.getSRS());
		}

		if (routePointFeatures == null) {
			routePointFeatures = new LinkedList<>();
		}

		List<RoutePoint> routePoints = null;
		if (routePointFeatures != null && !routePointFeatures.isEmpty()) {
			routePoints = new LinkedList<>();
			for (GeoPackageFeature pointFeature : routePointFeatures) {
				// Route point geometries are cast to Point. Points loaded here start with both
				// flags false, so persisting rewrites them only if validation moves them.
				RoutePoint routePoint = new RoutePoint(pointFeature.getId(), (Point) pointFeature.getGeometry());
				GeoPackageDataColumns dataColumns = pointFeature.getGeoPackageFeatureLayer().getDataColumns();
				String pointNameColumn = dataColumns.getColumnWithMeaning("point_name");
				if (pointNameColumn != null) {
					String rawData = pointFeature.getRawData(pointNameColumn);
					if (rawData != null) {
						routePoint.setName(rawData);
					}
				}

				String pointActionColumn = dataColumns.getColumnWithMeaning("point_action");
				if (pointActionColumn != null) {
					String rawData = pointFeature.getRawData(pointActionColumn);
					if (rawData != null) {
						routePoint.setAction(rawData);
					}
				}

				routePoint.isNew = false;
				routePoint.isUpdated = false;
				routePoints.add(routePoint);
			}

		}

		if (routePoints == null) {
			this.route = new Route(routeLine);
		}
		else {
			this.route = new Route(routeLine, routePoints);
		}
		// Null when the feature has no title, or for a new route until persistChanges takes the
		// created feature's title.
		this.route.routeName = routeName;

		routePointDistances = new HashMap<>();
	}

	/**
	 * Get the Routes GeoPackageFeatureLayer in question
	 *
	 * @return
	 */
	public final GeoPackageFeatureLayer getRoutesLayer() {
		return routeLayer;
	}

	/**
	 * Get the Routes points GeoPackageFeatureLayer in question
	 *
	 * @return
	 */
	public final GeoPackageFeatureLayer getRoutePointsLayer() {
		return routePointsLayer;
	}

	/**
	 * Utility for processors that need to find the routes layer
	 *
	 * @param routePointsLayer
	 * @return
	 */
	@ScriptCallable
	public static GeoPackageFeatureLayer getRoutesLayer(GeoPackageFeatureLayer routePointsLayer) {
		for (GeoPackageLayer candidate : routePointsLayer.getGeoPackage().getLayers()) {
			if (candidate instanceof GeoPackageFeatureLayer) {
				if ("route".equals(((GeoPackageFeatureLayer) candidate).getMeaning())) {
					return (GeoPackageFeatureLayer) candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Utility for clients that need to find the route points layer
	 *
	 * @param routeLayer
	 * @return GeoPackageFeatureLayer if found, otherwise null
	 */
	@ScriptCallable
	public static GeoPackageFeatureLayer getRoutePointsLayer(GeoPackageFeatureLayer routeLayer) {
		for (GeoPackageLayer candidate : routeLayer.getGeoPackage().getLayers()) {
			if (candidate instanceof GeoPackageFeatureLayer) {
				if ("route_points".equals(((GeoPackageFeatureLayer) candidate).getMeaning())) {
					return (GeoPackageFeatureLayer) candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Persist the changes to the database, and attempt to streamline the sync process
	 */
	@ScriptCallable
	public List<GeoPackageFeatureWriter.InsertMediaResponse> persistChanges() {
		List<GeoPackageFeatureWriter.InsertMediaResponse> response = new ArrayList<>();

		// Static flag, shared by every keeper instance.
		isPersisting = true;

		// Map refresh is suppressed for the whole batch of writes and restored in finally. Each
		// layer is then refreshed once, even if persisting throws.
		GeoPackageFeatureWriter.NO_MAP_REFRESH = true;
		try {
			// Runs first so that Start and End exist and points are realigned before anything is
			// written.
			validateRoute();

			// Create the overall route feature if it's not yet been created
			if (this.routeFeature == null) {

				MarkerType markerType = null;
				Collection<MarkerType> markerTypes = routeLayer.getSupportedMarkerTypes();
				if (markerTypes != null && !markerTypes.isEmpty()) {
					markerType = markerTypes.iterator().next();
				}
				// Created with no attributes. If no route name was known, the title the writer
				// gives the new feature becomes the route name written into every point below.
				this.routeFeature = GeoPackageFeatureWriter.createNewFeature((Map)null, routeLayer, route.routeLine, markerType);
				if (route.routeName == null && this.routeFeature != null && this.routeFeature.getTitle() != null) {
					route.routeName = "" + this.routeFeature.getTitle();
				}
			}

			// Sync all non-persisted/updated route points
			for (RoutePoint routePoint : route.routePoints) {
				if ((routePoint.isNew || routePoint.isUpdated)) {
					Map<String, String> attributes = new HashMap<>();

					GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();

					// Add the route name
					String routeNameColumn = dataColumns.getColumnWithMeaning("route_name");
					if (routeNameColumn != null) {
						attributes.put(routeNameColumn, route.routeName);
					}

					// Add the point name
					String pointNameColumn = dataColumns.getColumnWithMeaning("point_name");
					if (pointNameColumn != null) {
						attributes.put(pointNameColumn, routePoint.name);
					}

					// Add the point action
					String pointActionColumn = dataColumns.getColumnWithMeaning("point_action");
					if (pointActionColumn != null) {
						attributes.put(pointActionColumn, routePoint.action);
					}

					addSpatialRoutePointAttributes(routePointsLayer, this.route.routeLine, routePoint.point, attributes);

					GeoPackageFeature f = null;
					if (routePoint.isNew) {
						MarkerType markerType = null;
						Collection<MarkerType> markerTypes = routePointsLayer.getSupportedMarkerTypes();
						if (markerTypes != null && !markerTypes.isEmpty()) {
							markerType = markerTypes.iterator().next();
						}
						f = GeoPackageFeatureWriter.createNewFeature(attributes, routePointsLayer, routePoint.point, markerType);
						// The id is taken from the new feature and both flags are cleared, so a
						// later persist updates this row instead of inserting it again.
						routePoint.id = f.getId();
						routePoint.isNew = false;
						routePoint.isUpdated = false;

						// Save the new feature for later
						if (f instanceof GeoPackageRoutePointFeature) {
							// Kept so that a later update can find the feature by id in the loop
							// below.
							routePointFeatures.add((GeoPackageRoutePointFeature)f);
						}
					}
					else if (routePoint.isUpdated) {
						// Updated points are matched by id against the features given to the
						// constructor or created by an earlier persist.
						for (GeoPackageFeature routePointFeature : routePointFeatures) {
							if (routePointFeature.getId().equals(routePoint.id)) {
								f = routePointFeature;
								break;
							}
						}

						if (f == null) {
							LOG.warn(GeoPackageRouteKeeper.class, "Unable to update route point feature, couldn't find it in the list");
						}
						else {
							GeoPackageFeatureWriter.updateFeature(routePointsLayer, f, attributes);
							GeoPackageFeatureWriter.updateFeatureGeometry(routePointsLayer, "" + f.getRawId(), routePoint.point, false);
							routePoint.isUpdated = false;
						}
					}

					if (f != null && !routePoint.mediaItems.isEmpty()) {
						List<GeoPackageRelatedTable> relatedTables = f.getEditableRelatedTables();
						if (relatedTables != null && !relatedTables.isEmpty()) {
							// Media is always attached through the first editable related table.
							GeoPackageRelatedTable relatedTable = relatedTables.get(0);
							for (CapturedMedia capturedMedia : routePoint.mediaItems) {
								GeoPackageFeatureWriter.InsertMediaResponse insertMediaResponse = GeoPackageFeatureWriter.insertAttachedMediaFile(f, relatedTable, capturedMedia.getMediaFile().getAbsolutePath(), capturedMedia.getMimeType());
								response.add(insertMediaResponse);
							}
							routePoint.mediaItems.clear();
						}
					}
				}
			}
		}
		finally {
			isPersisting = false;
			GeoPackageFeatureWriter.NO_MAP_REFRESH = false;
			GeoPackageFeatureWriter.refreshMap(routeLayer);
			if (routePointsLayer != null) {
				GeoPackageFeatureWriter.refreshMap(routePointsLayer);
			}
		}

		return response;
	}

	/**
	 * Update the route line used by the route keeper, and the points linked to it
	 *
	 * @param routeLine
	 */
	public final void routeLineUpdated(LineString routeLine) {
		// Incoming lines are converted to the keeper's SRS. The vertices then replace those of the
		// existing line object rather than swapping in the new line.
		if (!routeLine.getSrs().equals(route.routeLine.getSrs())) {
			routeLine = (LineString) Converter.convert(routeLine, route.routeLine.getSrs());
		}

		route.routeLine.setPoints(routeLine.getPoints());

		// Now we check all the points along
		validateRoute();
	}

	/**
	 * Maintain the points (linked to the route line) along the route line. <br/>
	 * Ensure they are still snapped, or kept the same distance along the line etc etc
	 */
	private void validateRoute() {
		// Validate the start and end points are explicitly added/updated to the end/beginning of the route line
		// OR Added as new if they don't exist
		if (routePointsLayer != null) {
			synchronized (this.route) {
				Route route = this.route;
				HashMap<String, Double> routePointDistances = this.routePointDistances;

				//////////////////////////////////////////////
				// Handle start and end points //////////////
				////////////////////////////////////////////
				{

					List<Point> points = route.routeLine.getPoints();
					if (points != null && points.size() >= 2) {
						Point startPoint = points.get(0);
						Point endPoint = points.get(points.size() - 1);

						boolean foundStart = false;
						boolean foundEnd = false;
						for (RoutePoint point : route.routePoints) {
							////////////////////////////////////////////
							// Handle update to start and end points //
							//////////////////////////////////////////
							if (!foundStart && "Start".equals(point.name)) {
								// Coordinates are copied into the existing point object rather
								// than sharing the line's vertex. addToRouteLine rewrites the last
								// vertex in place, so a shared vertex would move with it.
								if (!point.point.equals(startPoint)) {
									point.point.setSrs(startPoint.getSrs());
									point.point.setX(startPoint.getX());
									point.point.setY(startPoint.getY());
									point.isUpdated = true;
								}
								foundStart = true;
							}
							else if (!foundEnd && "End".equals(point.name)) {
								if (!point.point.equals(endPoint)) {
									point.point.setSrs(endPoint.getSrs());
									point.point.setX(endPoint.getX());
									point.point.setY(endPoint.getY());
									point.isUpdated = true;
								}
								foundEnd = true;
							}

							if (foundStart && foundEnd) {
								break;
							}
						}

						if (!foundStart) {
							GeoPackageRouteValidator.createAndAddStartPoint(route, startPoint);
						}
						if (!foundEnd) {
							// The vertex is cloned so that the End point does not share the line's
							// vertex object.
							RoutePoint endRoutePoint = new RoutePoint((Point) endPoint.clone());
							endRoutePoint.setName("End");
							endRoutePoint.setAction("STOP, END OF ROUTE");
							route.addRoutePoint(endRoutePoint);
						}
					}
				}

				//////////////////////////////////
				// Handle CNP Snapping //////////
				////////////////////////////////
				{
					LineString routeLine = route.routeLine;

					List<Point> lineVertices = routeLine.getPoints();
					if (lineVertices != null && lineVertices.size() >= 2) {

						double routeDistance = GeometryUtils.measureLineInMeters(routeLine);

						for (RoutePoint point : route.routePoints) {
							if ("start".equalsIgnoreCase(point.name)) {
								continue;
							}
							if ("end".equalsIgnoreCase(point.name)) {
								continue;
							}

							Point linePoint = GeometryUtils.projectPointOntoLine(point.point, routeLine);
							double distanceBetween = GeometryUtils.distance(linePoint, point.point);
							// Written as a negated comparison, so a point within 1e-12 of the line
							// takes the on-line branch, and so does a NaN distance.
							if (!(distanceBetween > 1.0E-12D)) {
								// Perform snapping if we're creating a route
								if (SNAP_POINTS_TO_VERTEX && route.isBeingCaptured) {
									// Find the distance in meters from the start of the route line to the point
									double pointDistance;
									// A distance cached by addRoutePointAtPoint wins over
									// re-measuring. The cache is keyed by name, so points with the
									// same name share one entry.
									if (routePointDistances.containsKey(point.name)) {
										pointDistance = routePointDistances.get(point.name);
									}
									else {
										pointDistance = GeometryUtils.measureDistanceAlongLineToPointInMeters(routeLine, point.point);
									}

									// Only snap points that are near the end of the line (within our buffer)
									if (Math.abs(routeDistance - pointDistance) > CNP_BUFFER_METERS) {
										continue;
									}

									// The vertex search covers 1.5 times the buffer, but a vertex
									// is only accepted within half the buffer. With the default 25
									// m buffer that means a 37.5 m search window and a 12.5 m
									// acceptance distance.
									GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertexAlongLineLimited(routeLine, point.point, pointDistance, routeDistance, CNP_BUFFER_METERS * 1.5D);

									if (vertex != null) {
										// Find the distance in meters from the start of the route to the vertex
										double vertexDistance = GeometryUtils.reverseMeasureDistanceAlongLineToPointInMeters(routeLine, vertex, routeDistance);
										if (Math.abs(vertexDistance - pointDistance) <= CNP_BUFFER_METERS / 2.0D) {
											point.setPoint(vertex);
										}
									}
								}
							}
							else {
								// The point is off the line: use the closest vertex if it lies within a meter,
								// otherwise project the point straight down onto the line
								Point closestVertex = GeometryUtils.getClosestVertex(routeLine, point.point, 0.25D);
								if (closestVertex != null) {
									double vertexDistance = GeometryUtils.distance(closestVertex, point.point);
									double limit = 1.0D;

									// If needed, project our distance units (one meter in degrees)
									if (routeLine.getSrs().equals(SRS.EPSG4326)) {
										// One meter expressed in degrees, which equals 1 /
										// 111319.49…, so the one-meter limit also applies to
										// EPSG:4326 lines.
										limit = 8.983152841195216E-6D;
									}

									if (!(vertexDistance < limit)) {
										closestVertex = linePoint;
									}
								}
								else {
									closestVertex = linePoint;
								}
								point.setPoint(closestVertex);
								point.isUpdated = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Modify the incoming attributeValues Map to contain the values that the route line adds to a route point
	 *
	 * @param routeFeature
	 * @param routePointsLayer
	 * @param routePoint
	 * @param attributes
	 */
	public static void addRoutePointAttributes(GeoPackageFeature routeFeature, GeoPackageFeatureLayer routePointsLayer, Point routePoint, Map<String, String> attributes) {
		GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();
		GeoPackageDataColumns routeDataColumns = routeFeature.getGeoPackageFeatureLayer().getDataColumns();

		// Always add the route name to the route point
		String routeNameColumn = dataColumns.getColumnWithMeaning("route_name");
		if (routeNameColumn != null) {
			String routeNameInRoute = routeDataColumns.getColumnWithMeaning("route_name");
			if (routeNameInRoute != null) {
				String routeName = routeFeature.getData(routeNameInRoute);
				if (routeName != null) {
					// Values already present in attributes are kept; the route's values only fill
					// in missing keys.
					if (!attributes.containsKey(routeNameColumn)) {
						attributes.put(routeNameColumn, routeName);
					}

					// TODO: Ideally the points would perform this logic for attributes
					// Attempt to set a reasonable name if one isn't set (avoid logic here that should live in the points)
					String pointNameColumn = dataColumns.getColumnWithMeaning("point_name");
					if (pointNameColumn != null && !attributes.containsKey(pointNameColumn)) {
						GeoPackage geoPackage = routePointsLayer.getGeoPackage();
						SQLiteDatabase gpDatabase = null;
						SQLiteCursor cursor = null;
						try {
							// This opens its own database handle and closes it in finally. A query
							// failure is logged, and the point is then left without a generated
							// name.
							gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());

							cursor = gpDatabase.rawQuery("select count(*) from "
									+ routePointsLayer.getTableName() + " where " + routeNameColumn + " = ?", new String[]{routeName});
							if (cursor.moveToNext()) {
								int count = cursor.getInt(0);
								// Start and End share the route name, so they are subtracted
								// before numbering. Example: 5 stored points give count 3, and the
								// new point is named "<identifier> 4". The max() keeps the result
								// at 0 when fewer than 2 points exist.
								count = Math.max(count - 2, 0); // Exclude the start and end points
								attributes.put(pointNameColumn, routePointsLayer.getNativeIdentifier() + " " + (count + 1));
							}
						}
						catch (SQLException e) {
							LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
						}
						finally {
							if (cursor != null) {
								cursor.close();
							}
							if (gpDatabase != null) {
								gpDatabase.close();
							}
						}
					}
				}
			}
		}

		// Update the route from the route line
		if (routeFeature.getGeometry() != null && routeFeature.getGeometry() instanceof LineString) {
			// Spatial attributes are only added when the route geometry is a LineString.
			addSpatialRoutePointAttributes(routePointsLayer, (LineString) routeFeature.getGeometry(), routePoint, attributes);
		}
	}

	/**
	 * Static function for adding route point attributes that only require a route line
	 *
	 * @param routePointsLayer
	 * @param routeLine
	 * @param routePoint
	 * @param attributes
	 */
	public static void addSpatialRoutePointAttributes(GeoPackageFeatureLayer routePointsLayer, LineString routeLine, Point routePoint, Map<String, String> attributes) {

		GeoPackageDataColumns dataColumns = routePointsLayer.getDataColumns();
		String mgrsCol = dataColumns.getColumnWithMeaning("mgrs");
		if (mgrsCol != null) {
			// Like every column in this method, a value supplied by the caller is never
			// overwritten.
			if (!attributes.containsKey(mgrsCol)) {
				String mgrsString = MGRSUtils.mgrsStringFromPoint(routePoint);
				attributes.put(mgrsCol, mgrsString);
			}
		}

		String kmCol = dataColumns.getColumnWithMeaning("km");
		String milesCol = dataColumns.getColumnWithMeaning("miles");

		if (kmCol != null || milesCol != null) {
			double distanceMeters = GeometryUtils.measureDistanceAlongLineToPointInMeters(routeLine, routePoint);

			try {
				if (kmCol != null) {
					if (!attributes.containsKey(kmCol)) {
						// Up to six decimals, with trailing zeros dropped. Example: 1234.5 m
						// becomes "1.2345" km.
						DecimalFormat decimalFormat = new DecimalFormat("#.######");
						attributes.put(kmCol, decimalFormat.format(UnitUtils.convertUnit("meters", "kilometers", Double.valueOf(distanceMeters))));
					}
				}

				if (milesCol != null) {
					if (!attributes.containsKey(milesCol)) {
						DecimalFormat decimalFormat = new DecimalFormat("#.######");
						attributes.put(milesCol, decimalFormat.format(UnitUtils.convertUnit("meters", "miles", Double.valueOf(distanceMeters))));
					}
				}
			}
			catch (Exception e) {
				LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
			}
		}

		if (AUTO_GENERATE_POINT_ACTIONS) {
			String actionCol = dataColumns.getColumnWithMeaning("point_action");
			if (actionCol != null) {
				String action = null;

				// Check if the line maps to a vertex
				GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertex(routeLine, routePoint, 0.5D);
				// An action is only generated when the point sits on a vertex, within 1e-12 m. A
				// negative angle gives TURN RIGHT; zero or positive gives TURN LEFT.
				if (vertex != null && GeometryUtils.measureDistanceBetweenPointsInMeters(vertex, routePoint) < 1.0E-12D) {
					if (vertex.getAngle() < 0D) {
						action = "TURN RIGHT";
					}
					else {
						action = "TURN LEFT";
					}
				}

				if (action != null && !attributes.containsKey(actionCol)) {
					attributes.put(actionCol, action);
				}
			}
		}
	}

	/**
	 * Populate the string fields as required
	 *
	 * @param attributes
	 */
	public static void addRouteLineAttributes(GeoPackageFeatureLayer routeLayer, LineString routeLine, Map<String, String> attributes) {
		String routeLengthCol = routeLayer.getDataColumns().getColumnWithMeaning("route_length");
		if (routeLengthCol != null) {
			// The length is stored in meters, with up to six decimals.
			double length = GeometryUtils.measureDistanceBetweenPointsInMeters(routeLine.getPoints());
			DecimalFormat decimalFormat = new DecimalFormat("#.######");
			attributes.put(routeLengthCol, decimalFormat.format(length));
		}
	}

	/**
	 * Obtain an iterator for the Route Points
	 *
	 * @return
	 */
	public final Iterator<RoutePoint> getRoutePointsIterator() {
		return route.routePoints.iterator();
	}

	/**
	 * Take a route feature and populate it with the known related GeoPackage data
	 * This helps us determine for any given route on a map what point features are already associated
	 *
	 * @param routeFeature
	 */
	public static void augmentRouteFeature(GeoPackageRouteFeature routeFeature) {
		SQLiteDatabase gpDatabase = null;
		GeoPackage geoPackage = routeFeature.getGeoPackageFeatureLayer().getGeoPackage();
		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());

			augmentRouteFeatures(Arrays.asList(routeFeature), gpDatabase);
		}
		catch (SQLException e) {
			LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
		}
		finally {
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
	}

	/**
	 * Does the same as above, but for multiple routes at once (more optimal)
	 *
	 * @param routeFeatures
	 * @param gpDatabase
	 */
	public static void augmentRouteFeatures(Collection<GeoPackageRouteFeature> routeFeatures, SQLiteDatabase gpDatabase) {
		if (routeFeatures != null && !routeFeatures.isEmpty()) {
			Map<String, GeoPackageRouteFeature> routeMap = new HashMap<>();

			GeoPackageFeatureLayer routePointsLayer = null;
			Set<String> routeNames = new HashSet<>();
			String routeNameAttribute = null;

			for (GeoPackageRouteFeature routeFeature : routeFeatures) {
				// The layer and route-name column are taken from the first feature, so all
				// features must come from the same GeoPackage. If either is missing, the method
				// returns before any lists are cleared.
				if (routePointsLayer == null) {
					// Assume all of this is from the same supposed dataset
					routePointsLayer = getRoutePointsLayer(routeFeature.getGeoPackageFeatureLayer());
					if (routePointsLayer == null) {
						return;
					}
				}

				if (routeNameAttribute == null) {
					routeNameAttribute = routeFeature.getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning("route_name");
					if (routeNameAttribute == null) {
						return;
					}
				}

				String routeName = routeFeature.getData(routeNameAttribute);
				if (routeName != null) {
					routeNames.add(routeName);
					// Keyed by name, so when two routes share a name only the last one receives
					// the points.
					routeMap.put(routeName, routeFeature);
				}

				// Reset out the lists that we're adding so not to make duplicates
				routeFeature.getPointFeatures().clear();
			}

			if (!routeNames.isEmpty() && routePointsLayer != null) {
				String columnToQuery = routePointsLayer.getDataColumns().getColumnWithMeaning("route_name");
				if (columnToQuery != null) {
					SQLiteCursor cursor = null;
					try {
						String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, routePointsLayer.getTableName());
						GeoPackageManager.getInstance();

						// The geometry column is always the first one listed for the table.
						String geomColumn = GeoPackageManager.getGeometryColumns(gpDatabase, routePointsLayer.getTableName()).get(0).columnName;
						String query = "select " + pk + ", " + columnToQuery + ", " + geomColumn;

						String pointNameColumn = routePointsLayer.getDataColumns().getColumnWithMeaning("point_name");
						if (pointNameColumn != null) {
							query += ", " + pointNameColumn;
						}

						String pointActionColumn = routePointsLayer.getDataColumns().getColumnWithMeaning("point_action");
						if (pointActionColumn != null) {
							query += ", " + pointActionColumn;
						}
						query += " from " + routePointsLayer.getTableName() + " where " + DBHelper.generateInClause(routeNames.toArray(new String[0]), columnToQuery) + "";
						cursor = gpDatabase.rawQuery(query, new String[0]);
						while (cursor.moveToNext()) {
							long id = cursor.getLong(0);
							String routeName = cursor.getString(1);
							GeoPackageFeature feature = routePointsLayer.createGeoPackageFeature(id, -1L, 1, null);

							GeoPackageGeometryReader gpGeometryReader = new GeoPackageGeometryReader(new ByteArrayInputStream(cursor.getBlob(2)));
							Geometry geom = gpGeometryReader.readGeoPackageGeometry();

							if (geom != null) {
								feature.addGeometry(geom);
							}

							// The result columns are pk, route name, geometry, then point name and
							// action only if those columns exist. columnPtr follows that optional
							// layout.
							int columnPtr = 3;
							if (pointNameColumn != null) {
								feature.addData(pointNameColumn, cursor.getString(columnPtr++));
							}

							if (pointActionColumn != null) {
								feature.addData(pointActionColumn, cursor.getString(columnPtr));
							}

							if (feature instanceof GeoPackageRoutePointFeature) {
								routeMap.get(routeName).getPointFeatures().add((GeoPackageRoutePointFeature) feature);
							}
							if (feature instanceof GeoPackageRoutePointFeature) {
								((GeoPackageRoutePointFeature) feature).setRouteFeature(routeMap.get(routeName));
							}
						}
					}
					catch (SQLException | IOException e) {
						LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Take a route point feature from an augmented route feature and update the route feature that it maps back to
	 *
	 * @param routePointFeature
	 */
	public static void augmentRoutePointFeature(GeoPackageRoutePointFeature routePointFeature) {
		SQLiteDatabase gpDatabase = null;
		GeoPackage geoPackage = routePointFeature.getGeoPackageFeatureLayer().getGeoPackage();
		try {
			gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());

			augmentRoutePointFeatures(Arrays.asList(routePointFeature), gpDatabase);
		}
		catch (SQLException e) {
			LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
		}
		finally {
			if (gpDatabase != null) {
				gpDatabase.close();
			}
		}
	}

	/**
	 * Does the same as the method above but does it for multiple route points at the same time
	 *
	 * @param routePointFeatures
	 * @param gpDatabase
	 */
	public static void augmentRoutePointFeatures(Collection<GeoPackageRoutePointFeature> routePointFeatures, SQLiteDatabase gpDatabase) {
		if (routePointFeatures != null && !routePointFeatures.isEmpty()) {
			Map<String, List<GeoPackageRoutePointFeature>> routePointMap = new HashMap<>();

			String routeNameAttribute = null;
			Set<String> routeNames = new HashSet<>();
			GeoPackageFeatureLayer routesLayer = null;

			for (GeoPackageRoutePointFeature routePointFeature : routePointFeatures) {
				if (routesLayer == null) {
					// Assume all of this is from the same dataset
					routesLayer = getRoutesLayer(routePointFeature.getGeoPackageFeatureLayer());
					if (routesLayer == null) {
						return;
					}
				}

				if (routeNameAttribute == null) {
					routeNameAttribute = routePointFeature.getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning("route_name");
					if (routeNameAttribute == null) {
						return;
					}
				}

				String routeName = routePointFeature.getData(routeNameAttribute);
				if (routeName != null) {
					routeNames.add(routeName);

					// Create the list into which we insert the relationships
					List<GeoPackageRoutePointFeature> list = routePointMap.get(routeName);
					if (list == null) {
						list = new LinkedList<>();
						routePointMap.put(routeName, list);
					}
					list.add(routePointFeature);
				}

				// Reset the value for the route - we repopulate this now
				routePointFeature.setRouteFeature(null);
			}

			if (!routeNames.isEmpty() && routesLayer != null) {
				String columnToQuery = routesLayer.getDataColumns().getColumnWithMeaning("route_name");
				if (columnToQuery != null) {
					SQLiteCursor cursor = null;
					try {
						String pk = GeoPackageManager.getPrimaryColumn(gpDatabase, routesLayer.getTableName());
						GeoPackageManager.getInstance();

						String geomColumn = GeoPackageManager.getGeometryColumns(gpDatabase, routesLayer.getTableName()).get(0).columnName;
						String query = "select " + pk + ", " + columnToQuery + ", " + geomColumn;

						query += " from " + routesLayer.getTableName() + " where " + DBHelper.generateInClause(routeNames.toArray(new String[0]), columnToQuery) + "";
						cursor = gpDatabase.rawQuery(query, new String[0]);

						// Populate the route features now
						while (cursor.moveToNext()) {
							long id = cursor.getLong(0);
							String routeName = cursor.getString(1);
							GeoPackageFeature feature = routesLayer.createGeoPackageFeature(id, -1L, 1, null);

							GeoPackageGeometryReader gpGeometryReader = new GeoPackageGeometryReader(new ByteArrayInputStream(cursor.getBlob(2)));
							Geometry geom = gpGeometryReader.readGeoPackageGeometry();

							if (geom != null) {
								feature.addGeometry(geom);
							}
							if (columnToQuery != null) {
								feature.addData(columnToQuery, routeName);
							}

							// Every point feature sharing the name is linked to the route row
							// found.
							for (GeoPackageRoutePointFeature routePointFeature : routePointMap.get(routeName)) {
								if (feature instanceof GeoPackageRouteFeature) {
									routePointFeature.setRouteFeature((GeoPackageRouteFeature) feature);
								}
							}
						}
					}
					catch (SQLException | IOException e) {
						LOG.error(GeoPackageRouteKeeper.class, e.getMessage(), e);
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Add a location to the route line, smoothing nearby slow positions
	 */
	@ScriptCallable
	public void addToRouteLine(Location location) {
		// An initial fix taken while moving faster than the threshold bypasses batching entirely.
		// It goes through the public overload, which validates the route and notifies callbacks.
		if (lastVertexLocations.isEmpty() && location.getSpeed() > VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND) {
			// Skip the collection and the smoothing and just use the location
			addToRouteLine(new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude()));
			lastVertexLocations.clear();
		}
		else {

			// Locate the last point, smoothing as necessary
			synchronized (route) {
				LineString routeLine = this.route.routeLine;
				Double lat = null;
				Double lon = null;

				boolean isUpdating = !lastVertexLocations.isEmpty();

				lastVertexLocations.add(location);
				Point location_point = new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude());

				// The first location of a batch is appended as a new vertex. Later locations in
				// the same batch only rewrite that last vertex in place.
				if (isUpdating && !routeLine.getPoints().isEmpty()) {
					Point lastPoint = routeLine.getPoints().get(routeLine.getPoints().size() - 1);
					double distance = GeometryUtils.measureDistanceBetweenPointsInMeters(lastPoint, location_point);

					// A fast or distant fix does not append a vertex. It moves the last vertex to
					// the raw fix and ends the batch, so the next location starts a new vertex.
					if (location.getSpeed() > VERTEX_SMOOTHING_SPEED_THRESHOLD_METERS_PER_SECOND || distance > VERTEX_SMOOTHING_DISTANCE_THRESHOLD_METERS) {
						// If we're moving too fast or we're too much of a distance away, don't smooth - just capture
						lat = location.getLatitude();
						lon = location.getLongitude();
						lastVertexLocations.clear();
					}
					else {
						float accuracy = 0;

						for (Location vertexLocation : lastVertexLocations) {
							// Sum up the total accuracy
							accuracy += vertexLocation.getAccuracy();
						}

						double latitude = 0, longitude = 0;
						float totalAccuracy = 0;
						for (Location vertexLocation : lastVertexLocations) {
							// Each fix is weighted by the sum of the other fixes' accuracy values,
							// so a fix with a larger accuracy value counts for less. Example:
							// accuracies 4 and 6 give a total of 10 and weights 6 and 4, so the
							// first fix contributes 60% of the averaged position.
							float invertedAccuracy = accuracy - vertexLocation.getAccuracy();
							latitude += vertexLocation.getLatitude() * invertedAccuracy;
							longitude += vertexLocation.getLongitude() * invertedAccuracy;
							totalAccuracy += invertedAccuracy;
						}

						if (!(totalAccuracy > 0)) {
							// Unknown accuracies: fall back to an unweighted average
							latitude = 0;
							longitude = 0;
							totalAccuracy = 0;
							for (Location vertexLocation : lastVertexLocations) {
								latitude += vertexLocation.getLatitude();
								longitude += vertexLocation.getLongitude();
								totalAccuracy += 1;
							}
						}

						lat = (latitude / totalAccuracy);
						lon = (longitude / totalAccuracy);
					}
					if (lat != null && lon != null) {
						if (lastPoint.getSrs().equals(SRS.EPSG4326)) {
							lastPoint.setX(lon);
							lastPoint.setY(lat);
						}
						else {
							location_point = new Point(SRS.EPSG4326, lon, lat);
							location_point = (Point) Converter.convert(location_point, lastPoint.getSrs());
							lastPoint.setX(location_point.getX());
							lastPoint.setY(location_point.getY());

						}
					}
				}
				else {
					// notifyCallbacks=false: validation runs once below for both branches, and
					// callbacks run after the lock is released.
					addToRouteLine(location_point, false);
				}

				validateRoute();
			}

			notifyCallbacks();
		}
	}

	/**
	 * Add a point to the route line, then validate the route and notify callbacks
	 */
	@ScriptCallable
	public void addToRouteLine(Point point) {
		addToRouteLine(point, true);
	}

	/**
	 * Add a point to the route line, converting it to the line's SRS if needed
	 *
	 * @param notifyCallbacks
	 * @param point
	 */
	private void addToRouteLine(Point point, boolean notifyCallbacks) {
		synchronized (this.route) {
			LineString line = this.route.routeLine;

			if (!point.getSrs().equals(line.getSrs())) {
				point = (Point) Converter.convert(point, line.getSrs());
			}

			// The point is converted to the line's SRS first, so the line never mixes SRSs.
			line.addPoint(point);

			if (notifyCallbacks) {
				validateRoute();
			}
		}

		// Callbacks run outside the route lock.
		if (notifyCallbacks) {
			notifyCallbacks();
		}

	}

	/**
	 * Merge current route point with found merge point
	 */
	@ScriptCallable
	public static void mergeRoutePoint(GeoPackageRoutePointFeature f, boolean merge_forward) {
		GeoPackageRoutePointFeature pointToMergeTo = getMergePoint(f, merge_forward);

		// Do the actual merge if we found a point to merge to
		if (pointToMergeTo != null) {
			mergeRoutePoint(f, pointToMergeTo);
		}
	}

	@ScriptCallable
	public static void mergeRoutePoint(GeoPackageRoutePointFeature f, GeoPackageRoutePointFeature pointToMergeTo) {
		// The data is processed before copying. Clearing the route's point list makes the next
		// getMergePoint reload it from the database, without the deleted point.
		f.processData();
		GeoPackageFeatureWriter.copyAssociatedData(f, pointToMergeTo);
		f.getRouteFeature().getPointFeatures().clear();
		f.delete();

		// Re-apply naming to the associated data of start and end points
		if (pointToMergeTo.isStartOrEnd()) {
			GeoPackageRelatedDataNamer.performNamingForAllData(pointToMergeTo, true);
		}
	}

	@ScriptCallable
	public static void moveMedia(List<GeoPackageAssociatedFeature> media, GeoPackageRoutePointFeature f, boolean merge_forward) {
		GeoPackageRoutePointFeature pointToMergeTo = getMergePoint(f, merge_forward);
		GeoPackageFeatureWriter.moveAssociatedPointData(media, f, pointToMergeTo);
	}

	/**
	 * Utility for creating a new list of GeoPackageAssociatedFeatures without having to use generics in scripting
	 *
	 * @return
	 */
	@ScriptCallable
	public static List<GeoPackageAssociatedFeature> newAssociatedFeatureArray() {
		return new ArrayList<>();
	}

	/**
	 * Find the point designated for merging
	 *
	 * @param f
	 * @param merge_forward
	 * @return
	 */
	private static GeoPackageRoutePointFeature getMergePoint(GeoPackageRoutePointFeature f, boolean merge_forward) {
		GeoPackageRouteFeature route = f.getRouteFeature();
		// An empty list is treated as not yet loaded, so the points are read from the database.
		if (route.getPointFeatures().isEmpty()) {
			augmentRouteFeature(route);
		}

		List<GeoPackageRoutePointFeature> routePoints = route.getOrderedRoutePoints(null);
		int idx = -1;

		// Locate our current point idx
		for (int i = 0; i < routePoints.size(); i++) {
			if (routePoints.get(i).getRawId().equals(f.getRawId())) {
				idx = i;
				break;
			}
		}

		if (merge_forward) {
			idx++;
		}
		else {
			idx--;
		}

		// A point at either end of the ordered list has no neighbour in that direction, so null is
		// returned.
		return (idx < 0 || idx >= routePoints.size()) ? null : routePoints.get(idx);
	}

	/**
	 * Check that a given point can be merged
	 *
	 * @param f
	 * @param merge_forward
	 * @return
	 */
	@ScriptCallable
	public static boolean validMergePoint(GeoPackageRoutePointFeature f, boolean merge_forward) {
		return (getMergePoint(f, merge_forward) != null);
	}

	/**
	 * Simplify a route line (sieve unwarranted points)
	 */
	@ScriptCallable
	public void simplifyRouteLine() {
		synchronized (this.route) {
			LineString line = this.route.routeLine;
			// The tolerance is one meter, or one meter in degrees for EPSG:4326.
			double simplify = 1.0D;

			// Find the corresponding angular degree (one meter in degrees)
			if (SRS.EPSG4326.equals(line.getSrs())) {
				simplify = 8.983152841195216E-6D;
			}

			if (ATTEMPT_ROUTE_CORNER_CLEANUP) {
				if (SNAP_POINTS_TO_VERTEX) {
					// When snapping is on, the first pass replaces the route line and moves nearby
					// route points onto its vertices. The second pass then reduces corners on a
					// clone of the original line object.
					reduceRouteCorners(true, CORNER_CLEANUP_BUFFER);
				}
				// The corner reduction without snapping works on the original line
				line = (LineString) line.clone();
				line.setPoints(CornerFinder.reducePoints(line.getPoints(), false, CORNER_CLEANUP_BUFFER));
			}

			line = (LineString) Simplifier.simplify(simplify, simplify, line);
			// The simplified line replaces the route line, and validation realigns the points to
			// it.
			this.route.routeLine = line;

			validateRoute();
		}
	}

	private void reduceRouteCorners(boolean attemptPointSnap, double bufferDistance) {
		// Working on a clone means the current line object is never modified; it is swapped out
		// whole.
		LineString lineClone = (LineString)this.route.routeLine.clone();
		lineClone.setPoints(CornerFinder.reducePoints(lineClone.getPoints(), attemptPointSnap, bufferDistance));
		this.route.routeLine = lineClone;

		if (attemptPointSnap && this.routePointsLayer != null) {
			synchronized (this.route) {
				LineString routeLine = this.route.routeLine;

				if (routeLine.getPoints() != null && routeLine.getPoints().size() >= 2) {
					// Attempt to snap any route points down if they haven't been moved

					for (RoutePoint point : this.route.routePoints) {
						if ("start".equalsIgnoreCase(point.name)) {
							continue;
						}
						if ("end".equalsIgnoreCase(point.name)) {
							continue;
						}

						// Get the closest vertex to the original route point
						GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertex(routeLine, point.point, 0.25D);
						if (vertex != null) {
							// If the closest vertex could be used as a new point, then do that
							double distanceBetween = GeometryUtils.distance(vertex, point.point);
							// Points already on a vertex are left untouched, so they are not
							// flagged as updated.
							if (distanceBetween > 1.0E-12D) {
								double dist = bufferDistance;

								// If needed, project our distance units
								if (routeLine.getSrs().equals(SRS.EPSG4326)) {
									// Converts the meter buffer to degrees for EPSG:4326. Example:
									// 20 m / 111319.49 ≈ 0.00017966 degrees.
									dist = dist / 111319.49079327355D;
								}

								// The closest vertex should be close to the point
								if (distanceBetween < dist) {
									// Set that new point
									point.setPoint(vertex);
									point.isUpdated = true;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Obtain a shallow clone of the current LineString
	 */
	public final LineString getRouteLine() {
		synchronized (this.route) {
			return (LineString) this.route.routeLine.clone();
		}
	}

	/**
	 * Obtain the number of vertices within the route line that are currently present as they have been saved by the
	 * route keeper
	 *
	 * @return
	 */
	@ScriptCallable
	public int getNumRouteVertices() {
		LineString routeLine = getRouteLine();
		if (routeLine == null) {
			return 0;
		}

		return routeLine.getPoints().size();
	}

	/**
	 * Add a route point to the last vertex on the route line
	 *
	 * @return
	 */
	@ScriptCallable
	public RoutePoint addRoutePointAtLastVertex() {
		Point vertexPoint;

		synchronized (this.route) {
			if (this.route.routeLine.getPoints() == null) {
				return null;
			}

			// Only perform if there are more than 2 points
			List<Point> points = this.route.routeLine.getPoints();
			// Lines with two or fewer vertices get no checkpoint; null is returned.
			if (points.size() <= 2) {
				return null;
			}

			// Include the point at the given vertex
			vertexPoint = points.get(points.size() - 1);
		}

		// This passes the line's live last vertex, not a copy.
		return addRoutePointAtPoint(vertexPoint);
	}

	/**
	 * Add a route point to a vertex on the route line
	 *
	 * @param vertex
	 */
	@ScriptCallable
	public RoutePoint addRoutePointAtPoint(Point vertex) {
		RoutePoint point;

		synchronized (this.route) {
			if (this.route.routeLine.getPoints() == null) {
				return null;
			}

			// Only perform if there are more than 2 points
			List<Point> points = this.route.routeLine.getPoints();
			if (points.size() <= 2) {
				return null;
			}

			// Find the distance in meters along the route line to the point
			double position = GeometryUtils.measureDistanceAlongLineToPointInMeters(this.route.routeLine, vertex);

			// With few route points, check to make sure we're not near the START point
			if (this.route.routePoints.size() < 3) {
				// This may create an in-memory Start point if none exists yet.
				RoutePoint startPoint = getStartRoutePoint();

				if (startPoint != null) {
					double startPosition = GeometryUtils.measureDistanceAlongLineToPointInMeters(this.route.routeLine, startPoint.point);
					if (Math.abs(startPosition - position) < START_END_CNP_BUFFER_METERS) {
						// We're too close to the start position, don't place point
						return startPoint;
					}
				}
			}

			// Calculate group size for this BATCH of points
			if (cnpGroup > 0 && cnpGroup < CNP_GROUP_SIZE && lastRoutePoint != null && Math.abs(position - lastRoutePointDistanceAlongRoute) < CNP_BUFFER_METERS) {
				cnpGroup++;

				// If we're halfway in, update the vertex position to our current vertex position
				if (cnpGroup == (int) Math.ceil(((double) CNP_GROUP_SIZE) / 2)) {
					lastRoutePoint.setPoint(vertex);
					routePointDistances.put(lastRoutePoint.name, position);
				}

				return lastRoutePoint;
			}
			else {
				// Reset group count
				cnpGroup = 0;
				lastRoutePoint = null;
				lastRoutePointDistanceAlongRoute = 0D;
			}

			point = new RoutePoint(vertex);
			// The point is named before it is added, so with only Start and End present (size 2)
			// the first checkpoint becomes "CNP 1", the next "CNP 2", and so on.
			point.setName("CNP " + (this.route.routePoints.size() - 1));

			lastRoutePoint = point;
			lastRoutePointDistanceAlongRoute = position;
			cnpGroup++;

			this.route.addRoutePoint(point);

			// Save the distance in meters of the point added
			routePointDistances.put(point.name, position);

			validateRoute();
		}

		notifyCallbacks();

		return point;
	}

	/**
	 * Obtain the start route point if present
	 *
	 * @return
	 */
	@ScriptCallable
	public RoutePoint getStartRoutePoint() {
		synchronized (this.route) {
			for (RoutePoint point : this.route.routePoints) {
				if ("start".equalsIgnoreCase(point.name)) {
					return point;
				}
			}

			// Fallback: add the start at the first vertex ourselves (but do NOT actually add it to the GeoPackage
			// datasets. Only add it when we persist.)
			if (this.route.routeLine.getPoints() == null || this.route.routeLine.getPoints().isEmpty()) {
				return null;
			}

			// Added only to the in-memory route; it is written on the next persist.
			return GeoPackageRouteValidator.createAndAddStartPoint(this.route, this.route.routeLine.getPoints().get(0));
		}
	}

	/**
	 * Process the accumulation of points near the end point
	 */
	@ScriptCallable
	public void manageEndRoutePoint() {
		synchronized (this.route) {

			// Get the end point
			RoutePoint endPoint = null;
			for (RoutePoint point : this.route.routePoints) {
				if ("end".equalsIgnoreCase(point.name)) {
					endPoint = point;
					break;
				}
			}

			if (endPoint == null) {
				return;
			}

			// This is a live iterator over the route's list, so iterator.remove() deletes the
			// point from the route itself.
			Iterator<RoutePoint> iterator = getRoutePointsIterator();
			while (iterator.hasNext()) {
				RoutePoint point = iterator.next();
				if ("start".equalsIgnoreCase(point.name)) {
					continue;
				}
				if ("end".equalsIgnoreCase(point.name)) {
					continue;
				}

				double distanceBetween = GeometryUtils.measureDistanceBetweenPointsInMeters(endPoint.point, point.point);
				// If within the start/end buffer, remove the point and instead move the content to the End point
				if (!(distanceBetween > START_END_CNP_BUFFER_METERS)) {
					for (Iterator<CapturedMedia> it = point.mediaItems.iterator(); it.hasNext(); ) {
						CapturedMedia item = it.next();
						endPoint.addMediaItem(item);
						it.remove();
					}
					iterator.remove();
				}
			}

			validateRoute();
		}
	}

	/**
	 * Return a COPY of the route points set
	 *
	 * @return
	 */
	public final List<RoutePoint> getRoutePoints() {
		synchronized (this.route) {
			// The list is copied, but the RoutePoint objects are shared with the keeper.
			return new LinkedList<>(this.route.routePoints);
		}
	}

	/**
	 * Obtain the name of the GeoPackage file
	 *
	 * @return
	 */
	@ScriptCallable
	public String getGeopackageName() {
		return routeLayer.getGeoPackageFile().getName();
	}

	/**
	 * Obtain the route name
	 *
	 * @return
	 */
	public final String getRouteName() {
		return route.routeName;
	}

	/**
	 * Register a callback
	 *
	 * @param callback
	 */
	public final void registerCallback(RouteChangedCallback callback) {
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	private void notifyCallbacks() {
		synchronized (callbacks) {
			for (RouteChangedCallback callback : callbacks) {
				callback.routeChanged();
			}
		}
	}

	/**
	 * Determine whether a GeoPackageFeatureLayer is a route layer / supported route layers
	 *
	 * @param layer
	 * @return
	 */
	public static boolean isRouteLayer(GeoPackageFeatureLayer layer) {
		if (layer == null) {
			return false;
		}
		return "route".equals(layer.getMeaning());
	}

	/**
	 * Determine whether a GeoPackageFeatureLayer is a route points layer / supported route points layers
	 *
	 * @param layer
	 * @return
	 */
	public static boolean isRoutePointsLayer(GeoPackageFeatureLayer layer) {
		// Unlike isRouteLayer, this does not accept null.
		return "route_points".equals(layer.getMeaning());
	}

	/**
	 * Indicate whether we're currently persisting changes
	 *
	 * @return
	 */
	public static boolean isPersisting() {
		return isPersisting;
	}

	/**
	 * A few client interfaces for certain settings
	 * @param pointBuffer
	 */
	@ScriptCallable
	public static void setPointBufferMeters(double pointBuffer) {
		// These setters change static settings, so every keeper picks up the new value, including
		// ones already running.
		CNP_BUFFER_METERS = pointBuffer;
	}

	@ScriptCallable
	public static void setStartEndPointBufferMeters(double pointBuffer) {
		START_END_CNP_BUFFER_METERS = pointBuffer;
	}

	@ScriptCallable
	public static void setSnapPointsToVertex(boolean snap) {
		SNAP_POINTS_TO_VERTEX = snap;
	}

	@ScriptCallable
	public static void setAutoGeneratePointActions(boolean autoGenerate) {
		AUTO_GENERATE_POINT_ACTIONS = autoGenerate;
	}

	@ScriptCallable
	public static void setAttemptRouteCornerCleanup(boolean cleanup) {
		ATTEMPT_ROUTE_CORNER_CLEANUP = cleanup;
	}

	@ScriptCallable
	public static void setCornerCleanupBuffer(double cornerBuffer) {
		CORNER_CLEANUP_BUFFER = cornerBuffer;
	}

	@ScriptCallable
	public static void setCNPGroupSize(int groupSize) {
		CNP_GROUP_SIZE = groupSize;
	}
}
