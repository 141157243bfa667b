/*
 * Parses a WidgetListItem. The shared list item content loop reads its name, description and
 * image. A callback turns any widget element or WidgetRef child into the widget the item wraps.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.WidgetListItem;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.parser.RefParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WidgetListItemParser {
    public static WidgetListItem handleWidgetListItemElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final WidgetListItem listItem = new WidgetListItem();

        ListItemParser.handleListItemElement(parser, listItem, "WidgetListItem", new UnknownElementCallback() {
            @Override
            public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
                // Both branches wrap their result in RefWidget, so the item holds the same type
                // either way; a later widget child replaces an earlier one.
                if (WidgetParser.isWidgetElement(parser.getName())) {
                    listItem.setWidget(new RefWidget(WidgetParser.handleWidgetElement(parser)));
                } else if (parser.getName().equals("WidgetRef")) {
                    listItem.setWidget(new RefWidget(RefParser.handleRefElement(parser)));
                }
            }
        });

        return listItem;
    }
}
