/*
 * Writes feature edits to a GeoPackage's SQLite database: it inserts, updates and deletes feature
 * rows and their attached media rows, and keeps the side tables that depend on them in step. Each
 * public entry point opens a database through GeoPackageManager and calls
 * StagedChangesHelper.setupChangeStaging. Table names go through StagedChangesHelper.getTableName,
 * so writes can land in staged copies of the tables. Most edits end in insertChangeLogEntry, which
 * finds or creates the feature's UUID in gpkg_feature_uuids and appends a gpkg_change_log row.
 * Geometry writes rebuild the layer's _geometries rows and widen the gpkg_contents bounds, and
 * attribute writes re-run dynamic styling into the _style_links table. The static NO_MAP_REFRESH
 * flag is shared by every method: while it is true, refreshMap does nothing, so batch operations
 * can hold back redraws until they finish.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.geopackage.GPExtendedContentsDAO;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.ImageReference;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.routes.InvalidRouteException;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.DynamicStyleExpression;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.geopackage.style.GpkgStyleConverter;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.function.Functions;

import org.json.JSONObject;

/**
 * Every member is static, so the class keeps no per-instance state; the only mutable shared state
 * is the NO_MAP_REFRESH flag, which nested calls read and write across methods.
 */
public class GeoPackageFeatureWriter {
    /**
     * Each catch block in this class logs its exception here with the class as the tag and then
     * carries on, so callers never see an SQLException.
     */
    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Global and unsynchronised, and read only by refreshMap. The five-argument createNewFeature
     * sets it to true and sets it back to false in its finally block. updateFeature saves the
     * previous value and restores it around its route-point loop.
     */
    public static boolean NO_MAP_REFRESH = false;

    /**
     * Updates a feature geometry
     * @param featureLayer - the feature layer
     * @param featureId - a feature ID
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     */
    public static void updateFeatureGeometry(GeoPackageFeatureLayer featureLayer, String featureId,  Geometry geometry, final boolean changelog) {
        String tableName = featureLayer.getTableName();
        String pkColumn = featureLayer.getPkColumn();
        String geomColumn = featureLayer.getGeometryColumn();
        int srsId = featureLayer.getSrsId();
        SRS srs = featureLayer.getSRS();

        // The incoming geometry is reprojected into the layer's SRS first. The WKT text, the
        // point-versus-other choice and the bounds test below all work in layer coordinates;
        // generateSpatialAttributes makes its own conversions from this result.
        Geometry geom = Converter.convert(geometry, srs);

        // Try-with-resources closes this connection when the method ends. Staging setup has to run
        // before isStagingEnabled is queried, because the staging state is established per
        // connection here.
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(featureLayer.getGeoPackage().getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);

            // With staging on, the row may first be copied into the staged table. When that copy
            // returns a new ID, every later statement in this method, including the change log
            // entry, uses that ID. A null result keeps the caller's ID.
            if(StagedChangesHelper.isStagingEnabled()) {
                Long fid = StagedChangesHelper.copyFeatureToStagedIfRequired(tableName, featureId, featureLayer.findStylePackage(), db);
                featureId = (fid == null) ? featureId : Long.toString(fid);
            }

            try {
                // The geometry update, the _geometries rebuild, the bounds change and the change
                // log row are grouped in one transaction, which the endTransaction call in the
                // finally block closes.
                db.beginTransaction();

                // Update the feature geometry
                Map<String, Object> fields = generateSpatialAttributes(featureLayer, geom);
                // The array has one slot for the WKT, one slot per spatial attribute column and
                // one slot for the feature ID in the where clause. For example, with one latitude
                // column and one longitude column, fields has 2 entries and the array holds [wkt,
                // lat, lon, id].
                Object[] arguments = new Object[fields.size() + 2];
                final StringBuilder expressionBuilder = new StringBuilder();
                // The srsId is written into the SQL text and the WKT is bound as the first
                // parameter. ST_GeomFromText and AsGPB are SQL functions that this database
                // connection has to provide.
                expressionBuilder.append("update ").append(StagedChangesHelper.getTableName(db, tableName)).append(" set ").append(geomColumn).append(" = AsGPB(ST_GeomFromText(?,").append(srsId).append("))");

                int index = 0;
                String wkt = new WKTEncoder(geom).asWKT();
                arguments[index++] = wkt;
                // generateSpatialAttributes returns an insertion-ordered map, and each set clause
                // and its argument are appended in the same pass, so placeholder positions always
                // match the argument slots.
                if (!fields.isEmpty()) {
                    for (Map.Entry<String, Object> entry : fields.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        expressionBuilder.append(", ").append(key).append(" = ?");
                        arguments[index++] = value;
                    }
                }
                expressionBuilder.append(" where ").append(pkColumn).append(" = ?");
                // Here index equals fields.size() + 1, which is the last slot of the array.
                arguments[index] = featureId;
                db.execSQL(expressionBuilder.toString(), arguments);

                // Regenerate the associated geometry table entries
                String geomTableName = tableName + "_geometries";
                // The feature's rows in the <table>_geometries table are removed before being
                // rebuilt, so old rows never remain. When geom is null, the delete still runs and
                // nothing replaces the rows.
                String deleteSql = "delete from " + StagedChangesHelper.getTableName(db, geomTableName) + " where feature_id = ?";
                db.execSQL(deleteSql, new Object[] { featureId });

                if (geom != null) {
                    // A point gets a single row through writeGeometryAtScale, covering scale 0 up
                    // to the same upper bound that performDynamicFeatureStyling uses for its
                    // default style. The feature ID has to parse as a long here. Other geometry
                    // types are rebuilt by populateGeometries, filtered to this feature by a
                    // primary-key clause.
                    if (geom instanceof Point) {
                        GPExtendedContentsDAO.writeGeometryAtScale(db, geomTableName, geomColumn, Long.parseLong(featureId), 0, 559082264.0287178, geom, srsId);
                    } else {
                        GPExtendedContentsDAO.populateGeometries(db, tableName, geomTableName, geomColumn, srsId, pkColumn + " = " + featureId, false);
                    }
                }

                // Update the associated bound information
                final String gpkgContentsTableName = StagedChangesHelper.getTableName(db, "gpkg_contents");
                // The layer's native identifier is the key of its gpkg_contents row. It is used
                // both to read the current bounds and to write the widened bounds.
                final String directoryId = featureLayer.getNativeIdentifier();

                Envelope bounds = null;
                SQLiteCursor cursor = null;
                try {
                    String[] contentArguments = new String[] { directoryId };
                    // The SRS code is built by uppercasing the organization and appending its
                    // coordinate system ID, so "epsg" with 4326 becomes "EPSG4326" for
                    // SRS.valueOf. The columns arrive as min_x, max_x, min_y, max_y and are
                    // reordered below so the Envelope receives min_x, min_y, max_x, max_y.
                    cursor = db.rawQuery("SELECT gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, upper(a.organization)||a.organization_coordsys_id " +
                                            "FROM "+gpkgContentsTableName+" gpkg " +
                                            "LEFT OUTER JOIN gpkg_spatial_ref_sys a " +
                                            "ON gpkg.srs_id=a.srs_id " +
                                            "WHERE identifier = ?" ,contentArguments);
                    if (cursor.moveToNext()) {
                        // If any of the four bounds or the SRS code is NULL, bounds stays null,
                        // and the geometry's own envelope later replaces the stored bounds
                        // outright.
                        if (!cursor.isNull(0) && !cursor.isNull(1) && !cursor.isNull(2) && !cursor.isNull(3) && !cursor.isNull(4)) {
                            SRS envelopeSrs = SRS.valueOf(cursor.getString(4));
                            bounds = new Envelope(envelopeSrs, cursor.getDouble(0), cursor.getDouble(2), cursor.getDouble(1), cursor.getDouble(3));
                        }
                    } else {
                        // When no contents row can be read and staging is on, the main row is
                        // copied into the staged table, so the bounds update below has a staged
                        // row to change.
                        if (StagedChangesHelper.isStagingEnabled()) {
                            // Entry needs to be insert staged; quotes in the identifier are escaped for the literal
                            db.execSQL(RevisionsDAO.createCopyDataStatement("staged", "gpkg_contents", "gpkg_contents", "where identifier = '" + (directoryId == null ? null : directoryId.replace("'", "''")) + "'", null, null, db, new HashMap<>()));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Bounds are only written when the stored ones are missing or don't already
                // contain the geometry. An edit inside the existing extent leaves gpkg_contents
                // untouched, and the extent never shrinks.
                if (bounds == null || !bounds.contains(geom)) {
                    if (bounds == null) {
                        bounds = geom.getEnvelope();
                    } else {
                        bounds.include(geom.getEnvelope());
                    }
                    // The arguments follow the set order min_x, min_y, max_x, max_y, with the
                    // identifier last for the where clause.
                    db.execSQL("update "+ StagedChangesHelper.getTableName(db, "gpkg_contents")+" set min_x = ?, min_y = ?, max_x = ?, max_y = ? where identifier = ?", new Object[] { bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), directoryId } );
                }

                // createNewFeature passes false here because it has already logged an INSERT for
                // the same row, so a second UPDATE entry is avoided.
                if (changelog) {
                    insertChangeLogEntry(db, tableName, featureId, RevisionsDAO.ChangeType.UPDATE);
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        } catch (SQLException e) {
            // A failure rolls back the transaction through the finally block, is logged, and is
            // not reported to the caller.
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        }

    }

    /**
     * Updates a {@link GeoPackageFeature}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param feature - a {@link GeoPackageFeature}
     * @param field - field name
     * @param value - field value
     */
    public static void updateFeature(GeoPackageFeatureLayer featureLayer, GeoPackageFeature feature, String field, String value) {
        // A mutable HashMap is needed because the full overload may remove a blank route name and
        // add date_modified entries to the map it is given.
        Map<String, String> values = new HashMap<>();
        values.put(field, value);
        updateFeature(featureLayer, feature, values);
    }

    /**
     * Updates a {@link GeoPackageFeature}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param feature - a {@link GeoPackageFeature}
     * @param fields - a map of <field name, field value>
     */
    public static void updateFeature(GeoPackageFeatureLayer featureLayer, GeoPackageFeature feature, Map<String, String> fields) {
        // Both the change log entry and the map refresh are turned on by default.
        updateFeature(featureLayer, feature, fields, true, true);
    }

    /**
     * Utility method for updating features that can optionally allow for the changelog and map refresh to be avoided
     * @param featureLayer
     * @param feature
     * @param fields
     * @param changelog
     * @param refresh
     */
    public static void updateFeature(GeoPackageFeatureLayer featureLayer, GeoPackageFeature feature, Map<String, String> fields, final boolean changelog, final boolean refresh) {
        // The layer supplies its own table, GeoPackage and data columns, so the full overload acts
        // on the layer's main table.
        updateFeature(featureLayer, featureLayer.getTableName(), featureLayer.getGeoPackage(), featureLayer.getDataColumns(), feature, fields, changelog, refresh);
    }

    /**
     * Utility method for updating features that can optionally allow for the changelog and map refresh to be avoided
     * @param featureLayer
     * @param tableName
     * @param gp
     * @param dataColumns
     * @param feature
     * @param fields
     * @param changelog
     * @param refresh
     */
    public static void updateFeature(GeoPackageFeatureLayer featureLayer, String tableName, GeoPackage gp, GeoPackageDataColumns dataColumns, GeoPackageFeature feature, Map<String, String> fields, final boolean changelog, final boolean refresh) {
        // Route renaming is resolved before the transaction starts, because
        // ensureColumnValueNotDuplicate must see the names that are already stored.
        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);
            String newRouteName = null;
            final boolean isRouteLayer = GeoPackageRouteKeeper.isRouteLayer(featureLayer);

            // Only route layers with a route_name column are handled here. The caller's map key is
            // matched case-insensitively to that column, and the first matching key wins.
            if (isRouteLayer) {
                String columnToUse = dataColumns.getColumnWithMeaning("route_name");
                if (columnToUse != null) {
                    String key = null;
                    for (String k : fields.keySet()) {
                        if (k.equalsIgnoreCase(columnToUse)) {
                            key = k;
                            break;
                        }
                    }
                    if (key != null) {
                        String currentName = fields.get(key);
                        if (currentName == null || currentName.trim().equals("")) {
                            // Blank route names are not written
                            fields.remove(key);
                        } else if (!currentName.equals(feature.getRawData(columnToUse))) {
                            // A changed name that already exists gets a numeric suffix. For example, "Route A"
                            // becomes "Route A (2)" when "Route A" is already taken.
                            currentName = ensureColumnValueNotDuplicate(db, featureLayer.getTableName(), columnToUse, currentName);
                            // The suffixed name replaces the caller's value in the map that gets
                            // written. It is also kept so the route's point features can be
                            // renamed to the same value after the commit.
                            fields.put(key, currentName);
                            newRouteName = currentName;
                        }
                    }
                }
            }
            try {
                db.beginTransaction();

                // An empty or null map skips the UPDATE, but the change log entry and dynamic
                // styling below still run.
                if (fields != null && !fields.isEmpty()) {
                    // Stamp the modification date columns
                    final Set<String> modColumns = dataColumns.getColumnsWithMeaning("date_modified");

                    if (modColumns != null && !modColumns.isEmpty()) {
                        // One timestamp is shared by every date_modified column, and it overwrites
                        // any value the caller supplied for those columns.
                        final String modTimestamp = DateUtils.getIsoDateString(new Date());

                        for (String column : modColumns) {
                            fields.put(column, modTimestamp);
                        }
                    }

                    // Perform the update
                    List<Object> arguments = new LinkedList<>();
                    // Column names are spliced into the SQL and values are bound. For example,
                    // {name: "A"} plus one date_modified column gives "update T set name = ?,
                    // date_modified = ? where <pk> = ?". The arguments are added in the same loop,
                    // so HashMap ordering cannot misalign them.
                    String expression = "update " + StagedChangesHelper.getTableName(db, tableName) + " set ";
                    boolean firstTag = true;
                    for (Map.Entry<String, String> entry : fields.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (firstTag) {
                            firstTag = false;
                        } else {
                            expression += ", ";
                        }
                        expression += key + " = ?";
                        arguments.add(value);
                    }
                    // The primary key column is read from the database schema for this table name
                    // rather than from the layer, so this also works when tableName differs from
                    // the layer's table.
                    final String pkColumn = GeoPackageManager.getPrimaryColumn(db, tableName);
                    expression += " where " + pkColumn + " = ?";
                    arguments.add(feature.getId());
                    db.execSQL(expression, arguments.toArray());
                }

                if (changelog) {
                    insertChangeLogEntry(db, tableName, feature.getId(), RevisionsDAO.ChangeType.UPDATE);
                }

                // Styling runs inside the same transaction, so the feature's style links are
                // replaced together with the attribute update. A null layer skips it.
                if(featureLayer != null){
                    performDynamicFeatureStyling(db, featureLayer, feature);
                }

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }

            // After the route row is committed, every point of the route gets the new name, both
            // in memory through addData and in the database through a nested updateFeature on the
            // points layer. NO_MAP_REFRESH is held true during the loop so the nested calls skip
            // refreshMap, and the saved value is then put back.
            if (isRouteLayer && newRouteName != null && feature instanceof GeoPackageRouteFeature) {
                final Set<GeoPackageRoutePointFeature> pointFeatures = ((GeoPackageRouteFeature) feature).getPointFeatures();
                if (pointFeatures != null && !pointFeatures.isEmpty()) {
                    final GeoPackageFeatureLayer pointsLayer = GeoPackageRouteKeeper.getRoutePointsLayer(featureLayer);
                    final GeoPackageDataColumns routeDataColumns = pointsLayer.getDataColumns();
                    final String routeNameColumn = routeDataColumns.getColumnWithMeaning("route_name");
                    final boolean previousNoMapRefresh = NO_MAP_REFRESH;

                    NO_MAP_REFRESH = true;
                    if (routeNameColumn != null) {
                        for (final GeoPackageFeature pointFeature : pointFeatures) {
                            pointFeature.addData(routeNameColumn, newRouteName);
                            final Map<String, String> pointValues = new HashMap<>();
                            pointValues.put(routeNameColumn, newRouteName);
                            updateFeature(pointsLayer, pointsLayer.getTableName(), gp, routeDataColumns, pointFeature, pointValues, true, refresh);
                        }
                    }
                    NO_MAP_REFRESH = previousNoMapRefresh;
                }
            }
        } catch (final SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        }

        // The refresh runs even when the database work failed and was only logged.
        if (featureLayer != null && refresh) {
            refreshMap(featureLayer);
        }
    }

    /**
     * Updates the feature geometry
     * @param featureLayer - the feature layer
     * @param featureId - a feature ID
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     */
    public static void updateFeatureGeometry(GeoPackageFeatureLayer featureLayer, String featureId,  Geometry geometry) {
        // This overload always records an UPDATE in the change log.
        updateFeatureGeometry(featureLayer, featureId, geometry, true);
    }

    /**
     * Generates the spatial attributes for insert/update queries
     * @param featureLayer
     * @param geom
     * @return
     */
    private static Map<String, Object> generateSpatialAttributes(GeoPackageFeatureLayer featureLayer, Geometry geom) {
        // Only columns tagged with a spatial meaning get a value. Insertion order is latitude,
        // longitude, UTM zone, northing, easting, then MGRS, which is the order
        // updateFeatureGeometry writes the set clauses in.
        final Map<String, Object> spatialValues = new LinkedHashMap<>();
        final GeoPackageDataColumns dataColumns = featureLayer.getDataColumns();
        final Set<String> latitudeColumns = dataColumns.getColumnsWithMeaning("latitude");
        final Set<String> longitudeColumns = dataColumns.getColumnsWithMeaning("longitude");
        final Set<String> utmZoneColumns = dataColumns.getColumnsWithMeaning("utm_zone");

        if ((latitudeColumns != null && !latitudeColumns.isEmpty()) || (longitudeColumns != null && !longitudeColumns.isEmpty()) || (utmZoneColumns != null && !utmZoneColumns.isEmpty())) {
            // The centroid stands in for any geometry type. After conversion to EPSG:4326, Y is
            // latitude and X is longitude.
            Point p = geom.getCentroid();
            try {
                p = (Point) Converter.convert(p, SRS.EPSG4326);
                if (latitudeColumns != null) {
                    for (final String latitudeColumn : latitudeColumns) {
                        spatialValues.put(latitudeColumn, p.getY());
                    }
                }
                if (longitudeColumns != null) {
                    for (final String longitudeColumn : longitudeColumns) {
                        spatialValues.put(longitudeColumn, p.getX());
                    }
                }
                if (utmZoneColumns != null) {
                    boolean valid = true;
                    final double lat = p.getY();

                    // UTM zones are only produced between latitudes -80 and 84 inclusive. Outside
                    // that band the utm_zone columns are left out of the map, so their stored
                    // values are kept.
                    if (lat > 84 || lat < -80) {
                        valid = false;
                    }
                    if (valid) {
                        final int zone = UTM.getUTMZone(p.getY(), p.getX());
                        // Latitude 0 counts as north. For example, if UTM.getUTMZone returns 31
                        // for a point at latitude 52, the string is "UTM31N"; at latitude -33 it
                        // would end in "S".
                        final boolean north = p.getY() >= 0;
                        final String utm = "UTM" + zone + (north ? "N" : "S");

                        if (utmZoneColumns != null) {
                            for (final String utmZoneColumn : utmZoneColumns) {
                                spatialValues.put(utmZoneColumn, utm);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
            }
        }

        final Set<String> northingColumns = dataColumns.getColumnsWithMeaning("northing");
        final Set<String> eastingColumns = dataColumns.getColumnsWithMeaning("easting");

        if ((northingColumns != null && !northingColumns.isEmpty()) || (eastingColumns != null && !eastingColumns.isEmpty())) {
            Point p = geom.getCentroid();
            try {
                // The centroid is converted to the combined UTM/UPS system. Northing and easting
                // are written only when the result is a UTM system; a UPS north or south result
                // leaves those columns unchanged.
                p = (Point) Converter.convert(p, SRS.UTM_UPS);
                if (!(p.getSrs().equals(SRS.UPS_NORTH) || p.getSrs().equals(SRS.UPS_SOUTH))) {
                    double northing = p.getY();
                    double easting = p.getX();

                    if (northingColumns != null) {
                        for (final String northingColumn : northingColumns) {
                            spatialValues.put(northingColumn, northing);
                        }
                    }
                    if (eastingColumns != null) {
                        for (final String eastingColumn : eastingColumns) {
                            spatialValues.put(eastingColumn, easting);
                        }
                    }
                }

            } catch (Throwable e) {
                LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
            }
        }
        final Set<String> mgrsColumns = dataColumns.getColumnsWithMeaning("mgrs");
        if(mgrsColumns != null && !mgrsColumns.isEmpty()){
            Point p = geom.getCentroid();
            try{
                // The MGRS string is computed from the centroid as getCentroid returns it, without
                // the conversions used above.
                String mgrs = MGRSUtils.mgrsStringFromPoint(p);
                for (final String mgrsColumn : mgrsColumns){
                    spatialValues.put(mgrsColumn, mgrs);
                }
            }
            catch(Throwable e){
                LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
            }
        }
        // The map can be empty, in which case the caller updates only the geometry column.
        return spatialValues;
    }

    /**
     * Creates a new feature in the given {@link GeoPackageFeatureLayer}
     * @param feature - a {@link GeoPackageFeature}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param markerType - the {@link net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType MarkerType}
     * @return the newly created feature
     */
    @ScriptCallable
    public static GeoPackageFeature createNewFeature(GeoPackageFeature feature, GeoPackageFeatureLayer featureLayer, Geometry geometry, MarkerType markerType) {
        // Media of the template feature is not copied by this overload.
        return createNewFeature(feature, featureLayer, geometry, markerType, false);
    }

    /**
     * Creates a new feature in the given {@link GeoPackageFeatureLayer}
     * @param feature - a {@link GeoPackageFeature}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param markerType - the {@link net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType MarkerType}
     * @param duplicateMedia - whether to duplicate the given feature's media
     * @return the newly created feature
     */
    @ScriptCallable
    @SneakyThrows
    public static GeoPackageFeature createNewFeature(GeoPackageFeature feature, GeoPackageFeatureLayer featureLayer, Geometry geometry, MarkerType markerType, boolean duplicateMedia) {
        // Nested writes below call refreshMap. Setting the flag turns those calls into no-ops, and
        // the finally block then refreshes once. @SneakyThrows lets checked exceptions escape
        // without being declared.
        NO_MAP_REFRESH = true;
        GeoPackageFeature newFeature = null;

        try {
            Map<String, String> templateValues = null, templateAuxValues = null;

            if (feature != null) {
                if (feature.getAuxiliaryData() != null) {
                    templateAuxValues = new HashMap<>();
                    // Each auxiliary JSON value is cast to String, so this step expects every
                    // value in the template's auxiliary data to be a string.
                    for (final Iterator<?> i = feature.getAuxiliaryData().keys(); i.hasNext(); ) {
                        final String key = (String) i.next();
                        templateAuxValues.put(key, (String) feature.getAuxiliaryData().get(key));
                    }
                }

                if (feature.getUnfilteredData() != null) {
                    templateValues = new HashMap<>();
                    for (Map.Entry<String, GeoPackageFeatureData> entry : feature.getUnfilteredData().entrySet()) {
                        // Only a key spelled exactly "globalid" gets a new braced random UUID
                        // instead of the template's value, so the copy does not share that ID with
                        // its source.
                        if (entry.getKey().equals("globalid")) {
                            templateValues.put(entry.getKey(), "{" + UUID.randomUUID().toString() + "}");
                        } else {
                            templateValues.put(entry.getKey(), entry.getValue().getDataValue());
                        }
                    }
                }

                // Calls the private overload directly. Every unfiltered template column goes into
                // the attribute values, without the attribute-column split that the public Map
                // overload applies.
                newFeature = createNewFeature(templateValues, templateAuxValues, featureLayer, geometry, markerType);

                // For each editable related table of the new feature, the source feature's items
                // under the same relation name are downloaded to a file. Each one is wrapped as
                // image, video, audio or plain file by MIME-type prefix, inserted against the new
                // feature, and the downloaded file is then deleted.
                if (duplicateMedia) {
                    for (GeoPackageRelatedTable relatedTable : newFeature.getEditableRelatedTables()) {
                        List<GeoPackageAssociatedFeature> associatedFeatures = feature.getAssociatedData().get(relatedTable.getRelationName());
                        for (GeoPackageAssociatedFeature associatedFeature : associatedFeatures) {
                            File associatedFeatureData = associatedFeature.getDownloadDataAsFile();
                            if (associatedFeatureData != null) {
                                Media mediaItem;
                                if (associatedFeature.getMimeType().startsWith("image")) {
                                    mediaItem = new Image(associatedFeatureData, associatedFeature.getMimeType());
                                } else if (associatedFeature.getMimeType().startsWith("video")) {
                                    mediaItem = new Video(associatedFeatureData, associatedFeature.getMimeType());
                                } else if (associatedFeature.getMimeType().startsWith("audio")) {
                                    mediaItem = new Audio(associatedFeatureData, associatedFeature.getMimeType());
                                } else {
                                    mediaItem = new net.dorroria.ccps.media.File(associatedFeatureData);
                                }
                                insertAttachedMedia(newFeature, relatedTable, mediaItem);

                                associatedFeatureData.delete();
                            }
                        }
                    }
                }
            }
            // This covers a null template feature: both template maps are still null here, so the
            // new feature gets only static and required values.
            if (newFeature == null) {
                newFeature = createNewFeature(templateValues, templateAuxValues, featureLayer, geometry, markerType);
            }

        } finally {
            NO_MAP_REFRESH = false;
            // The flag is cleared before the call so this refresh actually runs. It runs even when
            // an exception is propagating.
            refreshMap(featureLayer);
        }

        return newFeature;
    }

    /**
     * Creates a new feature in the given {@link GeoPackageFeatureLayer}
     * @param templateValues - a map of template values
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param markerType - the {@link net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType MarkerType}
     * @return the newly created feature
     */
    @ScriptCallable
    public static GeoPackageFeature createNewFeature(Map<String, String> templateValues, GeoPackageFeatureLayer featureLayer, Geometry geometry, MarkerType markerType) {
        // Splits template values by whether the layer has an attribute column of that name.
        // Matching keys become column values, and the rest become auxiliary values stored as JSON.
        // A null or empty map leaves both null.
        Map<String, String> templateValuesFiltered = null;
        Map<String, String> templateAuxValuesFiltered = null;

        if (templateValues != null && !templateValues.isEmpty()) {
            templateValuesFiltered = new HashMap<>();
            templateAuxValuesFiltered = new HashMap<>();
            for (final Map.Entry<String, String> entry : templateValues.entrySet()) {
                if (featureLayer.hasAttributeColumn(entry.getKey())) {
                    templateValuesFiltered.put(entry.getKey(), entry.getValue());
                } else {
                    templateAuxValuesFiltered.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return createNewFeature(templateValuesFiltered, templateAuxValuesFiltered, featureLayer, geometry, markerType);
    }

    /**
     * Creates a new feature in the given {@link GeoPackageFeatureLayer}
     * @param templateValues - a map of template values
     * @param templateAuxValues - a map of template aux values
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param markerType - the {@link net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType MarkerType}
     * @return the newly created feature
     */
    @SneakyThrows
    private static GeoPackageFeature createNewFeature(Map<String, String> templateValues, Map<String, String> templateAuxValues, GeoPackageFeatureLayer featureLayer, Geometry geometry, MarkerType markerType) {
        // Values are layered in order: static column values for the marker type, then template
        // values, then route attributes. Template keys that match a static column
        // case-insensitively are dropped, so static values win. For example, static {TYPE: "road"}
        // and template {type: "x", name: "n"} give {TYPE: "road", name: "n"}.
        final Map<String, String> values = new HashMap<>();

        // Add the static attribute column values
        values.putAll(featureLayer.getStaticColumnValues((markerType == null) ? null : markerType.getTypeName()));

        // Add the template values that don't clash with a static column value
        if (templateValues != null) {
            final Map<String, String> templateValuesFiltered = new HashMap<>(templateValues);

            if (!values.isEmpty()) {
                final Set<String> staticColumnsLowerCase = new HashSet<>();
                for (final String staticColumn : values.keySet()) {
                    staticColumnsLowerCase.add(staticColumn.toLowerCase());
                }

                final Iterator<String> i = templateValuesFiltered.keySet().iterator();
                while (i.hasNext()) {
                    final String column = i.next();
                    if (staticColumnsLowerCase.contains(column.toLowerCase())) {
                        i.remove();
                    }
                }
            }

            values.putAll(templateValuesFiltered);
        }

        // Handle route feature attributes
        if (GeoPackageRouteKeeper.isRoutePointsLayer(featureLayer) && geometry instanceof Point) {
            final GeoPackageFeature lastSnapFeature = GeoPackageDrawCanvasHost.getInstance().getLastSnapFeature();
            if (lastSnapFeature != null) {
                GeoPackageRouteKeeper.addRoutePointAttributes(lastSnapFeature, featureLayer, (Point) geometry, values);
            }
        }

        // For a new route line, any route name from the template is removed. addRequiredFields
        // then fills the missing route_name column with a random UUID, and that value is read back
        // from the same map below.
        if (GeoPackageRouteKeeper.isRouteLayer(featureLayer) && geometry instanceof LineString) {
            GeoPackageRouteKeeper.addRouteLineAttributes(featureLayer, (LineString) geometry, values);
            final String routeNameColumn = featureLayer.getDataColumns().getColumnWithMeaning("route_name");
            if (routeNameColumn != null) {
                values.remove(routeNameColumn);
            }
        }

        // Static auxiliary values for the marker type come first, and template auxiliary values
        // overwrite them key by key.
        final Map<String, String> auxValues = featureLayer.getLayerMetadata().getStaticAuxiliaryValues((markerType == null) ? null : markerType.getTypeName());

        // Add any template auxiliary values
        if (templateAuxValues != null) {
            auxValues.putAll(templateAuxValues);
        }

        // Insert the new feature in the GeoPackage
        final GeoPackage gp = featureLayer.getGeoPackage();
        SQLiteDatabase db = null;
        try {
            // The connection is managed by hand rather than by try-with-resources, so it can be
            // closed before updateFeatureGeometry opens its own connection. The outer finally
            // closes it if it is still open.
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile(), false);
            StagedChangesHelper.setupChangeStaging(db);

            // Strip the ID column from the values
            final String pkColumn = GeoPackageManager.getPrimaryColumn(db, featureLayer.getTableName());
            // The primary key is removed so the database assigns a new row ID. A template copied
            // from another feature would otherwise carry that feature's ID.
            if (pkColumn != null) {
                values.remove(pkColumn);
            }

            final long featureId;
            try {
                // Data columns must be loaded before the insert, because addRequiredFields reads
                // their meanings to fill OID, title, route name and date columns.
                if (!featureLayer.hasDataColumnsPopulated()) {
                    featureLayer.populateDataColumns(db);
                }

                db.beginTransaction();
                featureId = insertNewFeature(db, featureLayer, geometry, values);

                // A negative ID means no row ID could be read back. Returning here ends the
                // transaction without marking it successful, and the outer finally closes the
                // connection.
                if (featureId < 0) {
                    return null;
                }

                if (!auxValues.isEmpty()) {
                    final JSONObject auxJSON = new JSONObject();
                    for (Map.Entry<String, String> entry : auxValues.entrySet()) {
                        auxJSON.put(entry.getKey(), entry.getValue());
                    }
                    // Auxiliary data is stored under the new row ID as a string, only when there
                    // is at least one entry.
                    GeopackageMetadataDao.writeAuxiliaryData(featureLayer, String.valueOf(featureId), auxJSON);
                }
                // An INSERT is always logged here, which is why the geometry update below passes
                // changelog as false.
                insertChangeLogEntry(db, featureLayer.getTableName(), Long.toString(featureId), RevisionsDAO.ChangeType.INSERT);

                db.setTransactionSuccessful();
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
            // Nulling the reference stops the outer finally from closing the connection a second
            // time.
            if (db != null) {
                db.close();
                db = null;
            }

            // The insert already wrote the geometry column. This second write adds the spatial
            // attribute columns, the _geometries rows and the widened gpkg_contents bounds, which
            // the insert path doesn't produce itself.
            updateFeatureGeometry(featureLayer, Long.toString(featureId), geometry, false);

            // Read the feature from the layer
            GeoPackageManager.FeaturePointers featurePointers = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(featureLayer, null, false, "where feature.feature_id = ?", Collections.singletonList(String.valueOf(featureId)), null, null).findByFeatureID(featureId);
            GeoPackageFeature feature = (featurePointers == null ? null : featurePointers.feature);

            if (feature != null) {
                try {
                    // Dynamic styling runs on a separate connection after the insert has
                    // committed. A failure here is logged and does not stop the method from
                    // returning the feature.
                    try (SQLiteDatabase styleDb = GeoPackageManager.getInstance().getSQLiteDatabase(featureLayer.getGeoPackage().getGeoPackageFile())) {
                        try {
                            styleDb.beginTransaction();

                            performDynamicFeatureStyling(styleDb, featureLayer, feature);

                            styleDb.setTransactionSuccessful();
                        } finally {
                            if (styleDb != null) {
                                styleDb.endTransaction();
                            }
                        }
                    }

                    refreshMap(featureLayer);
                } catch (SQLException e) {
                    LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
                }
            }

            // Route layers hand the new line to a GeoPackageRouteKeeper unless a route persist is
            // already running. The feature is then read back again so the returned object reflects
            // what persistChanges wrote.
            if (!GeoPackageRouteKeeper.isPersisting() && GeoPackageRouteKeeper.isRouteLayer(featureLayer)) {
                try {
                    final GeoPackageDataColumns dataColumns = featureLayer.getDataColumns();

                    final String routeNameColumn = dataColumns.getColumnWithMeaning("route_name");

                    if (routeNameColumn != null) {
                        final String routeName = values.get(routeNameColumn);

                        feature.addData(routeNameColumn, routeName);
                    }

                    final GeoPackageRouteKeeper routeKeeper = new GeoPackageRouteKeeper(feature);
                    routeKeeper.persistChanges();

                    featurePointers = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(featureLayer, null, false, "where feature.feature_id = ?", Collections.singletonList(String.valueOf(featureId)), null, null).findByFeatureID(featureId);
                    feature = (featurePointers == null ? null : featurePointers.feature);
                } catch (InvalidRouteException e) {
                    LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
                }
            }

            // When a point was snapped onto a route, that route's point list is rebuilt so it
            // includes the new point.
            if (GeoPackageRouteKeeper.isRoutePointsLayer(featureLayer) && geometry instanceof Point) {
                final GeoPackageFeature routeFeature = GeoPackageDrawCanvasHost.getInstance().getLastSnapFeature();
                if (routeFeature instanceof GeoPackageRouteFeature) {
                    ((GeoPackageRouteFeature) routeFeature).updateRoutePoints(null, true);
                }
            }

            return feature;
        } catch (final SQLException e) {
            // A database failure during insert or read-back is logged and the method returns null.
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Creates a new feature in the given {@link GeoPackageFeatureLayer}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param markerType - the {@link net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType MarkerType}
     * @param copyFromFeature - a {@link GeoPackageFeature} the feature to copy data from
     * @param copyFromMedia - the list of {@link GeoPackageAssociatedFeature GeoPackageAssociatedFeature} to copy from
     * @return the newly created feature
     */
    @ScriptCallable
    public static GeoPackageFeature createNewFeature(GeoPackageFeatureLayer featureLayer, Geometry geometry, MarkerType markerType, GeoPackageFeature copyFromFeature, List<GeoPackageAssociatedFeature> copyFromMedia) {
        // The feature is created without template values. A random UUID is then set on the
        // returned object, and associated media is moved only when both the source and the new
        // feature are route points and the media list is non-empty.
        GeoPackageFeature feature = createNewFeature(null, null, featureLayer, geometry, markerType);
        UUID uuid = UUID.randomUUID();
        feature.setUuid(uuid.toString());

        if (copyFromFeature != null && copyFromMedia != null && !copyFromMedia.isEmpty()) {
            if (feature instanceof GeoPackageRoutePointFeature && copyFromFeature instanceof GeoPackageRoutePointFeature) {
                moveAssociatedPointData(copyFromMedia, (GeoPackageRoutePointFeature) copyFromFeature, (GeoPackageRoutePointFeature) feature);
            }
        }

        return feature;
    }

    /**
     * Inserts a new row into the given {@link GeoPackageFeatureLayer}
     * @param db - a {@link SQLiteDatabase}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param geometry - a {@link net.dorroria.ccps.obj.panel.map.geometry.Geometry Geometry}
     * @param values - a map of column values to insert
     * @return - the new row ID or -1 on failure
     * @throws SQLException
     */
    private static long insertNewFeature(SQLiteDatabase db, GeoPackageFeatureLayer featureLayer, Geometry geometry, Map<String, String> values) throws SQLException {
        // addRequiredFields adds entries to values in place, so the column list built below
        // already includes the OID, featureid, title, route name and date columns.
        addRequiredFields(db, featureLayer.getDataColumns(), featureLayer.getTableName(), values);

        // Transform the geometry to the required SRS
        Geometry converted = Converter.convert(geometry, featureLayer.getSRS());

        final String tableName = featureLayer.getTableName();
        final String geometryColumn = featureLayer.getGeometryColumn();
        SQLiteCursor cursor = null;
        try {
            final StringBuilder expressionBuilder = new StringBuilder();
            List<Object> attrArgs = new LinkedList<>();
            // The statement takes the form "insert into T (geom, name) values
            // (AsGPB(ST_GeomFromText(?,<srsId>)), ?)" with arguments [wkt, "A"]. The geometry is
            // always the first column and the first argument.
            expressionBuilder.append("insert into ").append(StagedChangesHelper.getTableName(db, tableName)).append(" (").append(geometryColumn);

            // Add the geometry to the values
            attrArgs.add(new WKTEncoder(converted).asWKT());

            // Add all the values
            for (Map.Entry<String, String> value : values.entrySet()) {
                expressionBuilder.append(", ").append(value.getKey());
                attrArgs.add(value.getValue());
            }

            expressionBuilder.append(") values (AsGPB(ST_GeomFromText(?,").append(featureLayer.getSrsId()).append("))");
            // One placeholder is added per map entry, so the count matches the columns appended in
            // the earlier loop.
            for (int i = 0; i < values.size(); ++i) {
                expressionBuilder.append(", ?");
            }
            expressionBuilder.append(")");

            db.execSQL(expressionBuilder.toString(), attrArgs.toArray());

            // Return the new row ID
            cursor = db.rawQuery("select last_insert_rowid()",new String[0]);

            return (cursor.moveToNext() ? cursor.getLong(0) : -1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds required column values for a new GeoPackage row
     * @param db - a {@link SQLiteDatabase}
     * @param dataColumns - a {@link GeoPackageDataColumns}
     * @param tableName - the table's name
     * @param values - a map of column values
     * @throws SQLException
     */
    private static void addRequiredFields(SQLiteDatabase db, GeoPackageDataColumns dataColumns, String tableName, Map<String, String> values) throws SQLException {
        // Generate OIDs where required
        Set<String> oidColumns = dataColumns.getColumnsWithMeaning("oid");
        // Each OID column gets its own max + 1 value, worked out separately. For example, a stored
        // maximum of 41 gives "42".
        if (oidColumns != null && !oidColumns.isEmpty()) {
            for (String oidColumn : oidColumns) {
                final int oid = getNextId(db, tableName, oidColumn);
                values.put(oidColumn, oid + "");
            }
        }

        // Compile a candidate (potentially non-unique) feature ID
        String featureId = null;

        // Provide a featureID value
        if (GeoPackageManager.hasTableColumn(db, tableName, "featureid")) {
            final String oidColumn = dataColumns.getColumnWithMeaning("oid");

            // First, try to find the OID value
            if (oidColumn != null) {
                featureId = values.get(oidColumn);
            } else {
                // Second, use the next primary key value
                final int updateID = getNextId(db, tableName, null);

                if (updateID >= 0) {
                    featureId = updateID + "";
                }
            }

            if (featureId != null) {
                featureId = tableName + "." + featureId;
                values.put("featureid", featureId);
            }
        }

        // Check whether route name needs to be assigned if missing
        final String routeNameColumn = dataColumns.getColumnWithMeaning("route_name");

        if (routeNameColumn != null && !values.containsKey(routeNameColumn)) {
            values.put(routeNameColumn, UUID.randomUUID().toString());
        }

        // Provide a title value
        final String titleColumn = dataColumns.getColumnWithMeaning("title");

        // A title is only supplied when the caller gave none. An existing featureid value is
        // preferred; otherwise the title is the table name, a dot, and the candidate ID.
        if (titleColumn != null && !values.containsKey(titleColumn)) {
            String titleValue;

            if (values.containsKey("featureid")) {
                titleValue = values.get("featureid");
            } else {
                if (featureId == null) {
                    final int updateID = getNextId(db, tableName, null);

                    if (updateID >= 0) {
                        featureId = updateID + "";
                    }
                }

                titleValue = tableName + "." + featureId;
            }

            final TableColumn tableColumn = GeoPackageManager.getTableColumn(tableName, titleColumn, db);
            if (tableColumn != null) {
                // An integer title column gets the next primary key number only when no candidate
                // ID exists yet. When featureId is already set, for example to "roads.42", nothing
                // is written to an integer title column.
                if ("integer".equalsIgnoreCase(tableColumn.dataType)) {
                    // Assign a next ID value as title
                    if (featureId == null) {
                        final int updateID = getNextId(db, tableName, null);

                        if (updateID >= 0) {
                            featureId = updateID + "";
                        }
                        values.put(titleColumn, featureId);
                    }
                } else {
                    values.put(titleColumn, titleValue);
                }
            }
        }

        // Provide a value for current datetime
        final Set<String> currentDateColumns = dataColumns.getColumnsWithMeaning("current_datetime");
        // Every current_datetime column gets the same string, and it replaces any template value
        // for those columns.
        if (currentDateColumns != null && !currentDateColumns.isEmpty()) {
            final String curDateTimeString = DateUtils.currentDateString();
            for (String currentDateColumn : currentDateColumns) {
                values.put(currentDateColumn, curDateTimeString);
            }
        }
    }

    /**
     * Computes the next ID for the given GeoPackage table column
     * @param db - a {@link SQLiteDatabase}
     * @param tableName - the table name
     * @param primaryKeyColumn - the ID column (the primary key column is used if null)
     * @return the next ID or -1 if no primary key column is found
     * @throws SQLException
     */
    private static int getNextId(SQLiteDatabase db, String tableName, String primaryKeyColumn) throws SQLException {
        // A null column means the table's primary key column is used. If that can't be found, the
        // result is -1, which callers treat as "no ID".
        String idColumn = primaryKeyColumn;

        if (idColumn == null) {
            idColumn = GeoPackageManager.getPrimaryColumn(db, tableName);
            if (idColumn == null || idColumn.trim().equals("")) {
                return -1;
            }
        }

        SQLiteCursor cursor = null;
        try {
            // The next ID is the column's maximum plus one, so a stored maximum of 17 gives 18.
            // The query reads the table by its plain name.
            cursor = db.rawQuery("select max(" + idColumn + ") from " + tableName,new String[0]);

            return (cursor.moveToNext() ? (cursor.getInt(0) + 1) : 1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Associated rows are deleted first, each with its own DELETE log entry, and the feature's own
     * rows are deleted after them. The map refreshes at the end even if an error was logged.
     */
    public static void deleteFeature(GeoPackageFeature feature) {
        final GeoPackageFeatureLayer layer = feature.getGeoPackageFeatureLayer();
        final GeoPackage gp = layer.getGeoPackage();

        try (SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(db);
            final Map<String, List<GeoPackageAssociatedFeature>> associatedData = feature.getAssociatedData();
            if (associatedData != null && !associatedData.isEmpty()) {
                final List<GeoPackageAssociatedFeature> deletedAssociatedFeatures = new ArrayList<>();
                for (final List<GeoPackageAssociatedFeature> relatedTableFeatures : associatedData.values()) {
                    for (final GeoPackageAssociatedFeature relatedFeature : relatedTableFeatures) {
                        // A failed associated delete is logged and skipped, so the remaining items
                        // are still tried.
                        boolean relatedFeatureDeleted = deleteAssociatedFeatureQuietly(db, relatedFeature);
                        if (relatedFeatureDeleted) {
                            deletedAssociatedFeatures.add(relatedFeature);
                        }
                    }
                }
                // Only the items actually deleted are removed from the in-memory lists. Each list
                // is cleaned against the combined list of deleted items.
                for (final List<GeoPackageAssociatedFeature> relatedTableFeatures : associatedData.values()) {
                    relatedTableFeatures.removeAll(deletedAssociatedFeatures);
                }
            }

            final String tableName = feature.getTableName();
            final String id = feature.getId();

            // Rows are deleted only when the connection's staging state matches the feature's
            // staged flag. Otherwise the feature's metadata and row are left in place and only the
            // DELETE change log entry is written.
            if (StagedChangesHelper.isStagingEnabled() == feature.isStaged()) {
                // Delete any metadata referenced by the feature
                String sql = "delete from " + StagedChangesHelper.getTableName(db, "gpkg_metadata") + " where id in (select md_file_id from " + StagedChangesHelper.getTableName(db, "gpkg_metadata_reference") + " where upper(table_name) = upper(?) and row_id_value = (select rowid from " + tableName + " where " + feature.getPkColumn() + " = ?))";
                db.execSQL(sql, new Object[] { tableName, id });

                // Delete any metadata references in the feature
                sql = "delete from " + StagedChangesHelper.getTableName(db, "gpkg_metadata_reference") + " where table_name = ? and row_id_value = ( select rowid from " + tableName + " where " + feature.getPkColumn() + "= ?)";
                db.execSQL(sql, new Object[] { tableName, id });

                // Delete the feature from the internal feature table
                sql = "delete from " + StagedChangesHelper.getTableName(db, tableName) + " where " + layer.getPkColumn() + " = ?";
                db.execSQL(sql, new Object[] { id });
            }

            insertChangeLogEntry(db, layer.getTableName(), id, RevisionsDAO.ChangeType.DELETE);
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        }

        refreshMap(layer);
    }

    /**
     * Inserts an entry in the GeoPackage's changelog
     * @param gpDatabase - the {@link SQLiteDatabase}
     * @param tableName - the table name
     * @param featureId - the row to log for
     * @param type - the type of change
     * @throws SQLException
     */
    private static void insertChangeLogEntry(SQLiteDatabase gpDatabase, String tableName, String featureId, RevisionsDAO.ChangeType type) throws SQLException {
        // Look up an existing UUID for the feature
        String uuid = null;
        // Finds the feature's existing UUID, if any, and records whether it came from the staged
        // UUID table.
        boolean uuidStaged = false;

        SQLiteCursor cursor = null;
        try {
            // Staged UUIDs
            if(StagedChangesHelper.isStagingEnabled()) {
                // The union sorts staged rows first, so a staged UUID is used ahead of the main
                // table's UUID for the same table name and feature ID.
                cursor = gpDatabase.rawQuery("select feature_uuid, 0 as staged from gpkg_feature_uuids where feature_id = ? AND table_name = ? UNION ALL select feature_uuid, 1 as staged from " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids") + " where feature_id = ? AND table_name = ? ORDER BY staged desc", new String[]{featureId, tableName, featureId, tableName});
            }
            else{
                cursor = gpDatabase.rawQuery("select feature_uuid, 0 as staged from gpkg_feature_uuids where feature_id = ? AND table_name = ?", new String[]{featureId, tableName});
            }
            if (cursor.moveToNext()) {
                uuid = cursor.getString(0);
                uuidStaged = cursor.getInt(1) > 0;
             }
            cursor.close();

            // When only the main table has a UUID and staging is on, a copy is written to the
            // staged UUID table so the staged change refers to the same feature identity.
            if (uuid != null && !uuidStaged && StagedChangesHelper.isStagingEnabled()) {
                // We need to write a staged UUIDs for this shadowed UUID
                final String tablePrimaryKey = GeoPackageManager.getPrimaryColumn(gpDatabase, tableName);
                gpDatabase.execSQL("insert into " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids") + " (table_name, column_name, feature_id, feature_uuid) values (?, ?, ?, ?)", new Object[] { tableName, tablePrimaryKey, featureId, uuid });
            }

            // An INSERT never reuses an existing UUID. Any UUID row already recorded for this
            // feature ID is deleted and a new one is generated, so a new row never shares an
            // identity with an earlier one.
            if (type == RevisionsDAO.ChangeType.INSERT && uuid != null) {
                // Reset the UUID for a new insert
                gpDatabase.execSQL("delete from " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids") + " where feature_uuid = ?", new Object[] { uuid });
                uuid = null;
            }

            if (uuid == null) {
                // Generate new a UUID
                uuid = UUID.randomUUID().toString();

                // Store in the main/staged UUIDs table
                final String tablePrimaryKey = GeoPackageManager.getPrimaryColumn(gpDatabase, tableName);
                // The new UUID is stored with the table name, the primary key column name and the
                // feature ID.
                gpDatabase.execSQL("insert into " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_feature_uuids") + " (table_name, column_name, feature_id, feature_uuid) values (?, ?, ?, ?)", new Object[] { tableName, tablePrimaryKey, featureId, uuid });
            }

            // Insert into the change log
            gpDatabase.execSQL("INSERT INTO " + StagedChangesHelper.getTableName(gpDatabase, "gpkg_change_log") + " (table_name, feature_uuid, change_type) VALUES (?, ?, ?)", new Object[] { tableName, uuid, type.toString() });
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Associates any associated dynamic styles with the given feature based on whether they match
     * its attributes
     * @param db - a {@link SQLiteDatabase}
     * @param featureLayer - a {@link GeoPackageFeatureLayer}
     * @param feature - a {@link GeoPackageFeature}
     * @throws SQLException
     */
    @SneakyThrows
    private static void performDynamicFeatureStyling(SQLiteDatabase db, GeoPackageFeatureLayer featureLayer, GeoPackageFeature feature) throws SQLException {
        // Styling only runs when the layer has both a style package and a style table. Otherwise
        // the feature's style links are left as they are.
        final StylePackage stylePackage = featureLayer.findStylePackage();

        if (stylePackage != null && featureLayer.hasStyleTable()) {
            List<DynamicStyle> matchingStyles = null;

            if (!stylePackage.dynamicStyleExpressions.isEmpty()) {
                // The package's list of expressions is sorted in place, so the order of that list
                // changes for every later user of the package.
                Collections.sort(stylePackage.dynamicStyleExpressions);
                matchingStyles = new LinkedList<>();
                List<double[]> coveredRanges = new LinkedList<>();
                // Styles are taken greedily in sorted order. A style is accepted when its
                // expression matches the feature and its scale range does not overlap a range
                // already claimed. Ranges behave as half-open: with [0,5000) claimed, [5000,20000)
                // is accepted, but [1000,3000) is rejected because its min falls inside.
                for (final DynamicStyleExpression styleExpression : stylePackage.dynamicStyleExpressions) {
                    for (final DynamicStyle dynamicStyle : styleExpression.getDynamicStyles()) {
                        final double min = dynamicStyle.minScaleDenom;
                        final double max = dynamicStyle.maxScaleDenom;

                        boolean overlapsExistingRange = false;
                        boolean isLabelStyle = false;
                        if (dynamicStyle.styleString != null) {
                            JSONObject style = new JSONObject(dynamicStyle.styleString);

                            // A label-only style is one with labelExpression but neither image nor
                            // strokeColor. It skips the overlap test and claims no range, so
                            // labels can sit on top of a matched symbol style.
                            if (style.has("labelExpression")) {
                                if (!style.has("image") && !style.has("strokeColor")) {
                                    isLabelStyle = true;
                                }
                            }
                        }

                        if (!isLabelStyle) {
                            for (final double[] range : coveredRanges) {
                                // The three tests cover the new min falling inside a claimed
                                // range, the new max falling inside it, and the new range
                                // enclosing it.
                                if ((min >= range[0] && min < range[1]) || (max > range[0] && max <= range[1]) || (min <= range[0] && max >= range[1])) {
                                    overlapsExistingRange = true;
                                    break;
                                }
                            }
                        }
                        if (!overlapsExistingRange && styleExpression.matchesFeature(feature)) {
                            if (!isLabelStyle) {
                                coveredRanges.add(new double[] {min, max});
                            }
                            matchingStyles.add(dynamicStyle);
                        }
                    }
                }

                // The matching style with the lowest minimum scale denominator becomes the feature's style
                Style matchingStyle = null;
                // The in-memory style becomes the accepted style with the lowest minScaleDenom; on
                // a tie, the first one wins.
                double lowestMinScale = Double.MAX_VALUE;
                for (final DynamicStyle matched : matchingStyles) {
                    if (matched.minScaleDenom < lowestMinScale) {
                        lowestMinScale = matched.minScaleDenom;
                        matchingStyle = matched.style;
                    }
                }
                if (matchingStyle != null) {
                    feature.overwriteStyle(matchingStyle);
                }
            }

            // When nothing matched, or there were no expressions, a single default style spanning
            // scale 0 up to the same upper bound used for point geometry rows is linked instead.
            if (matchingStyles == null || matchingStyles.isEmpty()) {
                // All styles or nothing so default to whole range
                if (matchingStyles == null) {
                    matchingStyles = new LinkedList<>();
                }

                DynamicStyle style = new DynamicStyle();
                style.minScaleDenom = 0;
                style.maxScaleDenom = 559082264.0287178;
                style.style = GeoPackageManager.DEFAULT_STYLE;
                style.styleString = GpkgStyleConverter.createTextFromStyle(style.style, "JSON");
                style.styleEncoding = "JSON";

                matchingStyles.add(style);
            }

            // Find/create the rules for the different styles
            final GeoPackage gp = featureLayer.getGeoPackage();
            final String styleTableName = featureLayer.getTableName() + "_style_links";
            // Existing links for the feature are deleted before new ones are inserted, so repeated
            // calls replace the feature's styling instead of adding to it.
            db.execSQL("delete from " + StagedChangesHelper.getTableName(db, styleTableName) + " where feature_id = ?", new Object[] { feature.getId() });
            
            // The returned rule IDs follow the order of matchingStyles, and each is linked to the
            // feature below.
            List<Long> ruleIds = insertOrReuseDynamicStyles(db, matchingStyles, stylePackage, gp);

            // Associate the style rules with the feature
            for(Long ruleId : ruleIds){
                db.execSQL("insert into " + StagedChangesHelper.getTableName(db, styleTableName) + " (feature_id, rule_id) values (?, ?)", new Object[] { feature.getId(), ruleId });
            }
        }
    }

    /**
     * Attempts to find a styling rule that matches the given styling specification, if
     * not found it inserts a new rule
     * @param db -  a {@link SQLiteDatabase}
     * @param dynamicStyles - a list of {@link DynamicStyle}
     * @param stylePackage - the styling package
     * @param gp - the {@link GeoPackage}
     * @return the list of Id's created or encountered
     * @throws SQLException
     */
    private static List<Long> insertOrReuseDynamicStyles(SQLiteDatabase db, List<DynamicStyle> dynamicStyles, StylePackage stylePackage, GeoPackage gp) throws SQLException {
        List<Long> ruleIds = new LinkedList<>();
        // The ordinal position counts from 1 in list order. A rule is only reused if it was stored
        // at the same position, so a style matched second can only reuse a rule with ordinal_pos
        // 2.
        int ordinalPos = 1;
        for (DynamicStyle dynamicStyle : dynamicStyles) {
            // Resolve the styles for comparison
            List<Style> resolvedStyles = new LinkedList<>();

            // Candidate rules are the package's available styles that compare equal to this style.
            // Their IDs are rule IDs, because insertNewDynamicStyle sets each stored style's ID to
            // its rule ID.
            for (Style style : stylePackage.availableStyles.values()) {
                if (style.equals(dynamicStyle.style)) {
                    resolvedStyles.add(style);
                }
            }

            // Check if the style in question already exists
            long ruleId = -1;

            if (!resolvedStyles.isEmpty()) {
                SQLiteCursor cursor = null;
                try {
                    StringBuilder expressionBuilder = new StringBuilder();
                    expressionBuilder.append("select id from ").append(StagedChangesHelper.getTableName(db, stylePackage.name + "_style_rules")).append(" where id in (");

                    boolean first = true;
                    for (Style resolvedStyle : resolvedStyles) {
                        if (first) {
                            first = false;
                        } else {
                            expressionBuilder.append(", ");
                        }
                        expressionBuilder.append(resolvedStyle.getId());
                    }
                    // The numbers are written into the SQL as Java text, for example
                    // "min_scale_denom = 0.0". A rule is reused only if ordinal position and both
                    // scale denominators match exactly, with is_else and rule_type both 0.
                    expressionBuilder.append(") and ordinal_pos = ").append(ordinalPos).append(" and min_scale_denom = ").append(dynamicStyle.minScaleDenom).append(" and max_scale_denom = ").append(dynamicStyle.maxScaleDenom).append(" and is_else = 0 and rule_type = 0");

                    cursor = db.rawQuery(expressionBuilder.toString(),new String[0]);

                    if (cursor.moveToNext()) {
                        ruleId = cursor.getLong(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Insert the style record if it doesn't yet exist
            if (ruleId < 0) {
                // When no equal rule exists, a new rule is inserted together with its style rows.
                ruleId = insertNewStyleRule(db, dynamicStyle, stylePackage, ordinalPos, gp);
            }

            ruleIds.add(ruleId);
            ordinalPos++;
        }
        return ruleIds;
    }

    /**
     * Inserts GeoPackage styles for the rule and any subrules
     * @param db - the {@link SQLiteDatabase}
     * @param dynamicStyleRule - the {@link DynamicStyle}
     * @param stylePackage - a {@link StylePackage}
     * @param ordinalPos - the ordinal position of the style rule
     * @param gp - a {@link GeoPackage}
     * @return the new style rule ID
     * @throws SQLException
     */
    private static long insertNewStyleRule(SQLiteDatabase db, DynamicStyle dynamicStyleRule, StylePackage stylePackage, int ordinalPos, GeoPackage gp) throws SQLException {
        // Insert the style rule record
        String expression = "insert into " + StagedChangesHelper.getTableName(db, stylePackage.name + "_style_rules") + " (ordinal_pos, min_scale_denom, max_scale_denom, is_else, rule_type) values (?, ?, ?, 0, 0)";

        // The rule row is written first so its rowid can be read back and used as the rule ID for
        // the style rows that follow.
        db.execSQL(expression, new Object[]{ordinalPos, dynamicStyleRule.minScaleDenom, dynamicStyleRule.maxScaleDenom});
        SQLiteCursor cursor = null;
        final long ruleId;
        try {
            cursor = db.rawQuery("select last_insert_rowid()",new String[0]);
            cursor.moveToNext();
            ruleId = cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert the main style record and any related styles
        long subRuleOrdinal = 1;
        // The parent style is stored with ordinal 1 and each sub-style with 2, 3 and so on, all
        // under the same rule ID. Only the parent is registered as an available style.
        insertNewDynamicStyle(stylePackage, dynamicStyleRule, db, gp, ruleId, subRuleOrdinal, true); //parent
        if(dynamicStyleRule.subStyles != null) {
            for (DynamicStyle dynamicSubRule : dynamicStyleRule.subStyles) {
                subRuleOrdinal++;
                insertNewDynamicStyle(stylePackage, dynamicSubRule, db, gp, ruleId, subRuleOrdinal, false); // children
            }
        }

        return ruleId;
    }
    
    /**
     * Attempts to insert a {@link DynamicStyle} into a {@link StylePackage}
     * @param stylePackage
     * @param dynamicStyle
     * @param db
     * @param gp
     * @param ruleId
     * @param ordinalPos
     * @throws SQLException
     */
    private static void insertNewDynamicStyle(StylePackage stylePackage, DynamicStyle dynamicStyle, SQLiteDatabase db, GeoPackage gp, long ruleId, long ordinalPos, boolean parent) throws SQLException {
        String expression = "insert into " + StagedChangesHelper.getTableName(db, stylePackage.name + "_styles") + " (ordinal_pos, rule_id, style, style_encoding, priority) values (?, ?, ?, ?, ?)";

        // Priority is read from the already-parsed style, so dynamicStyle.style must be set. The
        // stored text is re-parsed into a new Style that receives the sub-styles.
        Integer priority = dynamicStyle.style.priority;
        String styleString = dynamicStyle.styleString;
        String styleEncoding = dynamicStyle.styleEncoding;
        Style style = GpkgStyleConverter.createStyleFromText(styleString, styleEncoding);
        if(dynamicStyle.subStyles != null){
            for(DynamicStyle subStyleRule : dynamicStyle.subStyles){
                style.addSubStyle(GpkgStyleConverter.createStyleFromText(subStyleRule.styleString, subStyleRule.styleEncoding));
            }
        }
        boolean needsReEncoding = false;
        // Update any used attached images
        if (style.imageRefId != null) {
            Long newImageRefId = insertStyleImage(db, stylePackage, style.imageRefId);

            style.imageRefId = newImageRefId;
            style.image = stylePackage.getImageFromAvailableImage(newImageRefId.intValue(), gp);
            style.imagePath = stylePackage.getPathFromAvailableImage(newImageRefId.intValue());
            needsReEncoding = true;
        }

        if (style.linePatternRefId != null) {
            Long newLinePatternRefId = insertStyleImage(db, stylePackage, style.linePatternRefId);

            style.linePatternRefId = newLinePatternRefId;
            style.setLinePattern(stylePackage.getImageFromAvailableImage(newLinePatternRefId.intValue(), gp));
            style.linePatternPath = stylePackage.getPathFromAvailableImage(newLinePatternRefId.intValue());
            needsReEncoding = true;
        }

        if (style.fillPatternRefId != null) {
            Long newFillPatternRefId = insertStyleImage(db, stylePackage, style.fillPatternRefId);

            style.fillPatternRefId = newFillPatternRefId;
            style.setFillPattern(stylePackage.getImageFromAvailableImage(newFillPatternRefId.intValue(), gp));
            style.setFillPatternPath(stylePackage.getPathFromAvailableImage(newFillPatternRefId.intValue()));
            needsReEncoding = true;
        }
        // The text is only re-encoded when some image reference changed, so the stored string
        // points at the copied image IDs.
        if(needsReEncoding){
            styleString = GpkgStyleConverter.createTextFromStyle(style, styleEncoding);
        }
        // Style version 2 writes the row straight into the _styles table. Other versions go
        // through GeoPackageStyleDao. In both cases the style's ID becomes the rule ID, which
        // insertOrReuseDynamicStyles depends on.
        if (gp.styleVersion == 2) {
            db.execSQL(expression, new Object[]{ordinalPos, ruleId, styleString, styleEncoding, priority});
            style.setId(ruleId);
        } else {
            style.setId(ruleId);
            GeoPackageStyleDao.insertGeoPackageStyle(db, stylePackage.name, style, ordinalPos);
        }
        
        // Registering the parent makes this rule findable as an equal style the next time a
        // feature matches the same style.
        if (parent) {
            stylePackage.addAvailableStyle(style);
        }
    }

    /**
     * Attempts to import an external {@link DynamicStyle} image
     * @param db - a {@link SQLiteDatabase}
     * @param stylePackage - a {@link StylePackage}
     * @param dynamicStyleImageId - the ID for the image
     * @return the new image ID
     * @throws SQLException
     */
    private static long insertStyleImage(SQLiteDatabase db, StylePackage stylePackage, long dynamicStyleImageId) throws SQLException {
        // Check if already inserted
        SQLiteCursor cursor = null;
        try {
            // An image is deduplicated by path. If the style images table already holds the path
            // of the dynamic image with this ID, that existing ID is returned and nothing is
            // copied. These statements use the package-prefixed table names without staging
            // translation.
            String query = "select id from " + stylePackage.name + "_style_images where path = (select path from " + stylePackage.name + "_dynamic_style_images where id = ?)";
            cursor = db.rawQuery(query, new String[] { dynamicStyleImageId + "" });

            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Copy the image path and data into the style images table
        db.execSQL("insert into " + stylePackage.name + "_style_images (path, data) select path, data from " + stylePackage.name + "_dynamic_style_images where id = ?", new Object[] { dynamicStyleImageId });

        // Read back the new image ID
        try {
            cursor = db.rawQuery("select last_insert_rowid()", new String[0]);
            cursor.moveToNext();
            final long imageRefId = cursor.getLong(0);
            // The first cursor is closed before the variable is reused; the finally block closes
            // the second one.
            cursor.close();

            // Add to the available images
            cursor = db.rawQuery("select path, data is null from " + stylePackage.name + "_style_images where id = ?",new String[] { imageRefId + "" });
            cursor.moveToNext();
            final String imagePath = cursor.getString(0);
            // The query returns 1 when data is NULL, so hasData is true exactly when the row has
            // blob data. For example, a stored blob gives 0, which means true.
            final boolean hasData = (cursor.getInt(1) != 1);

            ImageReference imageRef = new ImageReference();
            // The image is registered with the package under its new ID, cast to int, so later
            // lookups by that ID find it.
            imageRef.setImageID((int) imageRefId);
            imageRef.setImagePath(imagePath);
            imageRef.hasBlobData = hasData;

            stylePackage.addAvailableImage(imageRef);

            return imageRefId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @ScriptCallable
    public static InsertMediaResponse insertAttachedMediaFile(GeoPackageFeature feature, GeoPackageRelatedTable relatedTable, String mediaFilePath, String mimeType) {
        // The file is always wrapped as an Image, whatever MIME type is passed in.
        return insertAttachedMedia(feature, relatedTable, new Image(new File(mediaFilePath), mimeType));
    }

    @ScriptCallable
    public static InsertMediaResponse insertAttachedMedia(GeoPackageFeature feature, GeoPackageRelatedTable relatedTable, Media mediaItem) {
        // The path is recorded before any work. If the Media object reports a different file after
        // insertion, that file is deleted at the end and the original is kept.
        final String originalMediaPath = mediaItem.getFile().getAbsolutePath();
        final Map<String, String> insertValues = new HashMap<>();

        // When any non-constant relation to the same foreign table exists, the given relation's
        // foreign key column receives the feature's value from its primary column. A null value
        // leaves the column out.
        for (final GeoPackageRelatedTable rt : feature.getGeoPackageFeatureLayer().getRelatedTables().get(relatedTable.foreignTable)) {
            if (!rt.isConstantValue) {
                final String relatedPkColumn = relatedTable.foreignColumn;
                String pkValue = feature.getRawData(relatedTable.primaryColumn);

                if (pkValue != null) {
                    insertValues.put(relatedPkColumn, pkValue);
                }
            }
        }

        final GeoPackageDataColumns dataColumns = relatedTable.dataColumns;
        String column;

        // Set the media binary data
        final String downloadColumn = dataColumns.getColumnWithMeaning("download");

        // Set media file related value, except filename, based on meaning
        column = dataColumns.getColumnWithMeaning("mimetype");
        if (column != null) {
            insertValues.put(column, mediaItem.getMimeType());
        }

        column = dataColumns.getColumnWithMeaning("size");
        if (column != null) {
            insertValues.put(column, mediaItem.getFile().length() + "");
        }

        // Set any constant values provided
        for (Map.Entry<String, String> constantValue : dataColumns.getAllConstantValues().entrySet()) {
            String value = constantValue.getValue();

            if (value.contains("%UUID%")) {
                UUID uuid = UUID.randomUUID();
                value = value.replace("%UUID%", uuid.toString());
            }
            insertValues.put(constantValue.getKey(), value);
        }

        // Compute a sort position
        column = dataColumns.getColumnWithMeaning("sort");
        // The sort position is the current number of items in the relation, so the new item goes
        // last. For example, three existing items give "3".
        if (column != null) {
            List<GeoPackageAssociatedFeature> associatedFeatures = feature.getAssociatedData().get(relatedTable.getRelationName());
            int sort = (associatedFeatures == null ? 0 : associatedFeatures.size());

            insertValues.put(column, sort + "");
        }

        String fileName;
        int id;

        final GeoPackage gp = feature.getGeoPackageFeatureLayer().getGeoPackage();
        String expression;
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        SQLiteCursor cursor = null;

        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile());

            // Generate file name placeholder
            fileName = GeoPackageRelatedDataNamer.getNameForNewData(db, feature, relatedTable.foreignTable, mediaItem.getFilename(), mediaItem.getMimeType());

            // Set/override media filename based on meaning and naming convention
            column = dataColumns.getColumnWithMeaning("title");
            if (column != null) {
                insertValues.put(column, fileName);
            }

            // Generate feature/update ID if needed
            addRequiredFields(db, dataColumns, relatedTable.foreignTable, insertValues);

            // Build insert expression
            expression = "insert into " + relatedTable.foreignTable + " (" + downloadColumn;

            final List<String> valueList = new ArrayList<>();
            for (Map.Entry<String, String> value : insertValues.entrySet()) {
                expression += ", " + value.getKey();
                valueList.add(value.getValue());
            }
            expression += ") values (?";

            int index = 0;
            while (index < valueList.size()) {
                expression += ", ?";
                ++index;
            }
            expression += ")";

            statement = db.compileStatement(expression);

            // Bind the blob
            index = 1;
            // The blob binds to parameter 1 and the strings to 2 onward. For example, with three
            // values, indices 2, 3 and 4 read valueList[0], [1] and [2].
            statement.bindBlob(index, mediaItem.getFileBytes());
            ++index;
            while (index - 2 < valueList.size()) {
                statement.bindString(index, valueList.get(index - 2));
                ++index;
            }

            statement.executeInsert();
            statement.close();

            // Get the latest DB insertion ID/row
            statement = null;

            // last_insert_rowid() returns the new media row's ID on this connection.
            cursor = db.rawQuery("select last_insert_rowid()", new String[0]);
            cursor.moveToNext();
            id = cursor.getInt(0);
            cursor.close();
            cursor = null;

            // Write to the change log
            insertChangeLogEntry(db, relatedTable.foreignTable, id + "", RevisionsDAO.ChangeType.INSERT);

            // Reload the feature details once the new row can be read back
            String key = GeoPackageManager.getPrimaryColumn(db,relatedTable.foreignTable);

            // The feature's details are reloaded only once the new row can be read back, so its
            // associated data includes the new media.
            cursor = db.rawQuery("select * from "+relatedTable.foreignTable+" where "+ key + " = ?", new String[]{""+id});
            if(cursor.moveToNext()){
                GeoPackageManager.getInstance().loadGeoPackageFeatureDetails(feature.getGeoPackageFeatureLayer(), feature);
            }
        } catch (SQLException e) {
            // A database failure returns null, and no response object is built.
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
            return null;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // The response records where the media row lives; its unique key is built from these
        // fields.
        final InsertMediaResponse response = new InsertMediaResponse();
        response.id = id;
        response.tableName = relatedTable.foreignTable;
        response.fileName = fileName;
        response.geoPackage = gp;
        response.media = mediaItem;

        if (!originalMediaPath.equals(mediaItem.getFile().getAbsolutePath())) {
            mediaItem.getFile().delete();
        }

        return response;
    }

    /**
     * Deletes a {@link GeoPackageAssociatedFeature}
     * @param associatedFeature - a {@link GeoPackageAssociatedFeature}
     * @param feature - a {@link GeoPackageFeature}
     */
    @ScriptCallable
    public static void deleteAssociatedFeature(GeoPackageAssociatedFeature associatedFeature, GeoPackageFeature feature) {
        final GeoPackage gp = feature.getGeoPackageFeatureLayer().getGeoPackage();
        SQLiteDatabase db = null;

        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile());

            // The item is removed from the feature's in-memory relation lists only when the
            // database delete and its log entry both succeeded.
            boolean deleted = deleteAssociatedFeatureQuietly(db, associatedFeature);
            if(deleted) {
                for (final List<GeoPackageAssociatedFeature> associatedFeatures : feature.getAssociatedData().values()) {
                    associatedFeatures.remove(associatedFeature);
                }
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Internal method for deleting an associated feature used for bulk associated feature deletion
     * @param db
     * @param associatedFeature
     * @return true if associated feature was deleted false otherwise
     */
    private static boolean deleteAssociatedFeatureQuietly(SQLiteDatabase db, GeoPackageAssociatedFeature associatedFeature){
        // Errors are logged and reported as false rather than thrown, so bulk callers can continue
        // with the other items.
        boolean deleted = false;
        try {
            final String expression = "delete from " + StagedChangesHelper.getTableName(db, associatedFeature.getTableName()) + " where " + associatedFeature.getPkColumn() + " = ?";
            db.execSQL(expression, new Object[]{associatedFeature.getId()});

            insertChangeLogEntry(db, associatedFeature.getTableName(), associatedFeature.getId(), RevisionsDAO.ChangeType.DELETE);
            deleted = true;
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        }
        return deleted;
    }


    /**
     * Updates a related feature's sort position
     * @param associatedFeature - a {@link GeoPackageAssociatedFeature}
     * @param feature - a {@link GeoPackageFeature}
     * @param position - the new sort position
     */
    public static void updateAssociatedFeatureSortPosition(GeoPackageAssociatedFeature associatedFeature, GeoPackageFeature feature, int position) {
        String sortColumn;

        final GeoPackageDataColumns dataColumns = associatedFeature.getDataColumns();
        // Without data columns or a sort column, the method returns without touching the database.
        if (dataColumns == null || (sortColumn = dataColumns.getColumnWithMeaning("sort")) == null) {
            return;
        }
        final GeoPackage gp = feature.getGeoPackageFeatureLayer().getGeoPackage();
        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile());

            String expression = "update " + associatedFeature.getTableName() + " set " + sortColumn + " = ? where " + associatedFeature.getPkColumn() + " = ?";

            // The where clause binds the raw ID, while the change log entry below uses getId().
            db.execSQL(expression, new Object[]{position, associatedFeature.getRawId()});

            insertChangeLogEntry(db, associatedFeature.getTableName(), associatedFeature.getId(), RevisionsDAO.ChangeType.UPDATE);
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The stored table is probed with the original value, then with " (2)", " (3)" and so on,
     * until no row has the candidate. Each suffix is built from the original value. For example,
     * if "Route A" and "Route A (2)" both exist, the result is "Route A (3)".
     */
    private static String ensureColumnValueNotDuplicate(final SQLiteDatabase db, final String tableName, final String column, final String value) throws SQLException {
        SQLiteCursor cursor = null;

        try {
            String candidate = value;
            String expression = "select 0 from " + tableName + " where " + column + " = ?";
            int changes = 1;

            while (true) {
                cursor = db.rawQuery(expression, new String[]{candidate});
                if (cursor.moveToNext()) {
                    candidate = value + " (" + (++changes) + ")";
                    // Each probe's cursor is closed before the next query reassigns it; the
                    // finally block closes the last one.
                    cursor.close();
                } else {
                    break;
                }
            }

            return candidate;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void refreshMap(GeoPackageFeatureLayer featureLayer) {
        // While the flag is set this does nothing at all, so nested writes during a batch produce
        // no refresh.
        if (!NO_MAP_REFRESH) {
            final MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
            if (mapPanel != null) {
                // The GeoPackage is initialised again, and overlays are reloaded on the UI thread
                // through the "ReloadOverlays" script function. This only happens when a map panel
                // is being displayed.
                GeoPackageManager.getInstance().initGeoPackage(featureLayer.getGeoPackage(), true);

                final Object[] args = {mapPanel};
                Functions.callFunctionOnUIThread("ReloadOverlays", args);
            }

            final ManageableOverlay mo = featureLayer.getOverlay();

            // A feature overlay has its cached features dropped and is invalidated, so it redraws
            // from the database. This is done whether or not a map panel is displayed.
            if (mo instanceof GeoPackageFeatureOverlay) {
                ((GeoPackageFeatureOverlay) mo).clearCachedFeatures();
                ((GeoPackageFeatureOverlay) mo).invalidateOverlay();
            }
        }
    }

    /**
     * Highlights or unhighlights a given feature
     *
     * @param feature a {@link Feature} to be highlighted or unhighlighted
     * @param highlight if true, highlight this {@code feature}, unhighlight otherwise
     */
    @ScriptCallable
    public static void highlightFeature(Feature feature, boolean highlight) {
        // Only GeoPackageFeature instances are affected; any other feature is ignored.
        if (feature instanceof GeoPackageFeature) {
            ((GeoPackageFeature) feature).setUseHighlightStyle(highlight);
        }
    }

    /**
     * Each associated row of the source point is re-pointed to the target point. The source's
     * in-memory associated data is then cleared, even when some updates failed and were logged.
     */
    public static void copyAssociatedData(GeoPackageRoutePointFeature source, GeoPackageRoutePointFeature target) {
        final GeoPackage gp = source.getGeoPackageFeatureLayer().getGeoPackage();
        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile());
            final Map<String, List<GeoPackageAssociatedFeature>> associatedData = source.getAssociatedData();

            if (associatedData != null && !associatedData.isEmpty()) {
                for (final Map.Entry<String, List<GeoPackageAssociatedFeature>> entry : associatedData.entrySet()) {
                    for (final GeoPackageAssociatedFeature feature : entry.getValue()) {
                        updateRoutePointFeature(db, feature, source, target);
                    }
                }
            }
            source.getAssociatedData().clear();
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static boolean updateRoutePointFeature(SQLiteDatabase db, GeoPackageAssociatedFeature feature, GeoPackageRoutePointFeature source, GeoPackageRoutePointFeature target) {
        try {
            final Map<String, List<GeoPackageRelatedTable>> relatedTables = source.getGeoPackageFeatureLayer().getRelatedTables();

            for (GeoPackageRelatedTable table : relatedTables.get(feature.getTableName())) {
                // The target's data is processed first so its primary column value can be read.
                // That value replaces the foreign key of the associated row, and an UPDATE is
                // logged under the foreign table.
                target.processData();
                String pkValue = target.getRawData(table.primaryColumn);
                String expression = "update " + table.foreignTable + " set " + table.foreignColumn + " = ? " + " where " + feature.getPkColumn() + " = ?";

                db.execSQL(expression, new Object[]{pkValue, feature.getId()});
                insertChangeLogEntry(db, table.foreignTable, feature.getId(), RevisionsDAO.ChangeType.UPDATE);
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
            // A database failure stops the remaining related tables for this item and returns
            // false.
            return false;
        }

        return true;
    }

    /**
     * Only the listed items are moved and removed from the original point's lists. The target's
     * data is then cleared and processed again, and its related data is renamed. The refresh at
     * the end still respects NO_MAP_REFRESH.
     */
    public static void moveAssociatedPointData(final List<GeoPackageAssociatedFeature> copyFromMedia, final GeoPackageRoutePointFeature orginalPoint, final GeoPackageRoutePointFeature copyToPoint) {
        final GeoPackage gp = orginalPoint.getGeoPackageFeatureLayer().getGeoPackage();
        SQLiteDatabase db = null;
        try {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(gp.getGeoPackageFile());

            if (copyFromMedia != null && !copyFromMedia.isEmpty()) {
                for (final GeoPackageAssociatedFeature associatedFeature : copyFromMedia) {
                    updateRoutePointFeature(db, associatedFeature, orginalPoint, copyToPoint);

                    for (final List<GeoPackageAssociatedFeature> list : orginalPoint.getAssociatedData().values()) {
                        list.remove(associatedFeature);
                    }
                }
            }

            copyToPoint.clearData();
            copyToPoint.processData();

            GeoPackageRelatedDataNamer.performNamingForAllData(copyToPoint, true);

            refreshMap(orginalPoint.getGeoPackageFeatureLayer());
        } catch (SQLException e) {
            LOG.error(GeoPackageFeatureWriter.class, e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Result of inserting an attached media item
     */
    public static final class InsertMediaResponse {

        /**
         * These fields are package-private and are set only by insertAttachedMedia after a
         * successful insert.
         */
        String fileName;
        GeoPackage geoPackage;
        int id;
        public Media media;
        String tableName;

        @ScriptCallable
        public final String getFileName() {
            return fileName;
        }

        @ScriptCallable
        public final String getUniqueKey() {
            // The key joins the GeoPackage path, the table and the row ID with "|", for example
            // "site.gpkg|photos|7", so media is identified across GeoPackages.
            return geoPackage.getGeoPackagePath() + "|" + tableName + "|" + id;
        }

    }

}
