/*
 * Represents a row of an associated GeoPackage table, given by table name, primary key column and
 * data columns. Its title and description come from its processed data, and scripts can reach an
 * optional binary attachment. The attachment's location is the first blob data entry whose meaning
 * is "download". From that entry the class builds thumbnails, resolves the MIME type, checks for
 * content, looks up the feature UUID, exports the blob to a file and replaces it. Each database
 * operation opens its own connection and closes it before returning. Equality and hashing use only
 * the feature id.
 */
package net.dorroria.ccps.geopackage.layers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.FileManager;

public class GeoPackageAssociatedFeature extends GeoPackageFeature {

    private static final Logger LOG = LoggerFactory.IMPL;
    private String tableName;
    private GeoPackageDataColumns dataColumns;
    private String pk;
    private GeoPackage geoPackage;

    public GeoPackageAssociatedFeature(Long id, String tableName, String pk, GeoPackageDataColumns dataColumns, GeoPackage geoPackage) {
        super(null, id, null, 10, null);
        this.tableName = tableName;
        this.dataColumns = dataColumns;
        this.pk = pk;
        this.geoPackage = geoPackage;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public final GeoPackage getGeoPackage() {
        return geoPackage;
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        processData();
        if (title != null) {
            return title;
        }

        // When nothing is cached, the title data entry supplies the title, with its decoded value
        // preferred over the raw one, and the result is cached in title. If neither exists, the
        // feature id is returned.
        GeoPackageFeatureData titleData = getTitleData();
        if (titleData != null) {
            title = titleData.dataValueDecoded != null ? titleData.dataValueDecoded : titleData.dataValue;
        }
        if (title != null) {
            return title;
        } else {
            return getId();
        }
    }

    @Override
    @ScriptCallable
    public CharSequence getDescription() {
        processData();
        return description;
    }

    @Override
    protected final AttributeList getAttributeList() {
        // Returns a new empty list on every call.
        return new AttributeList();
    }

    @Override
    protected final String getPkColumn() {
        return pk;
    }

    @Override
    protected final GeoPackageDataColumns getDataColumns() {
        return dataColumns;
    }

    /**
     * Picks the first blob data entry whose meaning equals "download", ignoring case. When there
     * is none, every attachment method below returns null or false.
     */
    private GeoPackageBlobFeatureData getDownloadData() {
        for (GeoPackageFeatureData data : getData()) {
            if (data instanceof GeoPackageBlobFeatureData) {
                if ("download".equalsIgnoreCase(data.meaning)) {
                    return (GeoPackageBlobFeatureData) data;
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public Image getThumbnail() {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData == null) {
            return null;
        }

        // The MIME type picks the thumbnail. Images load through a GeoPackageImageRetriever URI
        // that points at the blob, and video and audio get bundled icons. Any other type looks up
        // a property named "MimeTypeMapping_" plus the type, e.g.
        // "MimeTypeMapping_application/pdf", falling back to default_mime.png.
        String mimeType = getMimeType();
        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                String uri = GeoPackageImageRetriever.constructURI(dlData.gpkgPath, dlData.tableName, dlData.idColumn, dlData.dataColumn, dlData.id);

                // Requests a 128 by 128 dip thumbnail, converted to pixels for this display.
                uri += "?width=" + GraphicsFactory.convertDipsToPixels(128) + "&height=" + GraphicsFactory.convertDipsToPixels(128);
                return new Image(new ExternalUrl(uri), (byte) 0);
            } else if (mimeType.startsWith("video")) {
                return new Image(new Resource("video.png"));
            } else if (mimeType.startsWith("audio")) {
                return new Image(new Resource("audio.png"));
            } else {
                return new Image(new Resource(PropertyManager.getInstance().getPropertyValue("MimeTypeMapping_" + mimeType, "default_mime.png")));
            }
        } else {
            return null;
        }
    }

    @ScriptCallable
    public String getMimeType() {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData != null) {
            String mimeType = dlData.mimeType;
            GeoPackageFeatureData mimeTypeData = null;
            // The first data entry with meaning "mimetype", in any case, overrides the blob's own
            // MIME type when its value (decoded preferred) is non-null.
            for (GeoPackageFeatureData data : getData()) {
                if ("mimetype".equalsIgnoreCase(data.meaning)) {
                    mimeTypeData = data;
                    break;
                }
            }
            if (mimeTypeData != null) {
                String dataMimeType = mimeTypeData.dataValueDecoded != null ? mimeTypeData.dataValueDecoded : mimeTypeData.dataValue;
                if (dataMimeType != null) {
                    return dataMimeType;
                }
            }
            return mimeType;
        } else {
            return null;
        }
    }

    @ScriptCallable
    public boolean hasDownloadData() {
        // Stays false unless the query finds a row; errors are logged and also give false.
        boolean retval = false;
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData != null) {
            SQLiteDatabase gpkgDb = null;
            SQLiteCursor cursor = null;

            try {
                gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(new File(dlData.gpkgPath));

                // Checks that the row exists and its blob column is non-null, without reading the
                // blob.
                cursor = gpkgDb.rawQuery("SELECT 1 FROM " + dlData.tableName + " WHERE " + dlData.idColumn + " = ? AND " + dlData.dataColumn + " IS NOT NULL", new String[]{dlData.id});
                return cursor.moveToNext();
            } catch (Exception ex) {
                LOG.error(GeoPackageAssociatedFeature.class, "Unable to execute hasDownloadData.", ex);
            } finally {
                // The cursor is closed before the database it came from.
                if (cursor != null) {
                    cursor.close();
                }
                if (gpkgDb != null) {
                    gpkgDb.close();
                }
            }
        }
        return retval;
    }

    @ScriptCallable
    public String getFeatureUUID() {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData != null) {
            SQLiteDatabase gpkgDb = null;
            SQLiteCursor cursor = null;

            try {
                gpkgDb = GeoPackageManager.getInstance().getSQLiteDatabase(new File(dlData.gpkgPath));

                // Looks up the UUID in gpkg_feature_uuids by table, id column and row id; no
                // matching row, or an error, yields null.
                cursor = gpkgDb.rawQuery("SELECT feature_uuid FROM gpkg_feature_uuids WHERE table_name=? AND column_name=? AND feature_id=?",
                        new String[]{dlData.tableName, dlData.idColumn, dlData.id});
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } catch (Exception ex) {
                LOG.error(GeoPackageAssociatedFeature.class, "Unable to execute getFeatureUUID.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (gpkgDb != null) {
                    gpkgDb.close();
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public File getGPKGFile() {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        return dlData == null ? null : new File(dlData.gpkgPath);
    }

    @ScriptCallable
    public File getDownloadDataAsFile() {
        // Uses the title, which falls back to the feature id, as the file name; concatenating with
        // an empty string turns the CharSequence into a String.
        return getDownloadDataAsFile("" + getTitle());
    }

    @ScriptCallable
    public File getDownloadDataAsFile(String filename) {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData == null) {
            return null;
        }
        File gpkgFile = new File(dlData.gpkgPath);
        SQLiteDatabase db = null;
        SQLiteCursor cursor = null;

        try {
            GeoPackageManager.getInstance();
            db = GeoPackageManager.getSQLiteDatabase(gpkgFile, true);
            String query = "select " + dlData.dataColumn + " from " + dlData.tableName + " where " + dlData.idColumn + " = ?";
            cursor = db.rawQuery(query, new String[]{dlData.id});
            if (cursor.moveToNext()) {
                InputStream stream = cursor.getBlobStream(0);
                try {
                    if (stream != null) {
                        OutputStream out = null;
                        // The export directory is emptied before every write, so only the most
                        // recently exported attachment remains there.
                        FileManager.deleteRecursive(FileManager.getDirectory("GeoPackageAssociatedData"));
                        File assocFile = new File(FileManager.getDirectory("GeoPackageAssociatedData"), filename);
                        try {
                            File assocDir = new File(FileManager.getDirectory("GeoPackageAssociatedData"), ".");
                            // Canonical paths resolve "..", so a name such as "../x" lands outside
                            // the directory and is rejected. The trailing separator stops a
                            // sibling directory whose name starts with the same text from passing
                            // the prefix test.
                            String assocDirPath = assocDir.getCanonicalPath();
                            if (!assocDirPath.endsWith(File.separator)) {
                                assocDirPath += File.separator;
                            }
                            if (!assocFile.getCanonicalPath().startsWith(assocDirPath)) {
                                throw new IOException("Invalid associated content file name: " + filename);
                            }
                            out = new BufferedOutputStream(new FileOutputStream(assocFile));
                            FileManager.copyFile(stream, out);
                            // The finally blocks still flush and close the output and close the
                            // blob stream before the file is returned.
                            return assocFile;
                        } catch (Exception ex) {
                            // Write errors are logged, and the method then falls through to return
                            // null.
                            LOG.error(GeoPackageAssociatedFeature.class, ex.getMessage(), ex);
                        } finally {
                            if (out != null) {
                                try {
                                    out.flush();
                                } catch (Exception ignored) {
                                }
                                try {
                                    out.close();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                stream.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Reached when no row matches, the blob stream is null, or writing failed.
            return null;
        } catch (SQLException ex) {
            LOG.error(GeoPackageAssociatedFeature.class, "Unable to download GeoPackage associated content.", ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    @ScriptCallable
    public File updateDownloadData(File newFile) {
        GeoPackageBlobFeatureData dlData = getDownloadData();
        if (dlData == null) {
            return null;
        }
        File gpkgFile = new File(dlData.gpkgPath);
        SQLiteDatabase db = null;
        FileInputStream in = null;

        try {
            GeoPackageManager.getInstance();
            db = GeoPackageManager.getSQLiteDatabase(gpkgFile, true);
            // The new content is bound as a stream parameter for the blob column of the row with
            // this id.
            String sql = "UPDATE " + dlData.tableName + " SET " + dlData.dataColumn + "=? WHERE " + dlData.idColumn + " = ?";

            in = new FileInputStream(newFile);
            db.execSQL(sql, new Object[]{in, dlData.id});
            // The source file is deleted only after the update statement returns; on an error it
            // stays in place.
            newFile.delete();
        } catch (Exception ex) {
            LOG.error(GeoPackageAssociatedFeature.class, "Unable to updateDownloadData.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (db != null) {
                db.close();
            }
        }
        // Re-exports the blob under the title whether or not the update succeeded, so the caller
        // gets what the database now holds.
        return getDownloadDataAsFile();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the id, matching equals; a null id hashes as 31.
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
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
        // The exact runtime classes must match, so a subclass instance never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GeoPackageAssociatedFeature other = (GeoPackageAssociatedFeature) obj;
        // Two features with null ids are equal.
        if (getId() == null) {
            if (other.getId() != null) {
                return false;
            }
        } else if (!getId().equals(other.getId())) {
            return false;
        }
        return true;
    }
}
