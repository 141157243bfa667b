/*
 * Loads a bundled resource image named by the part of the URI after the "resource" scheme.
 */
package net.dorroria.ccps.obj.image;

import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;

public final class ResourceImageRetriever extends ImageRetriever {

    @Override
    public final String getScheme() {
        return "resource";
    }

    @Override
    public final Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        // Without a split limit, only the text between the first and second colon is used as the
        // resource name.
        return GraphicsFactory.loadBitmapFromResource(uri.split(":")[1], false);
    }

}
