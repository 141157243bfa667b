/*
 * Fills a map panel from the current XML element by running the generic widget parsing and then
 * the generic panel parsing on the same parser, in that order.
 */
package net.dorroria.ccps.parser.panel.map;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MapPanelParser {
    public static void handleMapPanelElement(MapPanel mapPanel, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        WidgetParser.parseBasicWidget(xmlPullParser, mapPanel);
        PanelParser.parseBasicPanel(xmlPullParser, mapPanel);
    }
}
