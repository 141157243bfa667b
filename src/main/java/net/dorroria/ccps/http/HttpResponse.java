package net.dorroria.ccps.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Response from a server when making an HTTP request.
 */
public abstract class HttpResponse {
    public abstract int getStatusCode();

    public abstract String getReasonPhrase();

    public abstract HttpHeader[] getAllHeaders();

    public abstract long getContentLength();

    public abstract InputStream getContentAsStream() throws IOException;

    public abstract byte[] getContentAsByteArray() throws IOException;

    /**
     * Releases the content so the connection can be reused.
     */
    public abstract void consumeContent();

    /**
     * Reads the stream to its end as UTF-8 text and closes it. No stream (no content) gives null.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }
}
