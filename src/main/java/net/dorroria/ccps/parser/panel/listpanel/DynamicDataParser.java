/*
 * Reads a DynamicData element into a widget the caller already owns. An OnLoad child becomes the
 * widget's dynamic on-load action. A Template child becomes a list of references, each wrapping
 * either an inline widget element or a WidgetRef, kept in document order. Once the closing
 * DynamicData tag is reached, the widget is marked dynamic.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.action.ActionParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DynamicDataParser {
    public static void handleDynamicDataElement(final XmlPullParser parser, Widget dynamicWidget) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !parser.getName().equals("DynamicData")) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("OnLoad")) {
                    // The cast requires ActionParser to return an OnLoad for this element; any
                    // other action type raises ClassCastException.
                    dynamicWidget.setDynamicOnLoad((OnLoad) ActionParser.handleActionElement(parser));
                } else if (parser.getName().equals("Template")) {
                    // Each Template gets a fresh list, so a second Template element replaces the
                    // first instead of adding to it.
                    List<RefWidget> template = new ArrayList<>();

                    int internalEventType = parser.getEventType();
                    // Stops at the Template end tag; the outer loop's next() then steps past it.
                    // Start tags that are neither widgets nor WidgetRef are skipped.
                    while ((internalEventType != XmlPullParser.END_TAG) || !parser.getName().equals("Template")) {
                        if (internalEventType == XmlPullParser.START_TAG) {
                            if (WidgetParser.isWidgetElement(parser.getName())) {
                                template.add(new RefWidget(WidgetParser.handleWidgetElement(parser)));
                            } else if (parser.getName().equals("WidgetRef")) {
                                template.add(new RefWidget(RefParser.handleRefElement(parser)));
                            }
                        }
                        internalEventType = parser.next();
                    }

                    dynamicWidget.setTemplate(template);
                }
            }

            eventType = parser.next();
        }

        // Reached only after the whole element is consumed, and called even when neither OnLoad
        // nor Template appeared.
        dynamicWidget.setDynamic();
    }
}
