/*
 * Represents a photo whose display metadata is gathered once from an image metadata provider and
 * cached in a LinkedHashMap that keeps insertion order. The location is stored as a Point during
 * that pass. The Date entry stays a string and is parsed lazily by getDate with a colon-separated
 * pattern.
 */
package net.dorroria.ccps.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.StringUtils;

public class Image extends Media {
    private String mimeType;
    private Map<String, String> metadata;
    private Date date;
    private Point location;
    
    /**
     * Copied from LoggerFactory.IMPL when the class is initialised, so IMPL has to be set before
     * Image is first used or LOG stays null.
     */
    private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * Public and shared with no time zone set, so parsing uses the default zone; callers
	 * synchronize on it because SimpleDateFormat is not thread-safe.
	 */
	public static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss", Locale.getDefault());

	public Image(java.io.File imageFile) {
		super(imageFile);
	}

	public Image(java.io.File imageFile, String mimeType) {
		super(imageFile);
		this.mimeType = mimeType;
	}

	@Override
	public final Map<String, String> getMetadata() {
		if (metadata == null) {
			metadata = new LinkedHashMap<String, String>();

			final ImageMetadataProvider metadataProvider = MetadataProviderFactory.createImageMetadataProvider(getFile());

			metadata.put("Title", getFile().getName());

			final String date = metadataProvider.getDate();
			if (date != null) {
				metadata.put("Date", date);
			}

			// The Point receives latlong[1] before latlong[0], the same longitude-then-latitude
			// order the audio provider uses, while the text lists latlong[0] first.
			float[] latlong = new float[2];
			if (metadataProvider.getLatLong(latlong)) {
				location = new Point(SRS.EPSG4326, latlong[1], latlong[0]);
				metadata.put("Location", new StringBuilder().append(latlong[0]).append(", ").append(latlong[1]).toString());
			}

			final String gpsDateString = metadataProvider.getGpsDate();
			if (gpsDateString != null) {
				metadata.put("GPS Date", gpsDateString);
			}

			final String gpsTimeString = metadataProvider.getGpsTime();
			if (gpsTimeString != null) {
				metadata.put("GPS Time", gpsTimeString);
			}

			final Double alt = metadataProvider.getAltitude();
			final Integer altRef = metadataProvider.getAltitudeRef();
			// Double.MIN_VALUE is the smallest positive double, so only a strictly positive
			// altitude is shown; a ref above zero reads as below sea level, anything else as
			// above.
			if ((alt > Double.MIN_VALUE) && (altRef != null)) {
				metadata.put("Altitude", new StringBuilder().append(alt).append("m ").append((altRef > 0) ? "below sea level" : "above sea level").toString());
			}

			final String gpsProcessingMethodString = metadataProvider.getGpsProcessingMethod();
			if (gpsProcessingMethodString != null) {
				metadata.put("GPS Processing Method", gpsProcessingMethodString);
			}

			final String width = metadataProvider.getImageWidth();
			if (width != null) {
				metadata.put("Width", width);
			}

			final String height = metadataProvider.getImageHeight();
			if (height != null) {
				metadata.put("Height", height);
			}

			final String orientation = metadataProvider.getExifOrientation();
			if (orientation != null) {
				metadata.put("Orientation", orientation);
			}

			metadata.put("File Size", StringUtils.generateFileSizeString(getFile().length()));

			final String maker = metadataProvider.getCameraMake();
			if (maker != null) {
				metadata.put("Maker", maker);
			}

			final String model = metadataProvider.getCameraModel();
			if (model != null) {
				metadata.put("Model", model);
			}

			final Integer flash = metadataProvider.getFlash();
			if (flash != null) {
				// Any positive flash value reads as On; zero or negative reads as Off.
				metadata.put("Flash", (flash > 0) ? "On" : "Off");
			}

			final double focalLength = metadataProvider.getFocalLength();
			// As with altitude, only a strictly positive focal length is listed.
			if (focalLength > Double.MIN_VALUE) {
				metadata.put("Focal Length", Double.toString(focalLength));
			}

			final Integer whiteBalance = metadataProvider.getWhiteBalance();
			if (whiteBalance != null) {
				// A positive value reads as Manual; anything else reads as Auto.
				metadata.put("White Balance", (whiteBalance > 0) ? "Manual" : "Auto");
			}

			final String aperture = metadataProvider.getAperture();
			if (aperture != null) {
				metadata.put("Aperture", aperture);
			}

			final String exposureTime = metadataProvider.getExposureTime();
			if (exposureTime != null) {
				metadata.put("Exposure Time", exposureTime);
			}

			final String isoString = metadataProvider.getIso();
			if (isoString != null) {
				metadata.put("ISO", isoString);
			}

			metadata.put("Path", getFile().getAbsolutePath());
		}

		return metadata;
	}

    @ScriptCallable
    public String getMeaning() {
        return "photo";
    }

    @Override
    @ScriptCallable
    public String getMimeType() {
        return (mimeType == null) ? "image/png" : mimeType;
    }

    @ScriptCallable
    public Date getDate() {
        // The parsed date is cached only on success; after a parse failure the field stays null,
        // so each later call parses and logs again.
        if ((date == null) && (getMetadata().containsKey("Date"))) {
            try {
                synchronized (simpleDateFormatter) {
                    date = simpleDateFormatter.parse(getMetadata().get("Date"));
                }
            } catch (ParseException e) {
                Image.LOG.warn(Image.class, "Failed to parse date string " + getMetadata().get("Date"), e);
            }
        }
        
        return date;
    }
    
    @ScriptCallable
    public Point getPoint() {
        // Force metadata creation
        getMetadata();
        return location;
    }
}
