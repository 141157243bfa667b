/*
 * Turns a pipe-separated gpkg URI into a bitmap by reading one row of an image table. retrieve
 * splits the URI into file path, table, id column, optional path column, data column and id, and
 * strips any width and height parameters from the id. It then builds a select in which identifiers
 * go through quoteIdentifier and the id literal has its quotes doubled. The row is read from an
 * opened GeoPackage file or, when the path is empty, through SQL over the attached databases; the
 * blob is then decoded as SVG or as a raster image and scaled if asked. The constructURI overloads
 * produce the URIs that retrieve parses.
 */
package net.dorroria.ccps.geopackage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.image.ImageRetriever;
import net.dorroria.ccps.script.SQL;

import org.apache.commons.io.IOUtils;

/**
 * Handles the retrieval of an image from a GeoPackage. It observes the
 * "gpkg|" URI scheme.
 * <p/>
 * A typical URI will have the form: <br>
 * <code>gpkg|path/to/geopackage.gpkg|image_table_name|id_column|path_column|data_column|image_id</code>
 * or <br>
 * <code>gpkg|path/to/geopackage.gpkg|image_table_name|id_column||data_column|image_id</code>
 * The 2nd example, where no path column is defined, retrieves the image only
 * from the data column of the row with the given image_id. When the
 * GeoPackage path is empty, the query runs against the attached databases.
 * The image_id may be followed by <code>?width=..&amp;height=..</code> to scale
 * the image.
 */
public class GeoPackageImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.IMPL;

    @Override
    public final String getScheme() {
        return "gpkg";
    }

    @Override
    public final Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        Bitmap bitmap;
        // For gpkg|/d/a.gpkg|images|id|path|data|42?width=100 this gives path /d/a.gpkg, table
        // images, id column id, path column path, data column data and id 42?width=100. An empty
        // path column stays an empty string, since split drops only trailing empties, but the id
        // must be present or sp[6] fails.
        String[] sp = uri.split("\\|");
        String path = sp[1];
        String imageTableName = sp[2];
        String idColumnName = sp[3];
        String pathColumnName = sp[4];
        String dataColumnName = sp[5];
        String imageIdStr = sp[6];
        // A value of -1 means the size was not requested; scaling happens only if at least one
        // dimension ends up positive.
        int width = -1;
        int height = -1;
        if (imageIdStr.contains("?")) {
            // Everything after the first '?' is split into key=value pairs, and the id keeps only
            // the text before it: 42?width=100&height=50 gives id 42, width 100 and height 50.
            // Unknown keys are ignored. These parses run before the try block, so a non-numeric
            // size propagates as NumberFormatException instead of yielding null.
            String[] params = imageIdStr.replaceFirst(".*?\\?(.*)", "$1").split("&");
            imageIdStr = imageIdStr.replaceFirst("(.*?)\\?.*", "$1");
            for (String s : params) {
                String[] kvp = s.split("=");
                if (kvp[0].equalsIgnoreCase("width")) {
                    width = Integer.parseInt(kvp[1]);
                } else if (kvp[0].equalsIgnoreCase("height")) {
                    height = Integer.parseInt(kvp[1]);
                }
            }
        }
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;
        try {
            // A blank path leaves db null, which sends the query to SQL.selectObjects over the
            // attached databases instead.
            if (path != null && !path.trim().equals("")) {
                GeoPackageManager.getInstance();
                db = GeoPackageManager.getSQLiteDatabase(new File(path), true);
            }
            // The word null stands for "no path column": the select then returns SQL NULL in that
            // position, and the map lookup below is skipped.
            if (pathColumnName == null || pathColumnName.trim().equals("")) {
                pathColumnName = "null";
            }
            String pathColumnSql = pathColumnName.equals("null") ? "null" : quoteIdentifier(pathColumnName);
            // For table images, id column id, data column data, no path column and id O'Neil, the
            // query is: select null, "data" from "images" where "id" = 'O''Neil'.
            String query = "select " + pathColumnSql + ", " + quoteIdentifier(dataColumnName) + " from " + quoteIdentifier(imageTableName) + " where " + quoteIdentifier(idColumnName) + " = '" + imageIdStr.replace("'", "''") + "'";
            String filePath = null;
            byte[] data = null;
            if (db != null) {
                cursor = db.rawQuery(query, new String[0]);
                // Only the first matching row is used; column 0 holds the path and column 1 the
                // blob.
                if (cursor.moveToNext()) {
                    filePath = cursor.getString(0);
                    InputStream dataStream = cursor.getBlobStream(1);
                    if (dataStream != null) {
                        data = IOUtils.toByteArray(dataStream);
                    }
                }
            } else {
                List<HashMap<String, Object>> objects = SQL.selectObjects(query);
                if (!objects.isEmpty()) {
                    HashMap<String, Object> obj = objects.get(0);
                    if (!pathColumnName.equals("null")) {
                        filePath = (String) obj.get(pathColumnName);
                    }
                    data = (byte[]) obj.get(dataColumnName);
                }
            }
            // A missing row or a NULL blob yields null without any decoding.
            if (data == null) {
                return null;
            }
            // A path ending in svg, in any case, marks the blob as SVG text, which is decoded from
            // a String built with the platform default charset. Otherwise, including when there is
            // no path column, the bytes are decoded as a raster image.
            if (filePath != null && filePath.toLowerCase(Locale.ENGLISH).endsWith("svg")) {
                bitmap = GraphicsFactory.decodeSVG(new String(data));
            } else {
                bitmap = GraphicsFactory.decodeBytes(data);
                try {
                    new BufferedInputStream(new ByteArrayInputStream(data));
                    MetadataProviderFactory.createImageMetadataProvider();
                } catch (Throwable t) {
                    LOG.debug(GeoPackageImageRetriever.class, t.getMessage(), t);
                }
            }
            if (width > 0 || height > 0) {
                Bitmap oldBitmap = bitmap;
                bitmap = Image.scaleBitmapMaintainAspectRatio(bitmap, width, height);
                // The scaler may hand back the same bitmap, so the original is recycled only when
                // a new one replaced it.
                if (!oldBitmap.equals(bitmap)) {
                    oldBitmap.recycle();
                }
            }
        } catch (Exception e) {
            // Any failure while opening, querying, decoding or scaling is logged and reported as
            // null.
            LOG.error(GeoPackageImageRetriever.class, e.getMessage(), e);
            return null;
        } finally {
            // The cursor is closed before the database it came from; both stay null when the
            // attached-database branch ran.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return bitmap;
    }

    /**
     * Quotes an identifier for use in SQL. A name qualified with a database
     * name, such as <code>db.table</code>, has each part quoted separately.
     */
    private static String quoteIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty parts. For example, user.images becomes "user"."images", and a
        // double quote inside a part is doubled.
        for (String part : name.split("\\.", -1)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append('"').append(part.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    @ScriptCallable
    public static String constructURI(GeoPackage gpkg, String imageTableName, String idColumnName, String pathColumnName, String dataColumnName, String id) {
        return constructURI(gpkg.getGeoPackageFile().getPath(), imageTableName, idColumnName, pathColumnName, dataColumnName, id);
    }

    @ScriptCallable
    public static String constructURI(String gpkgPath, String imageTableName, String idColumnName, String dataColumnName, String id) {
        return constructURI(gpkgPath, imageTableName, idColumnName, null, dataColumnName, id);
    }

    @ScriptCallable
    public static String constructURI(String gpkgPath, String imageTableName, String idColumnName, String pathColumnName, String dataColumnName, String id) {
        // A null path and a null path column become empty fields: constructURI(null, "images",
        // "id", "data", "7") gives gpkg||images|id||data|7, which retrieve runs against the
        // attached databases, reading only the data column.
        return "gpkg|" + (gpkgPath == null ? "" : gpkgPath) + "|" + imageTableName + "|" + idColumnName + "|" + (pathColumnName == null ? "" : pathColumnName) + "|" + dataColumnName + "|" + id;
    }
}
