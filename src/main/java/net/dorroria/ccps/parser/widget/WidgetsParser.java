/*
 * Fills a caller-supplied list with the widgets declared inside a Widgets element. Inline
 * definitions and WidgetRef references alike are wrapped in a RefWidget and appended in document
 * order.
 */
package net.dorroria.ccps.parser.widget;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.parser.RefParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WidgetsParser {

    public static void handleWidgetsElement(final XmlPullParser parser, final List<RefWidget> widgets) throws XmlPullParserException, IOException {

        // Advances one event before the scan, so the event current on entry is never examined as a
        // child.
        parser.next();
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG ||
                !parser.getName().equals(WidgetsParser.WIDGETS); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // Inline widgets are checked before WidgetRef. Any other start tag is skipped but
                // its content is still scanned, so widget elements nested inside it are still
                // collected, up to the first Widgets end tag.
                if (WidgetParser.isWidgetElement(parser.getName())) {
                    final Widget widget = WidgetParser.handleWidgetElement(parser);
                    widgets.add(new RefWidget(widget));
                } else if (parser.getName().equals(WidgetsParser.WIDGETREF)) {
                    widgets.add(new RefWidget(RefParser.handleRefElement(parser)));
                }
            }
        }

    }

    private static final String WIDGETREF = "WidgetRef";

    private static final String WIDGETS = "Widgets";
}
