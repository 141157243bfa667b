/*
 * Works in three stages on one connection. First the change file is attached as schema changes,
 * and its features, change log and revisions are copied inside one transaction. Then the schema is
 * detached, whatever happened. After that, with or without a change file, newRevision is recorded
 * as a child of each revision that has no children. applyFeatures handles each changed feature
 * once: it maps the feature's remote id to a local id through gpkg_feature_uuids, then rewrites or
 * deletes the row and rebuilds its rows in the table's _geometries companion.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;

/**
 * Applies a change file made by RevisionsDAO.generateChangeFile to a GeoPackage: the changed
 * feature rows (matched by feature UUID, the newer change winning), the change log and the
 * revisions, then a merge revision on top of the current leaves.
 */
public class ChangeFileDAO {

    /**
     * A null changeFile skips all copying but still adds the merge revision. newRevision must not
     * be null.
     */
    public static void applyChangeFile(SQLiteDatabase db, File changeFile, UUID newRevision) throws SQLException {
        if (changeFile != null) {
            // ATTACH runs outside the transaction because SQLite refuses it inside one. The
            // attached schema only exists on this connection, so every later call must use the
            // same connection.
            db.execSQL("ATTACH DATABASE ? AS changes", new Object[] {changeFile.getAbsolutePath()});
            try {
                // If any copy step throws, setTransactionSuccessful is skipped before
                // endTransaction, and the exception still reaches the outer finally that detaches.
                db.beginTransaction();
                try {
                    applyFeatures(db);
                    db.execSQL(RevisionsDAO.createCopyDataStatement(null, "gpkg_change_log", "changes.gpkg_change_log", null, Collections.singleton("change_id"), null, db, null));
                    db.execSQL(RevisionsDAO.createCopyDataStatement(null, "gpkg_revisions", "changes.gpkg_revisions", null, null, null, db, null));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.execSQL("DETACH DATABASE changes");
            }
        }
        // A leaf is a revision that no row names as its parent. With two leaves A and B, this
        // inserts (new, A) and (new, B), so the new revision gets both as parents.
        db.execSQL("INSERT OR IGNORE INTO gpkg_revisions (revision_uuid, parent_revision_uuid) SELECT DISTINCT ?, r.revision_uuid FROM gpkg_revisions r WHERE NOT EXISTS (SELECT 0 FROM gpkg_revisions c WHERE c.parent_revision_uuid = r.revision_uuid)", new Object[] {newRevision.toString()});
    }

    private static void applyFeatures(SQLiteDatabase db) throws SQLException {
        // Returns one row per table and feature UUID, with the newest change date, the remote id
        // and column from the LEFT JOIN, and the latest change type (ties go to the higher
        // change_id). Rows are ordered by each feature's first change.
        SQLiteCursor cursor = db.rawQuery("SELECT cl.table_name, cl.feature_uuid, max(cl.change_date), fu.feature_id, fu.column_name, " +
                "(SELECT t.change_type FROM changes.gpkg_change_log t WHERE t.feature_uuid = cl.feature_uuid ORDER BY t.change_date DESC, t.change_id DESC LIMIT 1) " +
                "FROM changes.gpkg_change_log cl LEFT JOIN changes.gpkg_feature_uuids fu ON fu.feature_uuid = cl.feature_uuid AND fu.table_name = cl.table_name " +
                "GROUP BY cl.table_name, cl.feature_uuid ORDER BY min(cl.change_id)", new String[0]);
        try {
            while (cursor.moveToNext()) {
                String tableName = cursor.getString(0);
                String featureUuid = cursor.getString(1);
                String remoteId = cursor.getString(3);
                // A remote id is null when the LEFT JOIN found no UUID mapping; such features are
                // skipped, as are tables missing here.
                if (remoteId == null || !GeoPackageManager.hasTable(db, tableName)) {
                    continue;
                }
                String localDate = queryString(db, "SELECT max(change_date) FROM main.gpkg_change_log WHERE feature_uuid = ?", featureUuid);
                // The comparison is by string order. Only a strictly newer local date keeps the
                // local row, so equal dates let the remote change win.
                if (localDate != null && localDate.compareTo(cursor.getString(2)) > 0) {
                    continue;
                }
                String localId = queryString(db, "SELECT feature_id FROM main.gpkg_feature_uuids WHERE feature_uuid = ? AND table_name = ?", featureUuid, tableName);
                // A feature that was not inserted on the other side predates change tracking, so
                // it has the same id in both copies of the package.
                if (localId == null && queryString(db, "SELECT 1 FROM changes.gpkg_change_log WHERE feature_uuid = ? AND change_type = ?", featureUuid, RevisionsDAO.ChangeType.INSERT.toString()) == null) {
                    localId = remoteId;
                    insertFeatureUuid(db, tableName, cursor.getString(4), localId, featureUuid);
                }
                // The primary key column is quoted because it is spliced into every statement
                // below.
                String pk = quoteIdentifier(GeoPackageManager.getPrimaryColumn(db, tableName));
                String geomTable = tableName + "_geometries";
                boolean hasGeometries = GeoPackageManager.hasTable(db, geomTable);
                // Old geometry rows go first, both for deletes and for updates, which rebuild them
                // further down.
                if (localId != null && hasGeometries) {
                    db.execSQL("DELETE FROM " + quoteIdentifier(geomTable) + " WHERE feature_id = ?", new Object[] {localId});
                }
                // The type is the feature's latest change type. A DELETE removes the local row if
                // one is known, but the UUID mapping stays.
                if ("DELETE".equals(cursor.getString(5))) {
                    if (localId != null) {
                        db.execSQL("DELETE FROM " + quoteIdentifier(tableName) + " WHERE " + pk + " = ?", new Object[] {localId});
                    }
                    continue;
                }
                // Copies the remote row, chosen by its remote id, into the local table.
                db.execSQL(RevisionsDAO.createCopyDataStatement(null, tableName, "changes." + quoteIdentifier(tableName), "WHERE " + pk + " = ?", null, null, db, null), new Object[] {remoteId});
                if (localId == null) {
                    // A feature new to this side gets its local id from the last inserted rowid,
                    // which only works on the connection that did the insert.
                    localId = Long.toString(RevisionsDAO.getLastInsertedRowId(db));
                    insertFeatureUuid(db, tableName, cursor.getString(4), localId, featureUuid);
                }
                String geomColumn = queryString(db, "SELECT column_name FROM gpkg_geometry_columns WHERE table_name = ?", tableName);
                if (hasGeometries && geomColumn != null) {
                    // Uses the geometry table's column of the same name if it has one, else
                    // "geom".
                    String geomTableColumn = GeoPackageManager.hasTableColumn(db, geomTable, geomColumn) ? geomColumn : "geom";
                    // Double.MAX_VALUE is concatenated as text such as 1.7976931348623157E308,
                    // which SQLite reads as a real literal.
                    db.execSQL("INSERT INTO " + quoteIdentifier(geomTable) + " (feature_id, min_scale_denom, max_scale_denom, " + quoteIdentifier(geomTableColumn) + ") SELECT "
                            + pk + ", 0, " + Double.MAX_VALUE + ", " + quoteIdentifier(geomColumn) + " FROM " + quoteIdentifier(tableName) + " WHERE " + pk + " = ?", new Object[] {localId});
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static void insertFeatureUuid(SQLiteDatabase db, String tableName, String columnName, String featureId, String featureUuid) throws SQLException {
        // OR IGNORE keeps any mapping that already exists for the feature.
        db.execSQL("INSERT OR IGNORE INTO gpkg_feature_uuids (table_name, column_name, feature_id, feature_uuid) VALUES (?,?,?,?)", new Object[] {tableName, columnName, featureId, featureUuid});
    }

    /**
     * Returns the first column of the first row, or null when there is no row or that value is
     * NULL.
     */
    private static String queryString(SQLiteDatabase db, String sql, String... args) throws SQLException {
        SQLiteCursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Doubles embedded quotes and wraps the name, so my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
