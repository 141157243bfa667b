package net.dorroria.ccps.media.metadata;

import java.io.File;
import java.util.Date;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Abstract class for extracting metadata from audio files.
 */
public abstract class AudioMetadataProvider {
    /**
     * The single file every getter describes. It is final, so a provider never switches files and
     * each audio file needs its own provider.
     */
    protected final File file;

    /**
     * Creates a new AudioMetadataProvider for <b>file</b>.
     * 
     * @param file
     *            the file to use.
     */
    public AudioMetadataProvider(File file) {
        // Stored as given. No null or existence check is made here, so subclasses receive whatever
        // the caller passed.
        this.file = file;
    }

    /**
     * Retrieves the duration of the Audio file.
     * 
     * @return the duration of the audio file.
     */
    public abstract String getDuration();

    /**
     * Retrieves the height of the Audio file if there is any height metadata and the Audio is a video. In pixels.
     * 
     * @return the height of the audio/video.
     */
    public abstract String getHeight();

    /**
     * Retrieves the width of the Audio file if there is any width metadata and the Audio is a video. In pixels.
     * 
     * @return the width of the audio/video.
     */
    public abstract String getWidth();

    /**
     * Retrieves the location of the Audio file.
     * 
     * @return the location of where this audio was taken.
     */
    public abstract Point getLocation();

    /**
     * Retrieves the time and date that the audio file's contents were last modified.
     * 
     * @return the time and date that this audio file was last modified.
     */
    public abstract Date getCreateModifyDate();
}
