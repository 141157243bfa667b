/*
 * Wraps one image file in an ExifInterface opened at construction. The getters read single tags
 * from it, turning some into display strings (aperture, exposure, GPS time, flash bit). When that
 * interface could not be opened they return null, 0 or false. addGPSMetadata and copyMetadata
 * instead open a fresh ExifInterface on a target file, copy COPIED_TAGS from a source, set the
 * size and, for addGPSMetadata, the location, then save; their I/O failures are logged, not
 * thrown.
 */
package net.dorroria.ccps.media;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;

/**
 * Reads and writes the EXIF metadata of an image file through android.media.ExifInterface. A file
 * without readable EXIF gives null (or 0, or false) from every getter.
 */
public final class AndroidImageMetadataProvider extends ImageMetadataProvider {

	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Carried over to a re-encoded copy. The orientation is not: copies are written upright.
	 */
	private static final String[] COPIED_TAGS = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
			ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_ISO_SPEED_RATINGS,
			ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
			ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
			ExifInterface.TAG_GPS_PROCESSING_METHOD };

	/**
	 * Null when the constructor could not read the file; every reader checks for this.
	 */
	private ExifInterface exif;

	public AndroidImageMetadataProvider(File file) {
		super(file);
		try {
			exif = new ExifInterface(file.getAbsolutePath());
		} catch (IOException e) {
			LOG.warn(AndroidImageMetadataProvider.class, "No EXIF metadata in " + file, e);
		}
	}

	private String attr(String tag) {
		return exif == null ? null : exif.getAttribute(tag);
	}

	private Integer intAttr(String tag) {
		String value = attr(tag);
		// A missing tag gives null rather than 0, and whitespace around the number is trimmed
		// before parsing.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	private double doubleAttr(String tag) {
		// A missing tag reads as the default of 0.
		return exif == null ? 0 : exif.getAttributeDouble(tag, 0);
	}

	@Override
	public final boolean getLatLong(float[] nullArray) {
		// On success ExifInterface writes the latitude into index 0 and the longitude into index 1
		// of the given array.
		return exif != null && exif.getLatLong(nullArray);
	}

	@Override
	public final double getAltitude() {
		return doubleAttr(ExifInterface.TAG_GPS_ALTITUDE);
	}

	@Override
	public final String getCameraMake() {
		return attr(ExifInterface.TAG_MAKE);
	}

	@Override
	public final String getCameraModel() {
		return attr(ExifInterface.TAG_MODEL);
	}

	/**
	 * As EXIF writes it, "yyyy:MM:dd HH:mm:ss".
	 */
	@Override
	public final String getDate() {
		return attr(ExifInterface.TAG_DATETIME);
	}

	@Override
	public final String getExifOrientation() {
		return attr(ExifInterface.TAG_ORIENTATION);
	}

	@Override
	public final Integer getAltitudeRef() {
		return intAttr(ExifInterface.TAG_GPS_ALTITUDE_REF);
	}

	@Override
	public final String getAperture() {
		String value = attr(ExifInterface.TAG_F_NUMBER);
		// Example: "2.8" becomes "F/2.8".
		return value == null ? null : "F/" + value;
	}

	@Override
	public final String getExposureTime() {
		String value = attr(ExifInterface.TAG_EXPOSURE_TIME);
		if (value == null) {
			return null;
		}
		// ExifInterface gives seconds as a decimal, e.g. 0.005 is shown as 1/200.
		double seconds = Double.parseDouble(value);
		// Example: 0.0166 gives 1/60.24, which is rounded to "1/60". Values of 2.5 or 0 are
		// returned unchanged.
		return seconds > 0 && seconds < 1 ? "1/" + Math.round(1 / seconds) : value;
	}

	@Override
	public final String getIso() {
		return attr(ExifInterface.TAG_ISO_SPEED_RATINGS);
	}

	@Override
	public final String getGpsDate() {
		return attr(ExifInterface.TAG_GPS_DATESTAMP);
	}

	@Override
	public final String getGpsTime() {
		String value = attr(ExifInterface.TAG_GPS_TIMESTAMP);
		// addGPSMetadata writes this time in UTC, which is what the suffix marks.
		return value == null ? null : value + " GMT";
	}

	/**
	 * Bit 0 of the EXIF flash value tells whether the flash fired.
	 */
	@Override
	public final Integer getFlash() {
		Integer value = intAttr(ExifInterface.TAG_FLASH);
		// Example: a flash value of 25 gives 1 (fired), and 16 gives 0.
		return value == null ? null : value & 1;
	}

	@Override
	public final String getImageHeight() {
		return attr(ExifInterface.TAG_IMAGE_LENGTH);
	}

	@Override
	public final String getImageWidth() {
		return attr(ExifInterface.TAG_IMAGE_WIDTH);
	}

	@Override
	public final String getGpsProcessingMethod() {
		return attr(ExifInterface.TAG_GPS_PROCESSING_METHOD);
	}

	@Override
	public final double getFocalLength() {
		return doubleAttr(ExifInterface.TAG_FOCAL_LENGTH);
	}

	@Override
	public final Integer getWhiteBalance() {
		return intAttr(ExifInterface.TAG_WHITE_BALANCE);
	}

	/**
	 * Writes into this provider's file the camera metadata of the original JPEG bytes, the size of
	 * the saved picture and the location. The direction is not written.
	 */
	@Override
	public final void addGPSMetadata(Location location, byte[] metaByteArray, Integer width,
			Integer height, Integer direction) {
		try {
			// The target is opened on its existing file, and the attributes set on it reach the
			// file only through saveAttributes.
			ExifInterface out = new ExifInterface(file.getAbsolutePath());
			// The original capture's tags are copied first, so the GPS tags among COPIED_TAGS are
			// overwritten by the location values set after this.
			copyTags(new ExifInterface(new ByteArrayInputStream(metaByteArray)), out);
			out.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
			out.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
			// The sign is dropped from the rational; the hemisphere goes into the REF tag that
			// follows.
			out.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(location.getLatitude()));
			out.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
			out.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(location.getLongitude()));
			out.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
			// The altitude is stored as hundredths of its absolute value. Example: -12.34 gives
			// "1234/100" with ref "1", meaning below sea level.
			out.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(location.getAltitude()) * 100) + "/100");
			out.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The location's time is taken as epoch milliseconds, formatted in UTC in the EXIF
			// layout and split at the single space into date "yyyy:MM:dd" and time "HH:mm:ss".
			// Locale.US keeps the digits ASCII.
			String[] stamp = format.format(new Date(location.getTime())).split(" ");
			out.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, stamp[0]);
			out.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, stamp[1]);
			out.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, location.getProvider());
			out.saveAttributes();
		} catch (IOException e) {
			LOG.error(AndroidImageMetadataProvider.class, "Unable to write GPS metadata to " + file, e);
		}
	}

	/**
	 * Copies this file's metadata into newFile, a re-encoded copy, with the copy's width and height.
	 */
	@Override
	public final void copyMetadata(File newFile, String width, String height) {
		try {
			ExifInterface out = new ExifInterface(newFile.getAbsolutePath());
			// If this file had no readable EXIF, copyTags writes nothing and only the size is set.
			copyTags(exif, out);
			out.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width);
			out.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, height);
			out.saveAttributes();
		} catch (IOException e) {
			LOG.error(AndroidImageMetadataProvider.class, "Unable to copy metadata to " + newFile, e);
		}
	}

	private static void copyTags(ExifInterface from, ExifInterface to) {
		if (from == null) {
			return;
		}
		for (String tag : COPIED_TAGS) {
			String value = from.getAttribute(tag);
			// Tags missing from the source are skipped, so the target keeps any value it already
			// had.
			if (value != null) {
				to.setAttribute(tag, value);
			}
		}
	}

	/**
	 * Degrees as the EXIF rational "d/1,m/1,s/1000", e.g. 47.5 gives "47/1,30/1,0/1000".
	 */
	private static String toDms(double degrees) {
		degrees = Math.abs(degrees);
		int d = (int) degrees;
		double minutes = (degrees - d) * 60;
		int m = (int) minutes;
		// Seconds are kept in thousandths. Example: -33.8688 gives 33 degrees and 52.128 minutes,
		// which becomes "33/1,52/1,7680/1000".
		return d + "/1," + m + "/1," + Math.round((minutes - m) * 60000) + "/1000";
	}
}
