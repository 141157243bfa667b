/*
 * Keeps edits in a separate SQLite file that is attached to the main GeoPackage connection under
 * the schema name staged, so changed features sit beside the original tables rather than in them.
 * setupChangeStaging must run first on a connection: it creates the sibling file if needed and
 * attaches it. getTableName maps a table name to its staged copy, creating that copy on first use
 * and remembering it in a static cache. copyFeatureToStagedIfRequired uses getTableName to copy a
 * feature's row, uuid, geometry and style rows into staged tables before the feature is edited.
 * Nothing happens while stagingEnabled is false: names come back unchanged and the copy returns
 * null.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class StagedChangesHelper {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Holds keys of the form database path, a pipe, then table name, such as
     * "/data/map.gpkg|features", for tables already found or created in the staged schema. Being
     * static, it is shared by every connection, and the path in the key keeps databases apart.
     */
    private static final HashSet<String> STAGED_TABLES_CACHE = new HashSet<>();

    /**
     * Gate for every method here: while false, setup does nothing, getTableName returns its
     * argument unchanged and copyFeatureToStagedIfRequired returns null.
     */
    private static boolean stagingEnabled = false;

    public static void setupChangeStaging(SQLiteDatabase db) {
        if (stagingEnabled) {
            boolean staged = false;
            SQLiteCursor cursor = null;
            try {
                cursor = db.rawQuery("pragma database_list", null);
                while (cursor.moveToNext()) {
                    if (cursor.getString(1).equals("staged")) {
                        staged = true;
                        break;
                    }
                }
            } catch (Exception e) {
                LOG.error(StagedChangesHelper.class, "Failed to determine if database was alreaddy setup for staging.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (staged) return;

            try {
                File file = new File(db.getPath());
                // The staged file sits next to the main file with ".pfs" appended, so "map.gpkg"
                // pairs with "map.gpkg.pfs".
                File stagedDatabaseFile = new File(file.getParentFile(), file.getName() + ".pfs");
                String stagedDatabasePath = stagedDatabaseFile.getAbsolutePath();

                // A new staged file gets SpatiaLite and the GeoPackage base tables before it is
                // attached. The moveToNext call is what runs the SELECT that calls
                // gpkgCreateBaseTables.
                if (!stagedDatabaseFile.exists()) {
                    SQLiteDatabase stagedDB = SQLiteDatabaseFactory.openDatabase(stagedDatabasePath, 0,  false);
                    GeoPackageManager.enableSpatialite(stagedDB);
                    cursor = stagedDB.rawQuery("SELECT gpkgCreateBaseTables()", new String[]{});
                    cursor.moveToNext();
                    cursor.close();
                    stagedDB.close();
                }

                // The path is embedded as a quoted literal, so escapeSql doubles any single quote
                // in it. Errors are logged and not rethrown, so callers cannot tell whether
                // staging was attached.
                db.execSQL("ATTACH DATABASE '" + escapeSql(stagedDatabasePath) + "' AS staged");
            } catch (Exception e) {
                LOG.error(StagedChangesHelper.class, "Failed to setup change staging.", e);
            }
        }
    }

    public static String getTableName(SQLiteDatabase db, String tableName) {
        // Check first if table is staged. If so, use it.
        if (stagingEnabled) {
            // The cache key includes the database path, so the same table name on two databases is
            // checked separately.
            String cacheKey = db.getPath() +  "|"  + tableName;

            if (!STAGED_TABLES_CACHE.contains(cacheKey)) {
                SQLiteCursor cursor = null;
                try {
                    // Matches on upper(name) so a table staged as "Features" satisfies a request
                    // for "features".
                    cursor = db.rawQuery("SELECT name FROM staged.sqlite_master WHERE type='table' AND upper(name)=?",
                            new String[]{tableName.toUpperCase()});
                    if (!cursor.moveToNext()) {
                        // The staged copy is created only when the lookup finds nothing. The
                        // has-table/column cache is then cleared because a new table now exists.
                        RevisionsDAO.createTable(tableName, "main", "staged", true, db);
                        GeoPackageManager.clearHasTableColumnCache();
                    }
                    // The key is added only after the check succeeds. If the query throws, nothing
                    // is cached and the next call checks again.
                    STAGED_TABLES_CACHE.add(cacheKey);
                } catch (Exception e) {
                    LOG.error(StagedChangesHelper.class, "Failed to determine if table was staged.", e);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }

            // Still returns the staged.-qualified name even when the check above failed and was
            // only logged.
            tableName = getQualifiedTableName(tableName, true);
        }
        return tableName;
    }

    public static String getQualifiedTableName(String tableName, boolean appendSchema) {
        // For example, ("features", true) gives "staged.features" and ("features", false) gives
        // "features".
        return appendSchema ? ("staged." + tableName) : tableName;
    }

    public static boolean isStagingEnabled() {
        return stagingEnabled;
    }

    /**
     * Returns the new staged feature id when the feature exists in main but not yet in staged.
     * Returns null when staging is off, when no uuid row matches, or when the feature is already
     * staged, so callers can tell whether a copy was made. SQL errors propagate.
     */
    public static Long copyFeatureToStagedIfRequired(String baseFeatureTableName, String featureId, StylePackage stylePackage, SQLiteDatabase db) throws SQLException {
        if (stagingEnabled) {
            SQLiteCursor cursor = null;
            try {
                String featureUuid = null;
                boolean featureUUIDStaged = false;
                //check if feature is staged or not
                cursor = db.rawQuery("select feature_uuid, 0 as staged from gpkg_feature_uuids where feature_id = ? AND table_name = ? " +
                        "UNION ALL " +
                        "select feature_uuid, 1 as staged from " + getTableName(db, "gpkg_feature_uuids") + " where feature_id = ? AND table_name = ? " +
                        "ORDER BY staged desc"
                        , new String[]{ featureId, baseFeatureTableName, featureId, baseFeatureTableName });
                // UNION ALL tags a main row 0 and a staged row 1, and ORDER BY staged desc puts a
                // staged row first, so a single moveToNext decides. The getTableName call in the
                // concatenated SQL runs before the query and creates the staged uuid table if it
                // is missing.
                if (cursor.moveToNext()) {
                    featureUuid = cursor.getString(0);
                    if (cursor.getInt(1) > 0) {
                        featureUUIDStaged = true;
                    } else {
                        featureUUIDStaged = false;
                    }
                }
                cursor.close();
                // Only a feature known in main and absent from staged is copied; a staged feature
                // already carries its copied rows.
                if (featureUuid != null && !featureUUIDStaged) {
                    // Copy the main feature record.
                    //TODO: not very clean relying on the fact we know our features have an id column as the pk 
                    long newFeatureId = copyTableRows(baseFeatureTableName, db, "where id = '" + escapeSql(featureId) + "'", null);

                    // Copy the feature uuid record. Note: we only do this if feature is not staged as if feature is staged, it's uuid will have been copied anyway
                    String pkColumn = GeoPackageManager.getPrimaryColumn(db, baseFeatureTableName);
                    // The uuid row points at the staged copy's new id, so the same uuid now
                    // resolves to the staged feature.
                    db.execSQL("insert into " + getTableName(db, "gpkg_feature_uuids") + " (table_name, column_name, feature_id, feature_uuid) values (?, ?, ?, ?)",
                            new Object[] { baseFeatureTableName, pkColumn, Long.toString(newFeatureId), featureUuid });

                    // These substitutions make copied child rows reference the new staged feature
                    // id instead of the main one.
                    HashMap<String, String> subValues = new HashMap<>();
                    subValues.put("feature_id", Long.toString(newFeatureId));

                    // Copy geometry record.
                    copyTableRows(baseFeatureTableName + "_geometries", db,
                            "where feature_id = '" + escapeSql(featureId) + "'", subValues);

                    //copy the style_links record.
                    String styleLinksTable = baseFeatureTableName + "_style_links";
                    // Reads at most one style link. When the feature has no link, the rule, style
                    // and link copies below are skipped.
                    cursor = db.rawQuery("SELECT rule_id FROM " + styleLinksTable + " where feature_id = ?", new String[] {featureId});
                    Long ruleId = null;
                    if (cursor.moveToNext()) {
                        ruleId = cursor.getLong(0);
                    }
                    cursor.close();
                    if (ruleId != null) {
                    // The rule is copied first so its new id can be substituted as rule_id into
                    // the copied styles and the new link row.
                    long newRuleId = copyTableRows(stylePackage.name + "_style_rules", db, "where id = '" + ruleId + "'", null);
                    subValues.clear();
                    subValues.put("rule_id", Long.toString(newRuleId));
                    copyTableRows(stylePackage.name + "_styles", db, "where rule_id = '" + ruleId + "'", subValues);
                    // Links the staged feature copy to the staged rule copy, both by their new
                    // ids.
                    db.execSQL("INSERT INTO " + getTableName(db, styleLinksTable) + " (feature_id, rule_id) VALUES (?,?)",
                            new Object[] { Long.toString(newFeatureId), Long.toString(newRuleId) });

                    // Register the copied style under the new rule id.
                    Style style = stylePackage.getAvailableStyle(ruleId);
                    // The style found under the old rule id is given the new rule id and added
                    // again, so the package can resolve the staged rule.
                    style.setId(newRuleId);
                    stylePackage.addAvailableStyle(style);
                    }
                    // Returned even when no style rule was copied.
                    return newFeatureId;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    // Copies the matching rows into the staged table and returns the id of the last inserted row.
    private static long copyTableRows(String tableName, SQLiteDatabase db, String whereClause, HashMap<String, String> substitutionValues) throws SQLException {
        // Ensures the staged table exists.
        getTableName(db, tableName);
        // The primary key column is left out of the copy so each staged row gets a new key, which
        // getLastInsertedRowId then reports.
        String pkColumn = GeoPackageManager.getPrimaryColumn(db, tableName);
        Set<String> ignoreColumns = new HashSet<>();
        ignoreColumns.add(pkColumn);
        RevisionsDAO.ChangeType type = RevisionsDAO.ChangeType.INSERT;

        // substitutionValues can be null, as in the feature and rule copies; otherwise each entry
        // replaces that column's value in the copied rows.
        String insertSql = RevisionsDAO.createCopyDataStatement("staged", tableName, tableName, whereClause, ignoreColumns, substitutionValues, db, new HashMap<>());
        db.execSQL(insertSql);
        // When the where clause matches several rows, only the id of the last inserted one is
        // returned.
        long lastInsertId = RevisionsDAO.getLastInsertedRowId(db);
        return lastInsertId;
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example "it's" becomes "it''s"; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
