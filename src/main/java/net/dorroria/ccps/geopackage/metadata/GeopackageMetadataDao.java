/*
 * Reads and writes GeoPackage metadata rows that gpkg_metadata_reference ties either to a whole
 * table or to one feature row, selected by the standard URI each public method fixes.
 * Feature-level lookups open their own connection from GeoPackageManager on each call, while
 * table-level lookups run on a connection the caller already holds and leave it open. Auxiliary
 * data is parsed from JSON on read and serialised on write. Writing first looks for an existing
 * entry, then either inserts a metadata row plus its reference or updates the existing row.
 * Failures are logged and become null results or silent no-ops.
 */
package net.dorroria.ccps.geopackage.metadata;

import lombok.SneakyThrows;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONObject;

public class GeopackageMetadataDao {
    private static final Logger LOG = LoggerFactory.IMPL;

    @SneakyThrows
    public static JSONObject loadAuxiliaryData(GeoPackageFeatureLayer layer, String pkValue) {
        final String auxdata = loadGpkgFeatureMetadata(layer, pkValue, "http://www.dorroria.net/gpkg/auxiliary_metadata");

        if (auxdata == null || auxdata.trim().equals("")) {
            return null;
        }

        return new JSONObject(auxdata);
    }

    /**
     * The reference's row_id_value is matched to the feature table's rowid, so pkValue selects the
     * feature by its primary-key column, not by rowid. Only the first row is read; if several
     * entries share this standard for one feature, which one is returned depends on the query's
     * row order.
     */
    private static String loadGpkgFeatureMetadata(GeoPackageFeatureLayer layer, String pkValue, String standard) {
        final GeoPackage geoPackage = layer.getGeoPackage();

        // Table and key column names are identifiers, so they are spliced into the SQL text; the
        // table name, key value and standard URI are bound as parameters.
        final String select = "select m.metadata from gpkg_metadata m join gpkg_metadata_reference r on (m.id = r.md_file_id) join " +
                layer.getTableName() +
                " t on (t.rowid = r.row_id_value) where r.table_name = ? and t." +
                layer.getPkColumn() + " = ?" +
                " and m.md_standard_uri = ?";

        // try-with-resources closes the cursor before the connection, even when the query throws.
        try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
             SQLiteCursor cursor = gpDatabase.rawQuery(select, new String[]{ layer.getTableName(), pkValue, standard })) {
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            // Any failure, including opening the file, is logged and falls through to null, so
            // callers cannot tell an error from a missing entry.
            LOG.error(GeopackageMetadataDao.class, ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * The four table-level loaders differ only in the standard URI they pass.
     */
    public static String loadGpkgTableMeaning(SQLiteDatabase gpDatabase, String tableName) {
        return loadGpkgTableMetadata(gpDatabase, tableName, "http://www.dorroria.net/gpkg/meaning");
    }

    public static String loadGpkgAttachmentTemplate(SQLiteDatabase gpDatabase, String tableName) {
        return loadGpkgTableMetadata(gpDatabase, tableName, "http://www.dorroria.net/gpkg/attachment_template");
    }

    public static String loadGpkgAttachmentType(SQLiteDatabase gpDatabase, String tableName) {
        return loadGpkgTableMetadata(gpDatabase, tableName, "http://www.dorroria.net/gpkg/attachment_types");
    }

    public static String loadGpkgExtraGeomTypes(SQLiteDatabase gpDatabase, String tableName) {
        return loadGpkgTableMetadata(gpDatabase, tableName, "http://www.dorroria.net/gpkg/supported_geom_types");
    }

    /**
     * Compares table names case-insensitively through upper() on both sides, unlike the feature
     * lookup, and returns null without querying when the file has no gpkg_metadata table.
     */
    private static String loadGpkgTableMetadata(SQLiteDatabase gpDatabase, String tableName, String standard) {
        SQLiteCursor cursor = null;
        try {
            if (!GeoPackageManager.hasTable(gpDatabase, "gpkg_metadata")) {
                return null;
            }

            final String select = "select m.metadata from gpkg_metadata m join gpkg_metadata_reference r on (m.id = r.md_file_id) where upper(r.table_name) = upper(?) and m.md_standard_uri = ?";

            cursor = gpDatabase.rawQuery(select, new String[]{ tableName, standard });
            if (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (SQLException e) {
            LOG.error(GeopackageMetadataDao.class, e.getMessage(), e);
        } finally {
            // Only the cursor is closed; the connection belongs to the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static void writeAuxiliaryData(GeoPackageFeatureLayer layer, String pkValue, JSONObject auxdata) {
        // A null auxdata throws NullPointerException here, before any connection is opened.
        final String json = auxdata.toString();

        // This existence check runs before the write connection below is opened; a second check on
        // that connection lets a failed lookup abort the write instead of inserting a duplicate.
        final String existingMetadata = loadGpkgFeatureMetadata(layer, pkValue, "http://www.dorroria.net/gpkg/auxiliary_metadata");

        GeoPackage geoPackage = layer.getGeoPackage();

        try (SQLiteDatabase sqLiteDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
            SQLiteCursor cursor = null;
            try {
                cursor = sqLiteDatabase.rawQuery("select 1 from gpkg_metadata m join gpkg_metadata_reference r on (m.id = r.md_file_id) join " +
                        layer.getTableName() + " t on (t.rowid = r.row_id_value) where r.table_name = ? and t." +
                        layer.getPkColumn() + " = ? and m.md_standard_uri = ?",
                        new String[]{ layer.getTableName(), pkValue, "http://www.dorroria.net/gpkg/auxiliary_metadata" });
                // True when at least one auxiliary entry is referenced from this feature row, as
                // seen on this connection.
                final boolean exists = cursor.moveToNext();
                cursor.close();
                // Nulling the variable keeps the finally block from closing this cursor again once
                // the variable is reused for the rowid query.
                cursor = null;

                // Inserts only when neither lookup found an entry; if either found one, the update
                // branch rewrites it.
                if (existingMetadata == null && !exists) {
                    final String insert = "insert into gpkg_metadata (md_scope, md_standard_uri, mime_type, metadata) values (?, ?, ?, ?)";

                    sqLiteDatabase.execSQL(insert,
                            new Object[]{ "feature", "http://www.dorroria.net/gpkg/auxiliary_metadata", "application/json", json });

                    // last_insert_rowid() is per connection, so it must run on this same
                    // connection right after the insert to get the new metadata row's id.
                    cursor = sqLiteDatabase.rawQuery("select last_insert_rowid()", new String[]{});
                    cursor.moveToNext();

                    final long rowid = cursor.getLong(0);

                    // The insert-select takes the feature's rowid from its primary-key value and
                    // uses reference scope "row"; when no feature row matches pkValue, no
                    // reference is inserted.
                    final String insertReference = "insert into gpkg_metadata_reference (reference_scope, table_name, row_id_value, md_file_id)" +
                            " select ?, ?, rowid, ? from " +
                            layer.getTableName() + " where " + layer.getPkColumn() + " = ?";

                    sqLiteDatabase.execSQL(insertReference,
                            new Object[]{ "row", layer.getTableName(), rowid, pkValue });
                } else {
                    // Rewrites every auxiliary entry referenced from the feature row whose key
                    // equals pkValue; the md_standard_uri filter leaves other standards' metadata
                    // for that row untouched.
                    final String update = "update gpkg_metadata set metadata = ? where id in (select md_file_id from gpkg_metadata_reference where table_name = ? and row_id_value = (select rowid from "
                            + layer.getTableName() + " where " + layer.getPkColumn() + " = ?)) and md_standard_uri = ?";

                    sqLiteDatabase.execSQL(update, new Object[]{ json, layer.getTableName(), pkValue, "http://www.dorroria.net/gpkg/auxiliary_metadata" });
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the caller gets no signal that the write failed.
            LOG.error(GeopackageMetadataDao.class, ex.getMessage(), ex);
        }
    }
}
