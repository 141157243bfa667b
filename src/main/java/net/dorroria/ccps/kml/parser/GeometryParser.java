/*
 * Reads KML geometry elements from a pull parser and builds Point, LineString, LinearRing, Polygon
 * or MultiGeometry objects, all in the EPSG4326 reference system. handleGeometryElement walks
 * events until it meets the end tag of any geometry element and acts on the start tags it passes;
 * Polygon boundaries and MultiGeometry children are read by calling it again on the same parser.
 * parsePoints moves forward to a coordinates element and turns its text into points with a small
 * character state machine. Every method shares the one parser and returns with it on some end tag,
 * so callers continue from that position.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GeometryParser {

	/**
	 * States of the coordinate scanner: IN_WS between tuples, IN_X and IN_Y while collecting those
	 * numbers, SKIP while discarding the rest of a tuple (such as a Z value) up to the next
	 * whitespace.
	 */
	private enum ParsingState {
		IN_WS, IN_X, IN_Y, SKIP
	}

	/**
	 * The match is case-sensitive, and handleGeometryElement also uses this check as its stop
	 * condition.
	 */
	public static boolean isGeometryElement(String elementName) {
		return "LineString".equals(elementName) || "LinearRing".equals(elementName) || "MultiGeometry".equals(elementName)
				|| "Point".equals(elementName) || "Polygon".equals(elementName);
	}

	/**
	 * Returns null when a geometry end tag is reached before any geometry was built; the
	 * MultiGeometry branch relies on that null to detect its own closing tag.
	 */
	public static Geometry handleGeometryElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

		Geometry result = null;
		int eventType = xmlParser.getEventType();
		// Stops at the end tag of any geometry element, so a nested LinearRing or LineString ends
		// a recursive call at its own closing tag.
		while (!(eventType == XmlPullParser.END_TAG && isGeometryElement(xmlParser.getName()))) {

			if (eventType == XmlPullParser.START_TAG) {

				if ("Point".equals(xmlParser.getName())) {

					List<Point> points = parsePoints(xmlParser);
					if (points != null && points.size() > 0) {
						result = points.get(0);
						// The first point is returned once the parser reaches the Point's end tag; a
						// Point with several tuples keeps only the first.
						eventType = xmlParser.getEventType();
						while (!(eventType == XmlPullParser.END_TAG && "Point".equals(xmlParser.getName()))) {
							eventType = xmlParser.next();
						}
						break;
					}

				} else if ("Polygon".equals(xmlParser.getName())) {

					// The polygon is created before its boundary is known, so a Polygon without a
					// readable outer ring is still returned, just without a shell.
					result = new Polygon(SRS.EPSG4326);
					LinearRing linearRing = null;
					eventType = xmlParser.getEventType();
					while (!(eventType == XmlPullParser.END_TAG && "outerBoundaryIs".equals(xmlParser.getName()))) {
						if (eventType == XmlPullParser.START_TAG && "outerBoundaryIs".equals(xmlParser.getName())) {
							xmlParser.next();
							// The recursive call stops on the ring's end tag, and this loop then
							// advances to the outerBoundaryIs end tag.
							Geometry geometry = GeometryParser.handleGeometryElement(xmlParser);
							if (geometry != null && geometry instanceof LinearRing) {
								linearRing = (LinearRing) geometry;
							}
						}
						eventType = xmlParser.next();
					}
					if (linearRing != null) {
						((Polygon) result).setShell(linearRing);
					}

				} else if ("LinearRing".equals(xmlParser.getName())) {

					List<Point> points = parsePoints(xmlParser);
					if (points != null && points.size() > 0) {
						result = new LinearRing(SRS.EPSG4326, points);
					}

				} else if ("LineString".equals(xmlParser.getName())) {

					List<Point> points = parsePoints(xmlParser);
					if (points != null && points.size() > 0) {
						result = new LineString(SRS.EPSG4326, points);
					}

				} else if ("MultiGeometry".equals(xmlParser.getName())) {

					Set<Geometry> geometries = null;
					// Steps off the MultiGeometry start tag so the first recursive call does not
					// read this element again.
					xmlParser.next();
					boolean done = false;
					Geometry first = null;
					while (!done) {
						// Each call parses one child and stops on its end tag; once the next event
						// is the MultiGeometry end tag, the call returns null at once and the loop
						// ends.
						Geometry geometry = handleGeometryElement(xmlParser);
						if (geometry != null) {
							if (first != null) {
								if (geometries == null) {
									// The set is created only when a second child appears, so a
									// single child is returned on its own rather than wrapped;
									// LinkedHashSet keeps document order.
									geometries = new LinkedHashSet<Geometry>();
									geometries.add(first);
								}
								geometries.add(geometry);
							} else {
								first = geometry;
							}
							xmlParser.next();
						} else {
							done = true;
						}
					}
					if (geometries != null && geometries.size() > 0) {
						result = new MultiGeometry(SRS.EPSG4326, geometries);
					} else {
						result = first;
					}
					// the parser already sits on the closing tag, so re-check it without advancing
					eventType = xmlParser.getEventType();
					continue;

				} else if ("innerBoundaryIs".equals(xmlParser.getName())) {

					// Holes are attached only when the current result is a Polygon; the list is
					// created on the first hole.
					Geometry geometry = parseInnerBoundary(xmlParser);
					if (geometry != null && result instanceof Polygon) {
						Collection<Geometry> holes = ((Polygon) result).getHoles();
						if (holes == null) {
							holes = new ArrayList<Geometry>();
							((Polygon) result).setHoles(holes);
						}
						holes.add(geometry);
					}

				}

			}
			eventType = xmlParser.next();
		}

		return result;
	}

	private static LinearRing parseInnerBoundary(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

		LinearRing linearRing = null;
		int eventType = xmlParser.getEventType();
		// Runs to the innerBoundaryIs end tag; if it holds several rings, the last one is kept.
		while (!(eventType == XmlPullParser.END_TAG && "innerBoundaryIs".equals(xmlParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG && "innerBoundaryIs".equals(xmlParser.getName())) {
				xmlParser.next();
				Geometry geometry = handleGeometryElement(xmlParser);
				if (geometry != null && geometry instanceof LinearRing) {
					linearRing = (LinearRing) geometry;
				}
			}
			eventType = xmlParser.next();
		}

		return linearRing;
	}

	private static List<Point> parsePoints(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

		List<Point> result = null;
		int eventType = xmlParser.getEventType();
		// Scans forward to the first coordinates start tag; the result is null if the coordinates
		// end tag is reached first.
		while (!(eventType == XmlPullParser.END_TAG && "coordinates".equals(xmlParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG && "coordinates".equals(xmlParser.getName())) {

				String coordinates = Util.getSimpleElementValue("coordinates", xmlParser);

				// coordinates are whitespace-separated tuples like X,Y or X,Y,Z; anything after Y is skipped

				result = new ArrayList<Point>();

				// Example trace of "1.5,2.5,0 3,4": IN_X collects 1.5, the comma switches to IN_Y,
				// the next comma adds (1.5, 2.5) and enters SKIP, the space returns to IN_WS, then
				// "3,4" ends in IN_Y and is added after the loop.
				ParsingState state = ParsingState.IN_WS;
				StringBuilder coordinate = new StringBuilder(20);
				int len = coordinates.length();
				// x keeps its value between tuples and is replaced each time a comma ends an X.
				Double x = null;
				for (int i = 0; i < len; i++) {
					char c = coordinates.charAt(i);
					if (state == ParsingState.IN_WS) {
						if (!Character.isWhitespace(c)) {
							state = ParsingState.IN_X;
							coordinate.setLength(0);
							coordinate.append(c);
						}
					} else if (state == ParsingState.IN_X) {
						if (c == ',') {
							// quickParseDouble turns the collected X text into a number when its
							// comma is reached.
							x = Util.quickParseDouble(coordinate.toString());
							coordinate.setLength(0);
							state = ParsingState.IN_Y;
						} else {
							coordinate.append(c);
						}
					} else if (state == ParsingState.IN_Y) {
						if (c == ',') {
							Double y = Util.quickParseDouble(coordinate.toString());
							result.add(new Point(SRS.EPSG4326, x, y));
							coordinate.setLength(0);
							state = ParsingState.SKIP;
						} else if (Character.isWhitespace(c)) {
							Double y = Util.quickParseDouble(coordinate.toString());
							result.add(new Point(SRS.EPSG4326, x, y));
							coordinate.setLength(0);
							state = ParsingState.IN_WS;
						} else {
							coordinate.append(c);
						}
					} else if (state == ParsingState.SKIP) {
						if (Character.isWhitespace(c)) {
							state = ParsingState.IN_WS;
						}
					}
				}

				// handle the scenario where the last coordinate is X,Y without a trailing space
				if (state == ParsingState.IN_Y && x != null && coordinate.length() > 0) {
					Double y = Util.quickParseDouble(coordinate.toString());
					result.add(new Point(SRS.EPSG4326, x, y));
					coordinate.setLength(0);
				}

				// Only the first coordinates element is read in each call.
				break;
			}
			eventType = xmlParser.next();
		}

		return result;
	}

}
