/*
 * Loads an image from the local file system for URIs with the "file" scheme. The URI is cut down
 * to a path, the file's bytes are read and then decoded into a Bitmap.
 */
package net.dorroria.ccps.obj.image;

import java.io.File;
import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.script.FileManager;

public final class FileImageRetriever extends ImageRetriever {

    @Override
    public final String getScheme() {
        return "file";
    }

    @Override
    public final Bitmap retrieve(String uri, HashMap<String, String> propertiesToFetch) {
        // The limit of 2 keeps any later colons in the path, so "file:/a:b.png" gives "/a:b.png".
        uri = uri.split(":", 2)[1];
        byte[] data = FileManager.readFile(new File(uri));
        // If the file can't be read, this returns null and decoding is skipped.
        return data != null ? (GraphicsFactory.decodeBytes(data)) : null;
    }

}
