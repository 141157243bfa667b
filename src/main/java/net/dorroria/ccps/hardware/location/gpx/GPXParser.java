/*
 * Turns a GPX XML stream into a GPX tree, reading it one pull-parser event at a time. handleEvent
 * keeps cursor fields for the current track, segment and point, so nested elements attach to the
 * right parent. It gathers text into a buffer that end tags read. The metadata and author flags
 * decide which name and desc elements are kept. Each parseGpxStream call builds a new GPXParser,
 * so no state carries over from one stream to the next.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;

import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {

	private static final Logger LOG = LoggerFactory.IMPL;

	private StringBuilder sb = new StringBuilder();
	private boolean insideMetadata = false;
	private boolean insideAuthor = false;
	private GPXTrack curTrack = null;
	private GPXTrackSegment curTrackSeg = null;
	private GPXTrackPoint curTrackPoint = null;
	private GPX gpx = new GPX();

	private GPXParser() {
	}

	/**
	 * On an XML or I/O error the call logs it and returns the partly built tree, which may have
	 * fewer tracks or none. A malformed number in lat, lon or ele throws NumberFormatException,
	 * which is not caught here.
	 */
	public static GPX parseGpxStream(InputStream gpxStream) {

		GPXParser parser = new GPXParser();

		Reader reader = null;
		try {
			// Decodes the stream with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(gpxStream));
			XmlPullParser xmlParser = XmlPullParserFactory.getXmlPullParser(reader);
			@SuppressWarnings("unused")
			int eventType = xmlParser.getEventType();
			// Handles the current event before advancing, so the first event is not skipped.
			do {
				parser.handleEvent(xmlParser);
			} while (xmlParser.next() != XmlPullParser.END_DOCUMENT);
			parser.handleEvent(xmlParser); // Last element
		} catch (XmlPullParserException e) {
			LOG.error(GPXParser.class, e.getMessage(), e);
		} catch (IOException e) {
			LOG.error(GPXParser.class, e.getMessage(), e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					LOG.error(GPXParser.class, e.getMessage(), e);
				}
		}

		return parser.gpx;
	}

	private void handleEvent(XmlPullParser xmlParser) throws XmlPullParserException {

		final int eventType = xmlParser.getEventType();

		if (eventType == XmlPullParser.START_TAG) {

			String name = xmlParser.getName();
			if ("metadata".equals(name)) {
				insideMetadata = true;
			} else if (insideMetadata && "author".equals(name)) {
				insideAuthor = true;
			} else if ("trk".equals(name)) {
				curTrack = new GPXTrack();
				gpx.tracks.add(curTrack);
			} else if (curTrack != null && "trkseg".equals(name)) {
				curTrackSeg = new GPXTrackSegment();
				curTrack.trackSegments.add(curTrackSeg);
			} else if (curTrackSeg != null && "trkpt".equals(name)) {
				curTrackPoint = new GPXTrackPoint();
				curTrackSeg.trackPoints.add(curTrackPoint);
				for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
					String attributeName = xmlParser.getAttributeName(i);
					if ("lat".equals(attributeName)) {
						curTrackPoint.lat = Double.parseDouble(xmlParser.getAttributeValue(i));
					} else if ("lon".equals(attributeName)) {
						curTrackPoint.lon = Double.parseDouble(xmlParser.getAttributeValue(i));
					}
				}
			}

			// Clearing the buffer at every start tag means only text after the most recent tag
			// counts, so text before a child element is thrown away.
			sb.setLength(0);

		} else if (eventType == XmlPullParser.END_TAG) {

			String name = xmlParser.getName();
			if ("metadata".equals(name)) {
				insideMetadata = false;
			} else if (insideMetadata && "author".equals(name)) {
				insideAuthor = false;
			} else if (insideMetadata && !insideAuthor && "name".equals(name)) {
				gpx.name = sb.toString().trim();
			} else if (insideMetadata && "desc".equals(name)) {
				gpx.description = sb.toString().trim();
			} else if ("trk".equals(name)) {
				curTrack = null;
			} else if (curTrack != null && curTrackSeg == null && "name".equals(name)) {
				gpx.name = sb.toString().trim();
			} else if (curTrack != null && curTrackSeg == null && "desc".equals(name)) {
				gpx.description = sb.toString().trim();
			} else if (curTrack != null && "trkseg".equals(name)) {
				curTrackSeg = null;
			} else if (curTrackSeg != null && "trkpt".equals(name)) {
				curTrackPoint = null;
			} else if (curTrackPoint != null && "ele".equals(name)) {
				// Example: for <trkpt lat="1" lon="2"><ele>5</ele></trkpt>, the trkpt start tag
				// creates the point and the ele start tag clears the buffer. The text "5" is then
				// collected and stored here as 5.0, before the trkpt end tag clears curTrackPoint.
				curTrackPoint.ele = Double.parseDouble(sb.toString().trim());
			}

			sb.setLength(0);

		} else if (eventType == XmlPullParser.TEXT) {

			sb.append(xmlParser.getText());
		}
	}
}
