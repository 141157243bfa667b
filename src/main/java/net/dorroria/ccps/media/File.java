/*
 * Represents a generic file with no metadata, reported as application/octet-stream.
 */
package net.dorroria.ccps.media;

import java.util.Map;

public final class File extends Media {

    public File(final java.io.File file) {
        super(file);
    }

    @Override
    public final Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public final String getMimeType() {
        return "application/octet-stream";
    }
}
