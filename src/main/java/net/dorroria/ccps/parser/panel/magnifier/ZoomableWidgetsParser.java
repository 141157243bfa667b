package net.dorroria.ccps.parser.panel.magnifier;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helper that collects the text entries of a ZoomableWidgets element into a set.
 */
public final class ZoomableWidgetsParser {
    public static void handleZoomableWidgetsElement(XmlPullParser xmlPullParser, LinkedHashSet<String> zoomableWidgetIds) throws XmlPullParserException, IOException {
        // Consumes events through the closing ZoomableWidgets tag, so the parser is
        // left on that tag.
        for (int currentEvent = xmlPullParser.getEventType(); !(currentEvent == XmlPullParser.END_TAG && xmlPullParser.getName().equals("ZoomableWidgets")); currentEvent = xmlPullParser.next()) {
            // Each TEXT event adds one id; a repeated id is kept once, in first-seen order.
            if (currentEvent == XmlPullParser.TEXT) {
                zoomableWidgetIds.add(xmlPullParser.getText());
            }
        }
    }
}
