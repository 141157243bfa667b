/*
 * Turns remote or streamed bytes into a Bitmap: one path fetches a URL into memory through
 * FileDownloader, the other drains an InputStream; both hand the whole byte array to
 * GraphicsFactory for decoding.
 */
package net.dorroria.ccps.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;

public class BitmapDownloader {

    public static Bitmap download(String urlString, HashMap<String, String> headerValuesToFetch) throws HttpClientException, IOException {
        byte[] bytes = FileDownloader.downloadFileToByteArrayFromUrl(urlString, headerValuesToFetch);
        // A null byte array, which FileDownloader returns when no response came back (for example
        // a URL that failed within the last minute), yields a null bitmap instead of a decode
        // attempt.
        return bytes != null ? GraphicsFactory.decodeBytes(bytes) : null;
    }

    public static Bitmap download(InputStream is) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            byte[] byteChunk = new byte[1024];
            int n;

            // Reads 1024-byte chunks until end of stream and copies only the n bytes actually
            // read, so a short final read of 300 bytes adds no padding.
            while ((n = is.read(byteChunk, 0, byteChunk.length)) != -1) {
                baos.write(byteChunk, 0, n);
            }

            baos.flush();
            return GraphicsFactory.decodeBytes(baos.toByteArray());
        } finally {
            if (is != null) {
                is.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
    }
}
