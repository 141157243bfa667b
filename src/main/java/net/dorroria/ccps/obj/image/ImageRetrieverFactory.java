/*
 * Routes an image URI to the first retriever whose scheme is a prefix of it. The retrievers are
 * created once and shared by all callers.
 */
package net.dorroria.ccps.obj.image;

import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.kml.KmzImageRetriever;

public final class ImageRetrieverFactory {

    private static final ImageRetriever[] IMAGE_RETRIEVERS;
    static {
        IMAGE_RETRIEVERS = new ImageRetriever[] {
                new HttpImageRetriever(),
                new FileImageRetriever(),
                new GeoPackageImageRetriever(),
                new KmzImageRetriever(),
                new ResourceImageRetriever()
        };
    }
    /**
     * Returns null for a null URI or when no scheme matches, so callers must check the result
     * before calling retrieve.
     */
    public static ImageRetriever getImageRetriever(String uri) {
        ImageRetriever imageRetriever;
        for (ImageRetriever retriever : IMAGE_RETRIEVERS) {
            imageRetriever = (uri != null && uri.startsWith(retriever.getScheme())) ? retriever : null;
            if (imageRetriever != null)
                return imageRetriever;
        }
        return null;
    }

}
