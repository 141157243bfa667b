/*
 * Reads an audio or video file's metadata through one MediaMetadataRetriever opened in the
 * constructor, and turns its raw strings into what the base provider exposes. The date is parsed
 * as a compact UTC timestamp, the location is pulled from a signed latitude/longitude string, and
 * duration, width and height are passed through unparsed.
 */
package net.dorroria.ccps.media;

import android.media.MediaMetadataRetriever;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.DateUtils;

public final class AndroidAudioMetadataProvider extends AudioMetadataProvider {
	
	private static final Pattern LOCATION_PATTERN = Pattern.compile("([-+]\\d+\\.\\d+)([-+]\\d+\\.\\d+)");
	/**
	 * Shared by all instances, so parse runs while synchronized on it, because SimpleDateFormat
	 * keeps mutable state.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault());
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Zulu"));
	}

	private MediaMetadataRetriever mediaMetadataRetriever;
	
	public AndroidAudioMetadataProvider(java.io.File audioFile) {
		super(audioFile);
		mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(audioFile.getAbsolutePath());
	}

	@Override
	public final Date getCreateModifyDate() {
		Date result;
		final String dateString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		if (dateString == null) {
			return null;
		}
		try {
			synchronized (DATE_FORMAT) {
				result = DATE_FORMAT.parse(dateString);
			}
		} catch (ParseException e) {
			// A string that does not fit the compact pattern gets a second attempt through
			// DateUtils.
			result = DateUtils.getDateForString(dateString);
		}
		return result;
	}

	@Override
	public final Point getLocation() {
		final String locationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
		if (locationString != null) {
			// Both coordinates need an explicit sign and a decimal point; otherwise find fails and
			// null is returned.
			Matcher matcher = LOCATION_PATTERN.matcher(locationString);
			// group 1 is the latitude, group 2 the longitude
			if (matcher.find()) {
				// The Point takes longitude before latitude, so for +12.5-3.25 it gets -3.25 and
				// then 12.5.
				return new Point(SRS.EPSG4326, Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(1)));
			}
		}
		return null;
	}

	@Override
	public final String getDuration() {
		return mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	}

	@Override
	public final String getWidth() {
		return mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
	}

	@Override
	public final String getHeight() {
		return mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	}

}
