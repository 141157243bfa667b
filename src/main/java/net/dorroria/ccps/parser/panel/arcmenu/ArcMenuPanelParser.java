/*
 * Builds an arc menu panel from an XML pull parser that sits on an ArcMenuPanel element. The
 * panel's basic widget attributes are read first. Events are then walked up to the panel's closing
 * tag, and each ArcMenuItem child becomes an item with an optional name, image and hover image.
 * Items are appended to the panel's own item list in document order. Nested Text, Image and
 * HoverImage elements go to the shared text and image parsers, each given the name of the element
 * it is reading.
 */
package net.dorroria.ccps.parser.panel.arcmenu;

import java.io.IOException;
import java.util.LinkedList;

import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuItem;
import net.dorroria.ccps.obj.panel.arcmenu.ArcMenuPanel;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ArcMenuPanelParser {
    public static ArcMenuPanel handleArcMenuPanelElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        ArcMenuPanel arcMenuPanel = PanelFactory.getArcMenuPanel();
        WidgetParser.parseBasicWidget(parser, arcMenuPanel);

        int eventType = parser.getEventType();
        // The loop stops only at an end tag named ArcMenuPanel; children other than ArcMenuItem
        // are stepped over event by event without being read.
        while ((eventType != XmlPullParser.END_TAG) || !parser.getName().equals("ArcMenuPanel")) {
            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("ArcMenuItem")) {
                LinkedList<ArcMenuItem> menuItems = arcMenuPanel.getMenuItems();
                ArcMenuItem arcMenuItem = PanelFactory.getArcMenuItem();
                WidgetParser.parseBasicWidget(parser, arcMenuItem);

                int internalEventType = parser.getEventType();
                // The inner loop consumes events up to the item's closing tag, so the outer
                // parser.next() then moves past that tag; unrecognised children of an item are
                // ignored.
                while ((internalEventType != XmlPullParser.END_TAG) || !parser.getName().equals("ArcMenuItem")) {
                    if (internalEventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("Text")) {
                            arcMenuItem.setName(TextParser.handleTextElement(parser, "Text"));
                        } else if (parser.getName().equals("Image")) {
                            arcMenuItem.setImage(ImageParser.handleImageElement(parser, "Image"));
                        } else if (parser.getName().equals("HoverImage")) {
                            arcMenuItem.setHoverImage(ImageParser.handleImageElement(parser, "HoverImage"));
                        }
                    }
                    internalEventType = parser.next();
                }

                // The item is added only after its closing tag is reached, so it already holds its
                // name and images when the list receives it.
                menuItems.add(arcMenuItem);
            }

            eventType = parser.next();
        }

        return arcMenuPanel;
    }
}
