/*
 * Loads icon images stored inside a KMZ archive for the image loader under the "kmz" scheme.
 * constructURI builds the uri that KmlParsingThread stores on a style's image. retrieve later
 * splits that uri, opens the archive and decodes the entry with the matching name into a Bitmap.
 */
package net.dorroria.ccps.kml;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.ImageRetriever;

public class KmzImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.IMPL;

    public KmzImageRetriever() {
    }

    @Override
    public final String getScheme() {
        return "kmz";
    }

    /**
     * Returns null if the archive can't be opened, has no entry with exactly that name, or
     * decoding throws. The archive is closed afterwards, which also closes the entry stream.
     */
    @Override
    public final Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch) {

        // uri format: kmz|<absolute path of kmz file>|<resource name inside kmz>
        String[] sp = uri.split("\\|");
        String absolutePath = sp[1];
        String resourceName = sp[2];
        ZipFile kmzFile = null;
        try {
            kmzFile = new ZipFile(new File(absolutePath));
            Enumeration<? extends ZipEntry> entries = kmzFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry.getName().equals(resourceName)) {
                    return BitmapDownloader.download(kmzFile.getInputStream(zipEntry));
                }
            }
        } catch (Exception ex) {
            LOG.error(KmzImageRetriever.class, ex.getMessage(), ex);
        } finally {
            if (kmzFile != null) {
                try {
                    kmzFile.close();
                } catch (IOException ioe) {
                    LOG.warn(KmlFeatureOverlay.class, "Failed to close KMZ file", ioe);
                }
            }
        }
        return null;
    }

    /**
     * Example: href "images/pin.png" for /maps/a.kmz gives "kmz|/maps/a.kmz|images/pin.png", while
     * the same href for /maps/a.kml gives "file:/maps/images/pin.png".
     */
    public static String constructURI(File kmzFile, String href) {
        String uri;
        if(href != null && href.matches("http(s?)://.*")) {
            uri = href;
        } else if (!kmzFile.getName().endsWith(".kmz")) {
            // A plain .kml file: relative hrefs are files beside it.
            uri = "file:" + new File(kmzFile.getParentFile(), href).getAbsolutePath();
        } else {
            uri = "kmz|" + kmzFile.getAbsolutePath() + "|" + href;
        }
        return uri;
    }
}
