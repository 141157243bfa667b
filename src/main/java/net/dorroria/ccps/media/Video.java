/*
 * Treats a video as an audio item for metadata, changing only its meaning string and the fallback
 * MIME type, which becomes a 3GPP video type.
 */
package net.dorroria.ccps.media;

import net.dorroria.ccps.ScriptCallable;

public final class Video extends Audio {

    public Video(final java.io.File videoFile) {
        super(videoFile);
    }
    
    public Video(final java.io.File videoFile, String mimeType) {
        super(videoFile, mimeType);
    }

    @Override
    @ScriptCallable
    public final String getMeaning() {
        return "video";
    }

    @Override
    @ScriptCallable
    public final String getMimeType() {
        return (mimeType == null) ? "video/3gpp" : mimeType;
    }
}
