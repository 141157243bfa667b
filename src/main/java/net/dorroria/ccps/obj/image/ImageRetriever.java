/*
 * The contract every image source implements: a scheme prefix for routing and a method that turns
 * a URI into a Bitmap.
 */
package net.dorroria.ccps.obj.image;

import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;

public abstract class ImageRetriever {
    public abstract String getScheme();
    public abstract Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch);
}
