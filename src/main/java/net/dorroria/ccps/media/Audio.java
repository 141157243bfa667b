/*
 * Represents an audio recording whose display metadata is built on first request from an audio
 * metadata provider and then cached. The same pass records the parsed date and location that the
 * script-callable getters return. When no MIME type was given, a 3GPP audio type is used.
 */
package net.dorroria.ccps.media;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.StringUtils;

public class Audio extends Media {
    protected String mimeType;
    /**
     * Null until getMetadata runs; after that the same map is returned, so later changes to the
     * file are not reflected.
     */
    private Map<String, String> metadata;
    private Date date;
    private Point location;

    public Audio(java.io.File audioFile) {
        super(audioFile);
    }

    public Audio(java.io.File audioFile, String mimeType) {
        super(audioFile);
        this.mimeType = mimeType;
    }

    /**
     * Writes dates in the same compact UTC pattern that AndroidAudioMetadataProvider parses.
     */
    private static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault());
    static {
        simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("Zulu"));
    }
    
    @Override
    public final Map<String, String> getMetadata() {
        if (metadata == null) {
            metadata = new LinkedHashMap<String, String>();
            
            final AudioMetadataProvider metadataProvider = MetadataProviderFactory.createAudioMetadataProvider(getFile());
            
            // Keys are added in display order, and the LinkedHashMap keeps that order: Title
            // first, Path last.
            metadata.put("Title", getFile().getName());
            
            final Date date = metadataProvider.getCreateModifyDate();
            if (date != null) {
                this.date = date;
                synchronized(simpleDateFormatter) {
                    metadata.put("Date", simpleDateFormatter.format(date));
                }
            }

            final Point location = metadataProvider.getLocation();
            if (location != null) {
                this.location = location;
                metadata.put("Location", StringUtils.generateLocationString(location));
            }

            final String durationMillis = metadataProvider.getDuration();
            if (durationMillis != null) {
                // The provider's duration string is read as whole milliseconds before it is
                // formatted.
                metadata.put("Duration", StringUtils.generateDurationString(Long.parseLong(durationMillis), true, false));
            }

            final String width = metadataProvider.getWidth();
            if (width != null) {
                metadata.put("Width", width);
            }

            final String height = metadataProvider.getHeight();
            if (height != null) {
                metadata.put("Height", height);
            }
            
            metadata.put("File Size", StringUtils.generateFileSizeString(getFile().length()));
            
            metadata.put("Path", getFile().getAbsolutePath());
        }
        
        return metadata;
    }

    @ScriptCallable
    public String getMeaning() {
        return "audio";
    }

    @Override
    @ScriptCallable
    public String getMimeType() {
        return (mimeType == null) ? "audio/3gpp" : mimeType;
    }
    
    @ScriptCallable
    public Date getDate() {
        // Stays null until getMetadata has run, because only that method sets the field.
        return date;
    }
    
    @ScriptCallable
    public Point getPoint() {
        // Like the date, this is filled only as a side effect of getMetadata.
        return location;
    }
}
