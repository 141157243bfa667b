/*
 * Turns an HTML-style image map string into an ImageMap whose areas carry screen-pixel geometry,
 * tooltip text and a link. parse walks the pull events once. A map start tag with a name attribute
 * creates the result, and each later area start tag becomes an Area appended to it. An area's
 * shape and coords become geometry through parsePoint and parsePoints, and its href is refined by
 * parseHref. Any exception stops the walk and is logged, and whatever map was built so far, or
 * null, is returned.
 */
package net.dorroria.ccps.parser.panel.map.overlay;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.ImageMap;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.XmlPullParser;
import net.dorroria.ccps.parser.XmlPullParserFactory;

public class ImageMapParser
{
    private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Accepted shape values, matched after upper-casing; any other value makes valueOf throw,
	 * which ends the whole parse through the outer catch.
	 */
	private static enum Shape
	{
		DEFAULT, RECT, CIRCLE, POLY
	}

	public static ImageMap parse(String imageMapXml)
	{
        ImageMap result = null;

        // Null input returns null without logging anything.
        if (imageMapXml != null)
        {
            try
            {
                XmlPullParser xmlParser = XmlPullParserFactory.getXmlPullParser(new StringReader(imageMapXml));
                int event = xmlParser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT)
                {
                    switch(event) {
						// start tag
						case XmlPullParser.START_TAG :
						{
                            // A second named map tag replaces the result and drops the areas
                            // collected so far; a map tag without a name leaves the result as it
                            // was.
                            if ("map".equals(xmlParser.getName()))
                            {
                                int nameIdx = Util.getAttributeIndex(xmlParser, "name");

                                if (nameIdx >= 0)
                                    result = new ImageMap(xmlParser.getAttributeValue(nameIdx));
                            }
                            else if ("area".equals(xmlParser.getName()) && result != null)
                            {
                                // Only reached once a named map exists, so areas that come before
                                // it are skipped.
                                ImageMap.Area area = new ImageMap.Area();
                                
                                int idIdx = Util.getAttributeIndex(xmlParser, "id");
                                
                                if (idIdx >= 0)
                                {
                                    area.id = xmlParser.getAttributeValue(idIdx);
                                }

                                int titleIdx = Util.getAttributeIndex(xmlParser, "title");

                                if (titleIdx >= 0)
                                {
                                    // Each br tag with its surrounding whitespace becomes a
                                    // newline and each backslash-quote becomes a plain quote, so
                                    // "Line one <br> it\'s" gives "Line one", a newline, then
                                    // "it's".
                                    area.setText(xmlParser.getAttributeValue(titleIdx).replaceAll("\\s*\\<br\\>\\s*", "\n").replace("\\'", "'"));
                                }

                                int shapeIdx = Util.getAttributeIndex(xmlParser, "shape");
                                int coordsIdx = Util.getAttributeIndex(xmlParser, "coords");

                                // Geometry is set only when both shape and coords are present;
                                // otherwise the area keeps whatever geometry it was constructed
                                // with.
                                if (shapeIdx >= 0 && coordsIdx >= 0)
                                {
                                    String shape = xmlParser.getAttributeValue(shapeIdx);
                                    String coordsStr = xmlParser.getAttributeValue(coordsIdx);

                                    Shape shp = Shape.valueOf(shape.toUpperCase(Locale.ENGLISH));
									String[] coords = coordsStr != null ? coordsStr.split(",") : null;
									Geometry geometry = null;
									
                                    switch(shp)
                                    {
										case RECT :
                                        {
                                            if (coords != null)
                                            {
												// Coords are x1,y1,x2,y2; fewer than four values
												// throws and aborts the parse.
												Point p1 = parsePoint(coords[0], coords[1]);
												Point p2 = parsePoint(coords[2], coords[3]);

												// Corners pair x1 with y2 and x2 with y1, so
												// "10,20,30,40" gives corners (10,40) and (30,20).
												Point wc1 = new Point(SRS.SCREEN_PIXELS, p1.getX(), p2.getY());
                                                Point wc2 = new Point(SRS.SCREEN_PIXELS, p2.getX(), p1.getY());

                                                geometry = new Envelope(SRS.SCREEN_PIXELS, wc1, wc2);
                                            }

                                            break;
										}
										case CIRCLE :
                                        {
                                            if (coords != null)
                                            {
												// Coords are centre x, centre y and radius, so
												// "5,5,3" is a circle at (5,5) with radius 3.
												Point cc = parsePoint(coords[0], coords[1]);

                                                geometry = new Circle(SRS.SCREEN_PIXELS, cc, Double.parseDouble(coords[2]));
                                            }

                                            break;
										}
										case POLY :
                                        {
											// The flat x,y list becomes the ring's points in
											// order, so "0,0,4,0,4,3" gives (0,0), (4,0) and
											// (4,3).
											List<Point> points = parsePoints(coords);

                                            geometry = new Polygon(SRS.SCREEN_PIXELS, new LinearRing(SRS.SCREEN_PIXELS, points), null);

                                            break;
										}
                                        // A default shape leaves geometry null, and that null is
                                        // then stored on the area.
                                        case DEFAULT :
                                        {
											break;
                                        }
                                    }

                                    area.geometry = geometry;
                                }

                                int hrefIdx = Util.getAttributeIndex(xmlParser, "href");
                                int onclickIdx = Util.getAttributeIndex(xmlParser, "onClick");

                                // onClick is read only when href exists; an area without href
                                // keeps its constructed href.
                                if (hrefIdx >= 0)
                                {
                                    String href = xmlParser.getAttributeValue(hrefIdx);
                                    String onclick = onclickIdx >= 0 ? xmlParser.getAttributeValue(onclickIdx) : null;

                                    area.href = parseHref(href, onclick);
                                }

                                // The area is added even when it has no geometry or href.
                                result.areas.add(area);
                            }

                            break;
						}
						default:
							break;
                    }

                    event = xmlParser.next();
                }
            }
            catch(Exception e)
            {
                // Parsing stops here, and a map built before the failure is still returned.
                LOG.error(ImageMapParser.class, "Faile to parse imageMapXml: " + imageMapXml, e);
            }
        }

        return result;
	}

	/**
	 * Consecutive entries are paired as x and y; an odd count throws when the last x has no
	 * partner.
	 */
	private static List<Point> parsePoints(String[] ptStrs)
	{
		List<Point> pts = new ArrayList<Point>(ptStrs.length / 2);
		
        for(int x = 0; x < ptStrs.length; x = x + 2)
		    pts.add(parsePoint(ptStrs[x], ptStrs[x + 1]));

		return pts;
	}

	/**
	 * Trimming allows coords like "10, 20"; non-numeric text throws NumberFormatException up to
	 * parse.
	 */
	private static Point parsePoint(String strX, String strY)
	{
        return new Point(SRS.SCREEN_PIXELS,  Double.parseDouble(strX.trim()), Double.parseDouble(strY.trim()));
	}

	/**
	 * When href mentions javascript and onclick opens a window, the text between the first two
	 * single quotes of onclick is returned. For example, "javascript:window.open('a.html','w')"
	 * gives a.html. In every other case href comes back unchanged. A null onclick, or a missing
	 * closing quote, throws inside the try, so the error is logged and the original href is
	 * returned.
	 */
	private static String parseHref(String href, String onclick)
    {
        try
        {
            if (href.contains("javascript") && onclick.startsWith("javascript:window.open('"))
            {
				String url = onclick.substring(onclick.indexOf('\'') + 1);

                href = url.substring(0, url.indexOf('\''));
            }
        }
        catch(Exception e)
        {
            LOG.error(ImageMapParser.class, "Faile to parse href: " + href + " onclick: " + onclick, e);
        }
        
        return href;
    }
}
