/*
 * Database backed by one SQLiteDatabase connection that is opened lazily from the configured name
 * or a given file name. When upgrade scripts exist, opening creates and seeds the version table;
 * it always turns on foreign keys and spatial support, and adds base tables to new gpkg files. The
 * SQL wrappers do nothing when no connection is open, and they log SQL errors instead of throwing
 * them. A password change either rekeys the file in place or, when the file has no password yet,
 * exports it into a new encrypted file that replaces the original.
 */
package net.dorroria.ccps.obj.datamodel;

import java.io.File;
import java.util.Formatter;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteDatabaseFactory;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class EncryptableDatabase extends Database {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Null until getDatabase opens the connection and null again after close; every wrapper checks
     * it.
     */
    protected SQLiteDatabase database;

    /**
     * Failures are only logged, so the connection can remain null afterwards.
     */
    public final void initConnection() {
        try {
            getDatabase(name);
        } catch (SQLException e) {
            LOG.error(EncryptableDatabase.class, e.getMessage(), e);
        }
    }

    public final synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Returns false for a null password, a blank new password or any failure. Equal old and new
     * passwords return true without touching the file.
     */
    public final boolean changePassword(String databaseFileName, String oldPassword, String newPassword) {

        boolean success = true;

        if (oldPassword == null || newPassword == null || newPassword.trim().equals("")) {
            success = false;
        } else if (!oldPassword.equals(newPassword)) {
            try {
                if (database == null)
                    getDatabase(databaseFileName);

                // A blank old password is taken to mean the file is not encrypted yet, so its
                // contents are exported into a separate keyed file instead of being rekeyed.
                if (oldPassword.trim().equals("")) {
                    File dbFile = SQLiteDatabaseFactory.getDatabasePath("encrypted.db");
                    // Creating the path as directories and then deleting its last part makes the
                    // parent directory exist without leaving the target file behind.
                    if (!dbFile.exists()) {
                        dbFile.mkdirs();
                        dbFile.delete();
                    }
                    String attachCmd = "ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS encrypted KEY '" + escapeQuotes(newPassword) + "'";
                    this.database.execSQL(attachCmd);
                    // The export only runs when the cursor is stepped, so moveToNext must be
                    // called before the cursor is closed.
                    SQLiteCursor exportCursor = this.database.rawQuery("SELECT sqlcipher_export('encrypted')", new String[]{});
                    try {
                        exportCursor.moveToNext();
                    } finally {
                        exportCursor.close();
                    }
                    this.database.execSQL("DETACH DATABASE encrypted");

                    // The original file is the one the connection has open. Closing it first
                    // releases the file and makes the next open use the replaced file.
                    File oldFile = new File(this.database.getPath());
                    close();
                    dbFile = SQLiteDatabaseFactory.getDatabasePath("encrypted.db");
                    // If deleting the old file fails, the rename is skipped; either failure
                    // returns false, and the connection stays closed until the next getDatabase
                    // call.
                    if (!oldFile.delete() || !dbFile.renameTo(oldFile.getAbsoluteFile()))
                        success = false;
                } else {
                    this.database.execSQL("PRAGMA key='" + escapeQuotes(oldPassword) + "'");
                    this.database.execSQL("PRAGMA rekey='" + escapeQuotes(newPassword) + "'");
                }
            } catch (Exception e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
                success = false;
            }
        }
        return success;
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value != null ? value.replace("'", "''") : null;
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Opens a connection only when none exists. The type is appended as the extension unless the
     * name already ends with it: for example, data with type gpkg opens data.gpkg. Later calls
     * return the open connection whatever file name they pass.
     */
    private SQLiteDatabase getDatabase(String fileName) throws SQLException {
        if (database == null) {
            // 268435456 = open flag that creates the database file if it is missing
            database = SQLiteDatabaseFactory.openDatabase(!fileName.endsWith("." + type.toString()) ? fileName + "." + type.toString() : fileName, 268435456, false);

            SQLiteCursor c = null;
            boolean versionInserted = false;

            boolean shouldVersion = false;
            if (scripts != null && !scripts.isEmpty())
                shouldVersion = true;

            // The row is seeded with 0 only when the table is empty, so on that first upgrade
            // every script with a version above 0 runs.
            if (shouldVersion) {
                String createVersionTable = "CREATE TABLE IF NOT EXISTS version (version INTEGER)";
                database.execSQL(createVersionTable);

                try {
                    c = database.rawQuery("select version from version", new String[]{});
                    if (!c.moveToNext()) {
                        database.execSQL("INSERT INTO version (version) VALUES (0)");
                        versionInserted = true;
                    }
                } finally {
                    if (c != null)
                        c.close();
                }
            }

            database.execSQL("PRAGMA foreign_keys=ON;");
            database.execSQL("PRAGMA synchronous=OFF;");

            // If spatial support cannot be enabled, the error is logged and the connection stays
            // open without it.
            try {
                GeoPackageManager.enableSpatialite(database);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }

            // Base GeoPackage tables are created only for a gpkg file whose version row was just
            // inserted, which happens on the first versioned open of that file.
            if (shouldVersion && this.type.equals(Type.gpkg) && versionInserted) {
                c = null;
                try {
                    c = database.rawQuery("SELECT gpkgCreateBaseTables()", new String[]{});
                    c.moveToNext();
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }
        return database;
    }

    /**
     * Opens the connection as a side effect and reports true only when getDatabase returned a
     * connection without throwing.
     */
    public final boolean testConnection(String databaseFileName) {
        boolean connected = false;
        try {
            if (getDatabase(databaseFileName) != null)
                connected = true;
        } catch (SQLException e) {
            LOG.error(EncryptableDatabase.class, e.getMessage(), e);
        }
        return connected;
    }

    public final SQLiteCursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteCursor result = null;
        if (database != null) {
            try {
                result = database.rawQuery(sql, selectionArgs);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }
        }
        return result;
    }

    public final void execSQL(String sql) {
        if (database != null) {
            try {
                database.execSQL(sql);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }
        }
    }

    public final void execSQL(String[] sql) {
        if (database != null) {
            try {
                database.execSQL(sql);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }
        }
    }

    public final void execSQL(String sql, Object[] bindArgs) {
        if (database != null) {
            try {
                database.execSQL(sql, bindArgs);
            } catch (SQLException e) {
                LOG.error(EncryptableDatabase.class, e.getMessage(), e);
            }
        }
    }

    public final void delete(String tableName, String whereClause, String[] whereArgs) {
        if (database != null) {
            // A null or blank whereClause deletes every row. The whereArgs are passed as bind
            // arguments for the placeholders in the clause.
            String deleteCommand = "DELETE FROM " + tableName + (whereClause == null || whereClause.trim().equals("") ? "" : " WHERE " + whereClause);

            execSQL(deleteCommand, whereArgs);
        }
    }

    public final void beginTransaction() {
        if (database != null)
            database.beginTransaction();
    }

    public final void setTransactionSuccessful() {
        if (database != null)
            database.setTransactionSuccessful();
    }

    public final void endTransaction() {
        if (database != null)
            database.endTransaction();
    }

    /**
     * Builds the ATTACH command from this connection's file path, escaped as a string literal, and
     * the prefix, quoted as an identifier. With no open connection the path part is left blank.
     */
    public final String getAttachCommand(String dbPrefix, String password) {
        Formatter formatter = new Formatter();
        String command = formatter.format("ATTACH DATABASE '%s' AS %s KEY '%s'", database != null ? escapeQuotes(database.getPath()) : "", quoteIdentifier(dbPrefix), escapeQuotes(password)).toString();
        formatter.close();
        return command;
    }

}
