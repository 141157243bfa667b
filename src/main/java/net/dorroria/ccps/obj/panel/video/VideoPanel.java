/*
 * Holds the script-set source URL, content type and title for a media panel and leaves rendering,
 * reset and saving to subclasses. saveToMediaLibrary builds a File from the URL string and passes
 * it to _saveToMediaLibrary.
 */
package net.dorroria.ccps.obj.panel.video;

import java.io.File;
import java.io.FileNotFoundException;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.Panel;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel that shows a video or audio source.
 */
public abstract class VideoPanel extends Panel {
    private String contentType;
    private String url;
    /**
     * Set by the subclass's render and returned from its getView.
     */
    protected Object view;
    /**
     * Package-private so the subclass can read it when naming a saved file; null selects the
     * source file's name.
     */
    String title;

    /**
     * Sets the url
     *
     * @param url the URL to set
     */
    @ScriptCallable
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * @return the URL
     */
    @ScriptCallable
    public String getUrl() {
        return this.url;
    }


    @ScriptCallable
    public void saveToMediaLibrary() throws FileNotFoundException {
        this._saveToMediaLibrary(this.getMedia());

    }

    final File getMedia() {
        return new File(this.getUrl());
    }

    public final String getContentType() {
        return contentType;
    }

    @ScriptCallable
    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public final boolean isAudio() {
        // The null-safe check returns false for a null type; "audio/mpeg" counts as audio and
        // "video/mp4" does not.
        return StringUtils.startsWith(this.contentType, "audio");
    }

    @ScriptCallable
    public void setTitle(final String title) {
        this.title = title;
    }


    protected abstract void _saveToMediaLibrary(File file);

    @ScriptCallable
    public abstract void reset();
}
