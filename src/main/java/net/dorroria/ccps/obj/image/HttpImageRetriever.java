/*
 * Fetches images over HTTP by handing the URI and requested properties to BitmapDownloader. Any
 * exception is logged as a warning and becomes a null result.
 */
package net.dorroria.ccps.obj.image;

import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class HttpImageRetriever extends ImageRetriever {

    private static final Logger LOG = LoggerFactory.IMPL;

    @Override
    public final String getScheme() {
        return "http";
    }

    @Override
    public final Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        try {
            return BitmapDownloader.download(uri, propertiesToFetch);
        } catch (Exception e) {
            LOG.warn(HttpImageRetriever.class, "Failed to retrieve http image. Returning null.", e);
        }
        return null;
    }

}
