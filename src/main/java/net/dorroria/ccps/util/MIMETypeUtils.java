package net.dorroria.ccps.util;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;

public class MIMETypeUtils {

    /**
     * Equates to no MIME type filter
     */

    @ScriptCallable
    public static String getALL() { return "ALL"; }

    /**
     * All media files.
     */

    @ScriptCallable
    public static String getMEDIA() { return "MEDIA"; }

    /**
     * @param allowedMIMETypes If null, mimeType is not allowed
     */

    @ScriptCallable
    public static boolean checkMIMEType(String mimeType, List<String> allowedMIMETypes) {

        boolean allow = false;
        if (allowedMIMETypes != null) {

            if (allowedMIMETypes.contains("ALL"))
                allow = true;

            else if (mimeType == null || mimeType.length() == 0) {
                // do nothing
            }

            else if (allowedMIMETypes.contains("MEDIA")) {
                if (mimeType.equals("MEDIA") || mimeType.startsWith("image") || mimeType.startsWith("video") || mimeType.startsWith("audio") || allowedMIMETypes.contains(mimeType)) {
                    allow = true;
                }
            }

            else if (allowedMIMETypes.contains(mimeType)) {
                allow = true;
            }

        }

        return allow;
    }

    /**
     * A version of List<String> that evaluates a comma delimited String instead.
     */

    @ScriptCallable
    public static boolean checkMIMEType(String mimeType, String mimeTypeString) {

        if (mimeTypeString == null)
            return false;

        // Entries are not trimmed, so a space after a comma stays part of the next entry.
        List<String> mimeTypes = Arrays.asList( mimeTypeString.split(",") );
        return checkMIMEType(mimeType, mimeTypes);
    }

    /**
     * Retrieves the preferred MIME types from the feature's
     * GeoPackage, then performs a check with the given MIME type.
     */

    public static boolean checkAttachmentMimeType(String mimeType, GeoPackageFeature feature) {
        String mt = getAttachmentMimeType(feature);
        return MIMETypeUtils.checkMIMEType(mimeType, mt);
    }

    /**
     * Gets the preferred MIME type for attachments associated with the
     * given feature. Uses the last attachment type found among the
     * related tables. If no MIME type can be identified then the MEDIA
     * setting is used as default.
     */

    private static String getAttachmentMimeType(GeoPackageFeature feature) {
        String	mt = null;
        try {
            GeoPackage geoPackage = feature.getGeoPackageFeatureLayer().getGeoPackage();
            SQLiteDatabase db = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile());
            // Later related tables override earlier ones. An SQLException keeps whatever was found
            // so far, and an empty result falls back to MEDIA.
            for (List<GeoPackageRelatedTable> rt : feature.getGeoPackageFeatureLayer().getRelatedTables().values()) {
                for (GeoPackageRelatedTable r : rt) {
                    String preferred = GeopackageMetadataDao.loadGpkgAttachmentType(db, r.foreignTable);
                    if (preferred != null && !preferred.trim().isEmpty()) {
                        mt = preferred;
                    }
                }
            }
        }
        catch (SQLException s) {
            // Silent
        }
        if (mt == null) { mt = "MEDIA"; }
        return mt;
    }

}
