/*
 * Writes parsed KML features into a Spatialite-enabled GeoPackage. createGpkgDatabaseForKml must
 * run first on a new file: it creates the base tables, kml_features with a geometry column in SRS
 * 4326, a contents row, the style and style-link tables and the attribute tables, and returns the
 * open database. insertFeatures then inserts features inside transactions, links each feature to
 * its style, adds ExtendedData values as extra columns through addAttributeValues, and widens the
 * contents extent. The caller closes the returned database.
 */
package net.dorroria.ccps.kml.gpkg;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.kml.GroundOverlayFeature;
import net.dorroria.ccps.kml.KmlFeature;
import net.dorroria.ccps.kml.PlacemarkFeature;
import net.dorroria.ccps.kml.obj.ExtendedData;
import net.dorroria.ccps.kml.obj.SchemaData;
import net.dorroria.ccps.kml.obj.SimpleData;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;

public class KmlGpkgDao {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * The plain create table statements fail if the file already holds these tables, so gpkgFile
     * is expected to be new.
     */
    protected static SQLiteDatabase createGpkgDatabaseForKml(File gpkgFile) throws SQLException {
        SQLiteDatabase database = SQLiteDatabaseFactory.openOrCreateDatabase(
                gpkgFile.getAbsolutePath());

        GeoPackageManager.enableSpatialite(database);

        // GeoPackage setup is done through Spatialite SQL functions, which need enableSpatialite
        // to have run on this connection.
        executeFunction(database, "gpkgCreateBaseTables()");

        database.execSQL("create table kml_features (" +
                "\tid integer primary key," +
                "\ttitle text," +
                "\tdescription text," +
                "\ttype text)");
        executeFunction(database, "gpkgAddGeometryColumn(" +
                "\t'kml_features', 'geom', 'GEOMETRY', 0, 0, 4326)");

        // The extent starts inverted (min 180, max -180) so the first min()/max() update in
        // insertFeatures replaces it with real bounds; for example, min(180, 10) gives 10.
        database.execSQL("insert or replace into gpkg_contents (" +
                "\ttable_name, data_type, identifier, last_change, " +
                "\tmin_x, min_y, max_x, max_y, srs_id) values (" +
                "\t'kml_features', 'features', 'KmlFeatures', " +
                "\tstrftime('%Y-%m-%dT%H:%M:%fZ', 'now'), 180, 90, -180, -90, 4326)");

        // A failing style script is only logged; table creation continues, but later style inserts
        // depend on these tables.
        DatabaseScript script = new DatabaseScript("scripts/create_style_tables.sql");
        Map<String, String> scriptParams = new HashMap<>();
        scriptParams.put("tableName", "kml_features");
        try {
            script.executeScript(database, scriptParams);
        } catch (SQLException e) {
            LOG.error(KmlGpkgDao.class, "Failed to create kml feature styles", e);
        }

        // The unique pair lets a feature link a given style rule once, and deleting a feature
        // removes its links.
        database.execSQL("create table kml_features_style_links (" +
                "\tfeature_id integer not null," +
                "\trule_id integer not null," +
                "\tconstraint kml_feature_styling_pk unique (feature_id, rule_id)," +
                "\tconstraint kml_feature_styling_fk foreign key (feature_id) " +
                "\t\treferences kml_features (id) on delete cascade)");

        database.execSQL("create table global_attribs (" +
                "\tid integer primary key," +
                "\tattrib text not null," +
                "\tdescr text)");
        database.execSQL("create table global_attrib_values (" +
                "\tid integer primary key," +
                "\tattrib_id integer not null," +
                "\tcode text not null," +
                "\tlabel text," +
                "\tconstraint global_attrib_values_fk01 foreign key (attrib_id) " +
                "\t\treferences global_attribs (id) on delete cascade)");

        return database;
    }

    /**
     * Stores one SchemaData's SimpleData values on the feature row with the given id, adding a
     * text column for each name the table does not have yet.
     */
    private static void addAttributeValues(SQLiteDatabase database, String tableName, String id,
                                           List<SimpleData> simpleDatas)
            throws SQLException {
        SQLiteStatement stmt = null;
        try {
            // The schema's columns are not created up front, so add any the table lacks.
            Set<String> existing = new HashSet<>();
            // Column 1 of table_info is the column name; names are compared in lower case because
            // SQLite matches identifiers without regard to case.
            SQLiteCursor info = database.rawQuery("pragma table_info(" + tableName + ")", new String[0]);
            while (info.moveToNext()) {
                existing.add(info.getString(1).toLowerCase());
            }
            info.close();
            for (SimpleData simpleData : simpleDatas) {
                // String.valueOf turns a null name into the text "null", which then becomes a
                // column name.
                if (existing.add(String.valueOf(simpleData.name).toLowerCase())) {
                    database.execSQL("alter table " + tableName + " add column \""
                            + String.valueOf(simpleData.name).replace("\"", "\"\"") + "\" text");
                }
            }

            int pos = 0;
            StringBuilder columns = new StringBuilder();
            // Builds assignments such as "\"speed\" =  ? , \"lane\" =  ? " for two entries, with
            // embedded quotes doubled.
            for (SimpleData simpleData : simpleDatas) {
                // column names come from the KML file, so quote them as identifiers
                columns.append('"').append(String.valueOf(simpleData.name).replace("\"", "\"\"")).append('"')
                        .append(" = ").append(" ? ");
                if (pos < simpleDatas.size() - 1) {
                    columns.append(", ");
                }
                pos++;
            }
            stmt = database.compileStatement("update " + tableName +
                    " set " + columns.toString() + " where id = ?");
            pos = 1;
            for (SimpleData simpleData : simpleDatas) {
                stmt.bindString(pos, simpleData.value);
                pos++;
            }
            // The id is bound after the values, at position size + 1, matching the trailing "where
            // id = ?".
            stmt.bindString(pos, id);
            stmt.executeInsert();
            stmt.clearBindings();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Inserts the features in order and writes each generated row id back into feature.id. Each
     * geometry goes in as WKT, converted by ST_GeomFromText and AsGPB into GeoPackage binary.
     */
    @SuppressWarnings("SameParameterValue")
    public static void insertFeatures(SQLiteDatabase database, String tableName, SRS srs,
                                      List<KmlFeature> features)
            throws SQLException {

        database.beginTransaction();
        SQLiteStatement stmt = null;
        SQLiteStatement styleLinkStmt = null;
        try {
            Envelope bounds = new Envelope(srs);
            // Each style id is inserted at most once per call, even when many features share it.
            Set<Long> insertedStyles = new HashSet<>();
            stmt = database.compileStatement(
                    "insert into " + tableName + "(title, description, type, geom) values " +
                            "(?, ?, ?, AsGPB(ST_GeomFromText(?," + srs.getId() + ")))");
            styleLinkStmt = database.compileStatement(
                    "insert into " + tableName + "_style_links (feature_id, rule_id) values (?, ?)");

            int count = 0;
            for (KmlFeature feature : features) {
                // Every feature widens the bounds, including those that get no style link.
                bounds.include(feature.getBufferedGeometry().getGeometry());
                if (feature.getTitle() != null) {
                    stmt.bindString(1, feature.getTitle().toString());
                } else {
                    stmt.bindNull(1);
                }
                if (feature.getDescription() != null) {
                    stmt.bindString(2, feature.getDescription().toString());
                } else {
                    stmt.bindNull(2);
                }
                if (feature instanceof PlacemarkFeature) {
                    stmt.bindString(3, "Placemark");
                } else if (feature instanceof GroundOverlayFeature) {
                    stmt.bindString(3, "GroundOverlay");
                } else {
                    stmt.bindString(3, "Unknown");
                }
                stmt.bindString(4, new WKTEncoder(feature.getBufferedGeometry().getGeometry()).asWKT());
                stmt.executeInsert();
                stmt.clearBindings();

                Long featureId = null;
                SQLiteCursor cursor = null;
                try {
                    // last_insert_rowid on the same connection gives the id of the row just
                    // inserted; a failure here is logged and leaves that feature without an id.
                    cursor = database.rawQuery("SELECT last_insert_rowid()",
                            new String[0]);
                    if (cursor != null && cursor.moveToNext()) {
                        featureId = cursor.getLong(0);
                        if (featureId != null) {
                            feature.id = String.valueOf(featureId);
                        }
                    }
                } catch (Exception ex) {
                    LOG.error(KmlGpkgDao.class, ex.getMessage(), ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Only features with an id and a style get style links and ExtendedData columns,
                // and only they count toward the commit batch.
                if (featureId != null && feature.getStyle() != null) {


                    if (insertedStyles.add(feature.getStyle().getId())) {
                        GeoPackageStyleDao.insertGeoPackageStyle(database, tableName, feature.getStyle(), 1L);
                    }

                    styleLinkStmt.bindLong(1, featureId);
                    styleLinkStmt.bindLong(2, feature.getStyle().getId());
                    styleLinkStmt.executeInsert();
                    styleLinkStmt.clearBindings();

                    if (feature instanceof PlacemarkFeature) {
                        ExtendedData extendedData = ((PlacemarkFeature) feature).extendedData;
                        if (extendedData != null) {
                            List<SchemaData> schemaDatas = extendedData.schemaDatas;
                            if (schemaDatas != null) {
                                for (SchemaData schemaData : schemaDatas) {
                                    if (schemaData != null) {
                                        List<SimpleData> simpleDatas = schemaData.simpleDatas;
                                        if (simpleDatas != null && !simpleDatas.isEmpty()) {
                                            addAttributeValues(database, tableName, featureId.toString(),
                                                    simpleDatas);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    count++;
                    // Every 5000 counted features the transaction is committed and a new one
                    // begun, which bounds transaction size; the finally block ends the last one.
                    if ((count % 5000) == 0) {
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        database.beginTransaction();
                    }
                }
            }
            // min/max against the stored values lets repeated calls only widen the extent; a
            // stored min_x of 10 and a batch minimum of 5 gives 5.
            database.execSQL("update gpkg_contents set " +
                    "min_x = min(min_x, " + bounds.getMinX() + "), " +
                    "min_y = min(min_y, " + bounds.getMinY() + "), " +
                    "max_x = max(max_x, " + bounds.getMaxX() + "), " +
                    "max_y = max(max_y, " + bounds.getMaxY() + ") " +
                    "where table_name = '" + tableName + "'");

            // An exception skips this call, so the last open transaction ends without being marked
            // successful; batches already committed at the 5000 mark stay.
            database.setTransactionSuccessful();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (styleLinkStmt != null) {
                styleLinkStmt.close();
            }
            database.endTransaction();
        }
    }

    /**
     * Runs a function through a SELECT, and moveToNext makes it execute; its result is discarded.
     */
    private static void executeFunction(SQLiteDatabase database, String funcDef) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "select " + funcDef, new String[0]);
            cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
