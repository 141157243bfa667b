package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.BalloonStyle;
import net.dorroria.ccps.kml.obj.LineStyle;
import net.dorroria.ccps.kml.obj.PolyStyle;
import net.dorroria.ccps.kml.obj.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StyleParser {

    /**
     * This method will create and populate a {@link Style} instance from the
     * elements of the {@link XmlPullParser} instance currently being read from.
     * That is, it builds the {@link Style} instance that this parser instance
     * has stopped on.
     *
     * @param parser The {@link XmlPullParser} currently pointing at a start tag
     * with a name named "Style".
     *
     * @return The parsed {@link Style} object.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static Style handleStyleElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Style style = new Style();

        //set the id of the style if present
        int idIndex = Util.getAttributeIndex(parser, "id");
        if (idIndex >= 0) {
            style.id = parser.getAttributeValue(idIndex);
        }

        //begin handling style element
        for (int eventType = parser.getEventType();
                (eventType == XmlPullParser.END_TAG && "Style".equals(parser.getName())) == false;
                eventType = parser.next()) {
            //handle children of style element if any
            if (eventType == XmlPullParser.START_TAG) {
                if ("LineStyle".equals(parser.getName())) {
                    //begin handling of LineStyle element present in Style
                    LineStyle lineStyle = new LineStyle();
                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "LineStyle".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            //handle sub elements of LineStyle Element
                            String width = Util.getSimpleElementValue("width", parser);
                            if (width != null) {
                                lineStyle.width = Double.parseDouble(width);
                            }
                            String color = Util.getSimpleElementValue("color", parser);
                            if (color != null) {
                                lineStyle.color = color;
                            }
                            /*
                             * TODO add support for ObjectExtentions element of
                             * LineStyle
                             */
                        }
                    }
                    //end handling of LineStyle element present in Style
                    style.lineStyle = lineStyle;
                } else if ("PolyStyle".equals(parser.getName())) {
                    //begin handling of PolyStyle element present in Style
                    PolyStyle polyStyle = new PolyStyle();
                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "PolyStyle".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            //handle sub elements of PolyStyle Element
                            String color = Util.getSimpleElementValue("color", parser);
                            if (color != null) {
                                polyStyle.color = color;
                            }
                            String fill = Util.getSimpleElementValue("fill", parser);
                            if (fill != null) {
                                fill = fill.trim();
                                polyStyle.fill = "true".equalsIgnoreCase(fill)
                                        || (!"false".equalsIgnoreCase(fill)
                                        && Double.valueOf(Double.parseDouble(fill)).equals(1D));
                            }
                            /*
                             * TODO add support for outline and
                             * ObjectExtentions
                             */
                        }
                    }
                    //end handling of PolyStyle element present in Style
                    style.polyStyle = polyStyle;
                } else if ("BalloonStyle".equals(parser.getName())) {
                    BalloonStyle balloonStyle = new BalloonStyle();
                    for (eventType = parser.getEventType();
                            (eventType == XmlPullParser.END_TAG && "BalloonStyle".equals(parser.getName())) == false;
                            eventType = parser.next()) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String text = Util.getSimpleElementValue("text", parser);
                            if (text != null) {
                                balloonStyle.text = text;
                            }
                            /*
                             * TODO: add support for other elements
                             */
                        }
                    }
                    style.balloonStyle = balloonStyle;
                } else if ("IconStyle".equals(parser.getName())) {
                    style.iconStyle = IconStyleParser.handleIconStyleElement(parser);
                }
            }
        }
        //end handling of style element

        return style;
    }
}
