/*
 * Reads a GroundOverlay element into a GroundOverlay object, filling its region level of detail,
 * icon and lat/lon box. Each recognised child is read by an inner loop that runs to that child's
 * end tag on the same parser, then the outer loop advances to the next event. Children it does not
 * recognise are stepped over.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.GroundOverlay;
import net.dorroria.ccps.kml.obj.Lod;
import net.dorroria.ccps.kml.obj.Region;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GroundOverlayParser {

	/**
	 * Fields stay unset when their element is absent, and the method returns on the GroundOverlay
	 * end tag.
	 */
	public static GroundOverlay handleGroundOverlayElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

		GroundOverlay groundOverlay = new GroundOverlay();

		int eventType = xmlParser.getEventType();
		while (!(eventType == XmlPullParser.END_TAG && "GroundOverlay".equals(xmlParser.getName()))) {

			if (eventType == XmlPullParser.START_TAG) {

				if ("Region".equals(xmlParser.getName())) {

					Region region = new Region();
					eventType = xmlParser.getEventType();
					// Only Lod children are read, and a Region without one is still stored.
					while (!(eventType == XmlPullParser.END_TAG && "Region".equals(xmlParser.getName()))) {
						if (eventType == XmlPullParser.START_TAG && "Lod".equals(xmlParser.getName())) {
							Lod lod = new Lod();
							eventType = xmlParser.getEventType();
							while (!(eventType == XmlPullParser.END_TAG && "Lod".equals(xmlParser.getName()))) {
								if (eventType == XmlPullParser.START_TAG) {
									// Each start tag is tried against the value names in turn, and
									// the first non-null value picks the field; a non-integer
									// value makes Integer.parseInt throw NumberFormatException out
									// of this method.
									String minLodPixels = Util.getSimpleElementValue("minLodPixels", xmlParser);
									if (minLodPixels != null) {
										lod.minLodPixels = Integer.parseInt(minLodPixels);
									} else {
										String maxLodPixels = Util.getSimpleElementValue("maxLodPixels", xmlParser);
										if (maxLodPixels != null) {
											lod.maxLodPixels = Integer.parseInt(maxLodPixels);
										}
									}
								}
								eventType = xmlParser.next();
							}
							// If a Region holds several Lod elements, the last one is kept.
							region.levelOfDetail = lod;
						}
						eventType = xmlParser.next();
					}
					groundOverlay.region = region;

				} else if ("Icon".equals(xmlParser.getName())) {

					// IconParser returns with the parser on the Icon end tag, and the outer loop
					// moves past it.
					groundOverlay.icon = IconParser.handleIconElement(xmlParser);

				} else if ("LatLonBox".equals(xmlParser.getName())) {

					// North and south set the Y bounds (latitude) and east and west set the X
					// bounds (longitude); for example, north 45 and south 40 give maxY 45 and minY
					// 40.
					Envelope envelope = new Envelope(SRS.EPSG4326);
					eventType = xmlParser.getEventType();
					while (!(eventType == XmlPullParser.END_TAG && "LatLonBox".equals(xmlParser.getName()))) {
						if (eventType == XmlPullParser.START_TAG) {
							String north = Util.getSimpleElementValue("north", xmlParser);
							if (north != null) {
								envelope.setMaxY(Util.quickParseDouble(north));
							} else {
								String south = Util.getSimpleElementValue("south", xmlParser);
								if (south != null) {
									envelope.setMinY(Util.quickParseDouble(south));
								} else {
									String east = Util.getSimpleElementValue("east", xmlParser);
									if (east != null) {
										envelope.setMaxX(Util.quickParseDouble(east));
									} else {
										String west = Util.getSimpleElementValue("west", xmlParser);
										if (west != null) {
											envelope.setMinX(Util.quickParseDouble(west));
										}
									}
								}
							}
						}
						eventType = xmlParser.next();
					}
					groundOverlay.latLonBox = envelope;

				}
			}
			eventType = xmlParser.next();
		}

		return groundOverlay;
	}

}
