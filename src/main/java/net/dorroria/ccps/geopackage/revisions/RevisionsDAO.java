/*
 * Keeps a revision-tracked change log inside a GeoPackage SQLite database and exports those
 * changes into a separate GeoPackage file. init creates the change tables and seeds a first
 * revision, and the query helpers read per-feature historic values, change counts and the revision
 * graph. generateChangeFile opens a new database and attaches the source as "existing". It copies
 * the base tables, spatial reference systems, change log and revisions, then for each changed
 * feature recreates its table through createTable and copies the row with a statement from
 * createCopyDataStatement. getTableColumns feeds those statements and memoises column lists per
 * run in a map keyed by table name.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GPExtendedContentsDAO;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.TableColumn;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.DBHelper;

/**
 * All members are static, and the only state shared between calls is the two constants below.
 */
public class RevisionsDAO {
    /**
     * Executed only by init, and only when the source database has no gpkg_revisions table yet.
     */
    private static final DatabaseScript CREATE_CHANGE_TABLES_SCRIPT = new DatabaseScript("scripts/create_change_tables.sql");
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Repeated calls are harmless because the script runs only when gpkg_revisions is missing. The
     * seeded row supplies only revision_uuid, and while it has no children getLatestRevision
     * returns it.
     */
    public static void init(SQLiteDatabase gpDatabase) throws SQLException {
        if (!GeoPackageManager.hasTable(gpDatabase, "gpkg_revisions")) {
            // Create the change log tables
            CREATE_CHANGE_TABLES_SCRIPT.executeScript(gpDatabase);
            // Create the first revision
            gpDatabase.execSQL("INSERT INTO gpkg_revisions(revision_uuid) VALUES (?)", new String[] {UUID.randomUUID().toString()});
        }
    }

    /**
     * Gets any changes made to a specific feature.
     * @param gpDatabase GeoPackage database to check for feature changes.
     * @param tableName Vector table (ie features) to check for changes.
     * @param featureId The ID of the feature to get changes for.
     * @return	The attribute changes for the given feature.  The returned value is a mapping from attribute name to
     * 			the original value of that attribute before any changes.
     */
    public static HashMap<String, String> getFeatureChanges(SQLiteDatabase gpDatabase, String tableName, String featureId) throws SQLException {
        HashMap<String, String> featureChanges = new HashMap<>();
        SQLiteCursor cursor = null;
        try {
            // The subquery turns the caller's feature_id into its feature_uuid, so tableName is
            // bound twice. GROUP BY gives one row per attribute_id. Because of the LEFT JOIN, a
            // change with no historic values yields a null attribute_id.
            cursor = gpDatabase.rawQuery("SELECT attribute_id, historic_value FROM gpkg_change_log cl LEFT JOIN gpkg_change_historic_values chv ON cl.change_id = chv.change_id WHERE cl.table_name = ? AND cl.feature_uuid = (SELECT feature_uuid FROM gpkg_feature_uuids WHERE feature_id = ? AND table_name = ?) GROUP BY attribute_id HAVING min(change_date)", new String[] { tableName, featureId, tableName });
            while (cursor.moveToNext()) {
                String attributeId = cursor.getString(0);
                String historicValue = cursor.getString(1);
                // GROUP BY makes attribute ids unique, so no entry is overwritten; HashMap accepts
                // the null key from the LEFT JOIN case.
                featureChanges.put(attributeId, historicValue);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return featureChanges;
    }

    /**
     * last_insert_rowid() is per connection, so this must run on the same connection that just
     * inserted, before any other insert.
     */
    public static long getLastInsertedRowId(SQLiteDatabase gpDatabase) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("SELECT last_insert_rowid()", new String[] {});
            if (!cursor.moveToNext()) {
                // Falls back to 0, which is also what SQLite reports when this connection has not
                // inserted anything.
                return 0;
            }
            return cursor.getLong(0);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public enum ChangeType {
        INSERT,
        UPDATE,
        DELETE;
    }

    /**
     * Checks if the current GeoPackage has any entries in its change log.
     * @param gpDatabase GeoPackage database to check for changes.
     */
    public static boolean hasChanges(SQLiteDatabase gpDatabase) throws SQLException {
        boolean changed = false;
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("SELECT count(*) FROM gpkg_change_log", new String[] {});
            // count(*) always yields one row, so this early return only satisfies the cursor
            // protocol.
            if (!cursor.moveToNext()) {
                return changed;
            }
            // Check if the count is greater than 0
            if (cursor.getInt(0) > 0) {
                changed = true;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return changed;
    }

    /**
     * With no revision filter, every change-log row is exported.
     */
    public static String generateChangeFile(String existingDatabasePath) throws IOException {
        return generateChangeFile(existingDatabasePath, null);
    }

    /**
     * Generates a change file containing all change log entries and all objects referenced in those change log entries.
     * @param existingDatabasePath Path to the GeoPackage database to check for changes.
     */
    public static String generateChangeFile(String existingDatabasePath, UUID[] revisions) throws IOException {
        // Change files accumulate in this subdirectory, which is created on first use.
        File storageDir = new File(FileManager.getFileDirectory(), "GeopackageChangeFiles");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // The random name means each call writes a new file rather than reusing an earlier export.
        File file = new File(storageDir, UUID.randomUUID() + ".gpkg");

        // Shared by every column lookup in this run; an entry is never refreshed, so a table must
        // exist in the change file before its columns are first looked up.
        HashMap<String, LinkedList<TableColumn>> tableColumnsCache = new HashMap<>();
        SQLiteCursor cursor = null;
        SQLiteDatabase changeFileDB = null;
        // Set to true on the first change-log row read and reset on failure; it decides below
        // whether the file is kept or deleted.
        boolean hadChanges = false;
        try {
            // Creates a new database, or opens it if it already exists
            changeFileDB = SQLiteDatabaseFactory.openOrCreateDatabase(file.getAbsolutePath());
            // gpkgCreateBaseTables and gpkgAddGeometryColumn are SpatiaLite SQL functions, so
            // SpatiaLite must be enabled before they are called.
            GeoPackageManager.enableSpatialite(changeFileDB);

            // attach the original database as 'existing'
            changeFileDB.execSQL("ATTACH DATABASE ? as existing", new Object[] {existingDatabasePath});

            // generate an empty GeoPackage
            cursor = changeFileDB.rawQuery("SELECT gpkgCreateBaseTables()", new String[]{});
            // The function only runs when the SELECT is stepped, so this moveToNext is what
            // actually builds the tables.
            cursor.moveToNext();
            cursor.close();
            // Nulling the reference keeps the finally block from closing this cursor a second
            // time.
            cursor = null;

            // recreate triggers that can't run until metadata stuff present
            dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_row_id_value_insert");
            // Each trigger's base-table version is replaced by the source database's definition;
            // if the source lacks it, the trigger stays dropped.
            dropAndCopyTrigger(changeFileDB, "gpkg_metadata_reference_row_id_value_update");

            // copy over the spatial reference systems table
            changeFileDB.execSQL("delete from gpkg_spatial_ref_sys");
            // The delete removes the default rows inserted by gpkgCreateBaseTables so the copied
            // srs_id values cannot collide; select * relies on both tables having the same column
            // order.
            changeFileDB.execSQL("insert into gpkg_spatial_ref_sys select * from existing.gpkg_spatial_ref_sys");

            // An empty clause exports all revisions. Otherwise the IN clause on revision_uuid is
            // reused for the change log, the revisions and the feature scan below, so each of
            // those queries must see a revision_uuid column.
            String clWhereClause = "";
            if (revisions != null && revisions.length > 0) {
                clWhereClause = "WHERE " + DBHelper.generateInClause(revisions, "revision_uuid");
            }

            // copy over change log
            ChangeType tmptype;
            String sql;
            // The source's CREATE TABLE text is run verbatim, so the change file gets the same
            // schema; gpkgCreateBaseTables does not create this table.
            cursor = changeFileDB.rawQuery("SELECT sql FROM existing.sqlite_master WHERE type='table' AND name = 'gpkg_change_log'", null);
            if (cursor.moveToNext()) {
                sql = cursor.getString(0);
                changeFileDB.execSQL(sql);
                tmptype = ChangeType.INSERT;
                // The column list is read from the change-file table just created, so this must
                // follow the execSQL above.
                changeFileDB.execSQL(createCopyDataStatement("gpkg_change_log", "existing.gpkg_change_log", clWhereClause, changeFileDB, tableColumnsCache));
            }
            // When the source has no such table, nothing is created or copied and export
            // continues.
            cursor.close();
            cursor = null;

            // copy over revisions table
            cursor = changeFileDB.rawQuery("SELECT sql FROM existing.sqlite_master WHERE type='table' AND name = 'gpkg_revisions'", null);
            if (cursor.moveToNext()) {
                sql = cursor.getString(0);
                changeFileDB.execSQL(sql);
                tmptype = ChangeType.INSERT;
                changeFileDB.execSQL(createCopyDataStatement("gpkg_revisions", "existing.gpkg_revisions", clWhereClause, changeFileDB, tableColumnsCache));
            }
            cursor.close();
            cursor = null;

            // copy over the structure of the feature_uuids table
            cursor = changeFileDB.rawQuery("SELECT sql FROM existing.sqlite_master WHERE type='table' AND name = 'gpkg_feature_uuids'", null);
            if (cursor.moveToNext()) {
                sql = cursor.getString(0);
                changeFileDB.execSQL(sql);
            }
            cursor.close();
            cursor = null;

            // copy created and modified tables
            HashSet<String> createdTables = new HashSet<>();
            // GROUP BY yields one row per changed (table, feature uuid) pair. The LEFT JOIN keeps
            // change entries whose uuid has no mapping, with null feature_id and column_name.
            // Ordering by table keeps each table's features together.
            cursor = changeFileDB.rawQuery("SELECT gcl.table_name, gcl.feature_uuid, gfu.feature_id, gfu.column_name " +
                    "FROM existing.gpkg_change_log gcl " +
                    "LEFT JOIN existing.gpkg_feature_uuids gfu ON gcl.feature_uuid = gfu.feature_uuid " +
                     clWhereClause +
                    " GROUP BY gcl.table_name, gcl.feature_uuid " +
                    "ORDER BY gcl.table_name", null);
            while (cursor.moveToNext()) {
                // Any row read here counts as a change, even if its feature row cannot be copied
                // later.
                hadChanges = true;
                String tableName = cursor.getString(0);
                String featureUuid = cursor.getString(1);
                String featureId = cursor.getString(2);
                String columnName = cursor.getString(3);
                // Unmapped uuids get no mapping row; OR IGNORE leaves an existing row in place
                // when a constraint clashes.
                if (featureId != null) {
                    // record the feature id / uuid mapping for this change
                    changeFileDB.execSQL("INSERT OR IGNORE INTO gpkg_feature_uuids (feature_id, table_name, column_name, feature_uuid) VALUES (?,?,?,?)", new Object[] {featureId, tableName, columnName, featureUuid});
                }

                // Each table's schema and its gpkg_contents row are copied once. With target
                // "main", createTable stays on this connection and does not touch transactions;
                // false skips spatial indexes.
                if (!createdTables.contains(tableName)) {
                    // Create the table in the change file
                    createTable(tableName, "existing", "main", false, changeFileDB);
                    tmptype = ChangeType.INSERT;
                    // The table must exist in the change file before this point, because the
                    // row-copy statement reads its columns from there.
                    changeFileDB.execSQL(createCopyDataStatement("gpkg_contents", "existing.gpkg_contents", "WHERE table_name = " + quoteLiteral(tableName), changeFileDB, tableColumnsCache));

                    createdTables.add(tableName);
                }
                // Copy the data into the matching table
                TableColumn primaryKeyColumn = null;
                TableColumn idColumn = null;
                TableColumn uuidColumn = null;
                // The loop stops at the first primary-key column, so "id" and "uuid" matches only
                // count if they come before it. For columns (uuid, name, fid pk), fid is chosen.
                // For columns (uuid, id) with no key, id wins over uuid.
                LinkedList<TableColumn> tableColumns = getTableColumns(tableName, changeFileDB, tableColumnsCache);
                for (TableColumn tableColumn : tableColumns) {
                    if (tableColumn.isPrimaryKey) {
                        primaryKeyColumn = tableColumn;
                        break;
                    } else if ("id".equalsIgnoreCase(tableColumn.columnName)) {
                        idColumn = tableColumn;
                    } else if ("uuid".equalsIgnoreCase(tableColumn.columnName)) {
                        uuidColumn = tableColumn;
                    }
                }
                // fall back to an "id" column, then a "uuid" column
                if (primaryKeyColumn == null) {
                    if (idColumn != null) {
                        primaryKeyColumn = idColumn;
                    } else {
                        primaryKeyColumn = uuidColumn;
                    }
                }
                // The table and its contents row are already copied; only this feature's row is
                // skipped, and hadChanges stays true.
                if (primaryKeyColumn == null) {
                    LOG.warn(RevisionsDAO.class, "Couldn't find the primary column for table " + tableName);
                } else {
                    String whereClause;
                    // A key column flagged as a feature-UUID column is matched on the feature id;
                    // otherwise it is matched on the feature uuid itself.
                    if (primaryKeyColumn.hasFeatureUUID) {
                        whereClause = "WHERE " + primaryKeyColumn.columnName + " = " + quoteLiteral(featureId);
                    } else {
                        whereClause = "WHERE " + primaryKeyColumn.columnName + " = " + quoteLiteral(featureUuid);
                    }
                    tmptype = ChangeType.INSERT;
                    // Because the source name is qualified with "existing", feature-UUID columns
                    // are resolved through existing.gpkg_feature_uuids, and each value is mapped
                    // back to a local id through the change file's mapping rows inserted above.
                    changeFileDB.execSQL(createCopyDataStatement(null, tableName, "existing." + quoteIdentifier(tableName), whereClause, null, null, changeFileDB, tableColumnsCache));
                }

            }

            // copy metadata
            for(String table : createdTables) {
                // $COLS$ is filled twice, once with metadata columns and once with reference
                // columns. Only references whose row_id_value matches a rowid now in the
                // change-file copy are taken; the unqualified table name resolves to main before
                // attached schemas. Metadata rows are inserted first, and OR IGNORE lets several
                // tables share one.
                String s = "select $COLS$ from existing.gpkg_metadata m join existing.gpkg_metadata_reference ref on (ref.md_file_id = m.id) where upper(ref.table_name) = upper("+quoteLiteral(table)+") and ref.row_id_value in (select rowid from "+quoteIdentifier(table)+")";
                changeFileDB.execSQL("insert or ignore into gpkg_metadata "+s.replace("$COLS$","m.*"));
                changeFileDB.execSQL("insert into gpkg_metadata_reference "+s.replace("$COLS$","ref.*"));
            }

        } catch (Exception e) {
            // Any failure, SQL or otherwise, is logged and turned into "no changes", so the
            // partial file is deleted and null is returned.
            LOG.error(ChangeFileDAO.class, "Failed to generate change file: ", e);
            hadChanges = false;
        } finally {
            // The database is closed here, before the file may be deleted below.
            if (cursor != null) {
                cursor.close();
            }
            if (changeFileDB != null) {
                changeFileDB.close();
            }
        }
        String result;
        // The file is removed whenever no change row was read or generation failed.
        if (!hadChanges) {
            file.delete();
            result = null;
        } else {
            // Callers receive a file: URI string, not a plain filesystem path.
            result = file.toURI().toString();
        }
        return result;
    }

    /**
     * Reads the geometry column definitions from sourceSchema, strips those columns from the
     * CREATE TABLE text, and runs that text in targetSchema. It then re-adds each column with
     * gpkgAddGeometryColumn so SpatiaLite registers it. For a target other than "main", db must be
     * inside a transaction, because the method commits it and starts a new one afterwards.
     */
    public static void createTable(String tableName, String sourceSchema, String targetSchema, boolean createSpatialIndexes, SQLiteDatabase db) throws SQLException {
        SQLiteCursor innerCursor;
        // get all geometry columns defined for this table from the original GeoPackage
        innerCursor = db.rawQuery("SELECT column_name, geometry_type_name, srs_id, z, m FROM " + sourceSchema + ".gpkg_geometry_columns WHERE table_name = ?", new String[]{tableName});
        List<String[]> geomColumnsList = new LinkedList<>();
        while(innerCursor.moveToNext()) {
            String[] geomColumn = new String[]{innerCursor.getString(0), innerCursor.getString(1), innerCursor.getString(2), innerCursor.getString(3), innerCursor.getString(4)};
            geomColumnsList.add(geomColumn);
        }
        innerCursor.close();

        // get the actual table
        String tableSql = null;
        innerCursor = db.rawQuery("SELECT sql FROM " + sourceSchema + ".sqlite_master WHERE type='table' AND name = ?", new String[]{tableName});
        if (innerCursor.moveToNext()) {
            tableSql = innerCursor.getString(0);
            for (String[] geomColumn : geomColumnsList) {
                // remove any geometry column definitions in the table def that conflict with what will be added by gpkgaddgeometrycolumn
                String colDefRegEx = "\\s*\"?" + geomColumn[0] + "\"?\\s+(" + geomColumn[1] + "|BLOB)\\s*";  // also matches columns declared as BLOB
                tableSql = tableSql.replaceFirst("," + colDefRegEx, "").replaceFirst(colDefRegEx + ",", "");
            }
        }
        innerCursor.close();

        // If the source has no such table, the method returns without creating anything.
        if (tableSql != null) {
            SQLiteDatabase transactionedDB = null;
            try {
                if (!"main".equals(targetSchema)) {
                    String targetGpkgPath = null;
                    innerCursor = db.rawQuery("pragma database_list", null);
                    while(innerCursor.moveToNext()) {
                        if (innerCursor.getString(1).equals(targetSchema)) {
                            targetGpkgPath = innerCursor.getString(2);
                            break;
                        }
                    }
                    innerCursor.close();

                    // terminate the transaction
                    db.isTransationOpen();
                    transactionedDB = db;
                    // The caller's transaction is marked successful and ended, which commits it,
                    // before a second connection writes to the target file. transactionedDB keeps
                    // the original connection so a new transaction can be started on it
                    // afterwards.
                    db.setTransactionSuccessful();
                    transactionedDB.endTransaction();
                    // From here db is the new connection, so the statements below run in the
                    // target file's main schema, and the finally block closes this connection, not
                    // the caller's.
                    db = SQLiteDatabaseFactory.openDatabase(targetGpkgPath, 0, false);
                    GeoPackageManager.enableSpatialite(db);
                }
                db.execSQL(tableSql);
                // Start the autoincrement sequence at a high offset when staging is enabled
                if (StagedChangesHelper.isStagingEnabled() && tableSql.toUpperCase().contains("AUTOINCREMENT")) {
                    db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?,?)", new String[] {tableName, Long.toString(4611686018427387903L)});
                }
                for (String[] geomColumn : geomColumnsList) {
                    // add the geometry columns
                    innerCursor = db.rawQuery("SELECT gpkgAddGeometryColumn(?, ?, ?, " + geomColumn[3] + ", " + geomColumn[4] + ", " + geomColumn[2] + ")", new String[]{tableName, geomColumn[0], geomColumn[1]});
                    innerCursor.moveToNext();
                    innerCursor.close();
                    // generateChangeFile passes false, so change files get no spatial indexes.
                    if (createSpatialIndexes) {
                        GPExtendedContentsDAO.createSpatialIndex(db, tableName, geomColumn[0]);
                    }
                }
            } finally {
                // Only the separate-connection path needs cleanup: that connection is closed, and
                // a transaction is started again on the caller's connection, as it was on entry.
                if (!"main".equals(targetSchema)) {
                    if (db != null) {
                        db.close();
                    }
                    if (transactionedDB != null) {
                        transactionedDB.beginTransaction();
                    }

                }
            }
        }
    }

    /**
     * Requires an attached schema named "existing". The trigger name is matched
     * case-insensitively, and a trigger missing from the source stays dropped.
     */
    private static void dropAndCopyTrigger(SQLiteDatabase changeFileDB, String triggerName) throws SQLException {
        changeFileDB.execSQL("drop trigger if exists " + triggerName);
        SQLiteCursor cursor = null;
        try {
            cursor = changeFileDB.rawQuery("select sql from existing.sqlite_master where type = 'trigger' and upper(name) = upper(?)",
                    new String[]{triggerName});
            if (cursor.moveToNext()) {
                String sql = cursor.getString(0);
                changeFileDB.execSQL(sql);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Doubles embedded single quotes, so it's becomes 'it''s'; String.valueOf turns null into the
     * text 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Doubles embedded double quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Target in main, with no ignored columns and no substitutions; tableName is the destination
     * and srcTableName the source.
     */
    private static String createCopyDataStatement(String tableName, String srcTableName, String whereClause, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache) throws SQLException {
        return createCopyDataStatement(null, tableName, srcTableName, whereClause, null, null, db, tableColumnsCache);
    }

    /**
     * Generates an INSERT OR REPLACE statement copying rows from {@code srcTableName} into {@code tableName}.
     * @param toSchema				Schema of the table to copy data to; defaults to "main".
     * @param tableName				Name of the actual table to copy data to (including primary keys).
     * @param srcTableName			Name of the table to copy data from (substitutes feature ids where necessary).
     * @param whereClause			Optional WHERE clause appended to the SELECT.
     * @param ignoreColumns			Lower case names of columns to leave out of the copy.
     * @param substitutionValues	Map where columns in {@code srcTableName} should be replaced with the value specified in the map.  Key is column the name and value is the value to substitute in.
     * @param db						The (open) database containing {@code tableName}.
     * @return Statement to copy the data.
     */
    public static String createCopyDataStatement(String toSchema, String tableName, String srcTableName, String whereClause, Set<String> ignoreColumns, HashMap<String, String> substitutionValues, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache) throws SQLException {
        StringBuilder colNames, srcColNames;
        if(toSchema == null) {
            toSchema = "main";
        }

        // Look up the columns of the target table
        LinkedList<TableColumn> tableColumns = getTableColumns(tableName, db, tableColumnsCache);

        // filter out any ignored columns
        if(ignoreColumns != null) {
            // Names are lower-cased before the lookup, so ignoreColumns must hold lower-case
            // names; a new list is built so the cached one is never altered.
            LinkedList<TableColumn> newTableColumns = new LinkedList<>();
            for(TableColumn tableColumn : tableColumns) {
                if(!ignoreColumns.contains(tableColumn.columnName.toLowerCase())) {
                    newTableColumns.add(tableColumn);
                }
            }
            tableColumns = newTableColumns;
        }

        // Determine the PK in case there's an aliased feature id in the source database
        String pkColSrc = null;
        // Only the first primary-key column is used; it names the source row's id in the
        // feature-UUID subselect below.
        for(TableColumn tableColumn : tableColumns) {
            if(tableColumn.isPrimaryKey) {
                pkColSrc = tableColumn.columnName;
                break;
            }
        }

        // The schema prefix of srcTableName is the alias, so "existing.gpkg_contents" gives
        // "existing". An unqualified source falls back to "changes", a schema that must then be
        // attached under that name whenever a feature-UUID column is copied.
        String srcAlias="changes";
        if (srcTableName != null && srcTableName.contains(".")) {
            srcAlias = srcTableName.split("\\.")[0];
        }

        // build up the from and to column lists
        colNames = new StringBuilder();
        srcColNames = new StringBuilder();
        for (TableColumn tableColumn : tableColumns) {
            if (colNames.length() > 0) {
                colNames.append(", ");
            }
            colNames.append(tableColumn.columnName);

            if (srcColNames.length() > 0) {
                srcColNames.append(", ");
            }
            // Translates ids between databases. For example, source row fid 7 maps to uuid U in
            // srcAlias.gpkg_feature_uuids, the unqualified gpkg_feature_uuids maps U to local id
            // 12, and 12 is inserted. With no matching mapping, the subselect yields NULL.
            if(tableColumn.hasFeatureUUID) {
                srcColNames.append("(SELECT feature_id FROM gpkg_feature_uuids WHERE feature_uuid = " +
                        "(SELECT feature_uuid FROM "+srcAlias+".gpkg_feature_uuids WHERE table_name=" + quoteLiteral(tableName) + " AND column_name=" + quoteLiteral(tableColumn.columnName) + " AND feature_id=" + pkColSrc + "))");
            } else if (substitutionValues != null && substitutionValues.containsKey(tableColumn.columnName.toLowerCase())) {
                srcColNames.append(quoteLiteral(substitutionValues.get(tableColumn.columnName.toLowerCase())));
            } else {
                srcColNames.append(tableColumn.columnName);
            }
        }

        // The schema is used unquoted and the table quoted, giving for example main."roads".
        tableName = toSchema+"."+quoteIdentifier(tableName);
        // OR REPLACE means a copied row whose key clashes with an existing row replaces it.
        // whereClause is appended verbatim, so it must start with WHERE.
        return "INSERT OR REPLACE INTO " + tableName + "(" + colNames.toString() + ") SELECT " + srcColNames.toString()  + " FROM " + srcTableName + (whereClause != null ? " " + whereClause : "");
    }

    /**
     * A cache hit returns the cached list object itself, so callers must not modify it.
     */
    public static LinkedList<TableColumn> getTableColumns(String tableName, SQLiteDatabase db, HashMap<String, LinkedList<TableColumn>> tableColumnsCache) throws SQLException {
        if (tableColumnsCache != null && tableColumnsCache.containsKey(tableName)) {
            return tableColumnsCache.get(tableName);
        }
        SQLiteCursor cursor = null;
        try {
            // First find all the UUID columns for this table
            cursor = db.rawQuery("SELECT DISTINCT column_name FROM gpkg_feature_uuids WHERE table_name = ?", new String[]{tableName});
            HashSet<String> featureUuidColumns = new HashSet<>();
            while (cursor.moveToNext()) {
                featureUuidColumns.add(cursor.getString(0));
            }
            cursor.close();

            // try all attached dbs
            Set<String> attachedDbs = new HashSet<>();
            // Collects the attached schema names, leaving out main and temp, which are searched
            // separately or not at all.
            cursor = db.rawQuery("pragma database_list", new String[0]);
            while(cursor.moveToNext()) {
                String dbName = cursor.getString(cursor.getColumnIndex("name"));
                if(!"main".equals(dbName) && !"temp".equals(dbName)) {
                    attachedDbs.add(dbName);
                }
            }
            cursor.close();
            // Each schema is tried separately; a failure in one, such as a missing
            // gpkg_feature_uuids, is logged and the others are still searched.
            for(String attachedDb : attachedDbs) {
                try {
                    cursor = db.rawQuery("select * from "+attachedDb+".sqlite_master where type='table' and upper(name) = ?",
                            new String[]{tableName.toUpperCase(Locale.getDefault())});
                    boolean hasTable = cursor.moveToNext();
                    cursor.close();
                    if(hasTable) {
                        cursor = db.rawQuery("SELECT DISTINCT column_name FROM "+attachedDb+".gpkg_feature_uuids WHERE table_name = ?", new String[]{tableName});
                        while (cursor.moveToNext()) {
                            featureUuidColumns.add(cursor.getString(0));
                        }
                        cursor.close();
                    }
                } catch (Throwable e) {
                    LOG.error(RevisionsDAO.class, "Unable to determine feature UUID columns.", e);
                }

            }

            // Find out the data types of each column, and determine which is the primary column
            cursor = db.rawQuery("pragma table_info(" + quoteLiteral(tableName) + ")", null);
            LinkedList<TableColumn> tableColumns = new LinkedList<>();
            while(cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String dataType = cursor.getString(cursor.getColumnIndex("type"));
                // table_info numbers composite-key members 1, 2, …, so only the first column of a
                // composite key is flagged as primary.
                boolean isPrimaryKey = cursor.getInt(cursor.getColumnIndex("pk")) == 1;
                // A column is flagged when its exact-case name appears in any schema's mapping
                // table.
                tableColumns.add(new TableColumn(name, dataType, isPrimaryKey, featureUuidColumns.contains(name)));
            }
            // Cache the result
            if (tableColumnsCache != null) {
                // Only a successful lookup is cached; an exception propagates and leaves the cache
                // unchanged.
                tableColumnsCache.put(tableName, tableColumns);
            }
            return tableColumns;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every row becomes a Revision. A null or blank parent becomes null, and a malformed uuid
     * string makes UUID.fromString throw IllegalArgumentException.
     */
    public static Set<Revision> getRevisions(SQLiteDatabase gpDatabase) throws SQLException {
        Set<Revision> revisions = new HashSet<>();
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("SELECT revision_uuid, parent_revision_uuid FROM gpkg_revisions", new String[] {});
            while (cursor.moveToNext()) {
                String revisionIdStr = cursor.getString(0);
                String parentRevisionIdStr = cursor.getString(1);
                UUID revisionUUID = UUID.fromString(revisionIdStr);
                UUID parentRevisionUUID = null;
                if (parentRevisionIdStr != null && !parentRevisionIdStr.trim().equals("")) {
                    parentRevisionUUID = UUID.fromString(parentRevisionIdStr);
                }
                revisions.add(new Revision(revisionUUID, parentRevisionUUID));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return revisions;
    }

    /**
     * Returns null when the file is null or missing, or when opening or querying fails; that error
     * is logged, and try-with-resources closes the connection either way.
     */
    @ScriptCallable
    public static Revision getLatestRevision(File gpDatabase) throws SQLException {
        if (gpDatabase != null && gpDatabase.exists()) {
            try (SQLiteDatabase database = GeoPackageManager.getInstance().getSQLiteDatabase(gpDatabase)) {
                return getLatestRevision(database);
            } catch (SQLException e) {
                LOG.error(RevisionsDAO.class, "Failed to get revision for: " + gpDatabase.getAbsolutePath(), e);
            }
        }
        return null;
    }

    /**
     * Picks a revision that no row names as its parent. With several such leaves there is no ORDER
     * BY, so whichever row SQLite returns first is used; an empty table gives null.
     */
    private static Revision getLatestRevision(SQLiteDatabase gpDatabase) throws SQLException {
        Revision revision = null;
        SQLiteCursor cursor = null;
        try {
            // find revisions with no children
            cursor = gpDatabase.rawQuery("SELECT r.revision_uuid, r.parent_revision_uuid FROM gpkg_revisions r WHERE NOT EXISTS (SELECT 0 FROM gpkg_revisions p WHERE p.parent_revision_uuid = r.revision_uuid)", new String[] {});
            if (!cursor.moveToNext()) {
                return revision;
            }
            String revisionIdStr = cursor.getString(0);
            String parentRevisionIdStr = cursor.getString(1);
            UUID revisionUUID = UUID.fromString(revisionIdStr);
            UUID parentRevisionUUID = null;
            if (parentRevisionIdStr != null && !parentRevisionIdStr.trim().equals("")) {
                parentRevisionUUID = UUID.fromString(parentRevisionIdStr);
            }
            revision = new Revision(revisionUUID, parentRevisionUUID);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return revision;
    }


}
