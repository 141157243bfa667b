/*
 * Turns the three list group element names into ListGroup objects and fills them from their
 * children. LimitedListGroup is sent to its own parser, which calls back into the content method
 * here with a callback for its extra child. The other two names get a new object and no callback.
 * The content loop reads the group's name text, its list items and its dynamic data, and links
 * each list item back to its group.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.ListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.panel.listpanel.ProgressListGroup;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ListGroupParser {
    /**
     * Exact, case-sensitive match; it is also the test that ends the content loop.
     */
    public static boolean isListGroupElement(final String elementName) {
        return elementName.equals("ListGroup") || elementName.equals("LimitedListGroup") || elementName.equals("ProgressListGroup");
    }

    public static ListGroup handleListGroupElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final ListGroup listGroup;

        // ProgressListGroup and plain ListGroup differ only in the object created; every name
        // other than the two checked falls through to a plain ListGroup.
        if (parser.getName().equals("LimitedListGroup")) {
            listGroup = LimitedListGroupParser.handleLimitedListGroupElement(parser);
        } else if (parser.getName().equals("ProgressListGroup")) {
            listGroup = new ProgressListGroup();
            handleListGroupElementContent(parser, listGroup, null);
        } else {
            listGroup = new ListGroup();
            handleListGroupElementContent(parser, listGroup, null);
        }

        return listGroup;
    }

    protected static void handleListGroupElementContent(final XmlPullParser parser, ListGroup listGroup, UnknownElementCallback unkownElementCallback) throws XmlPullParserException, IOException {
        WidgetParser.parseBasicWidget(parser, listGroup);

        int eventType = parser.getEventType();
        // The loop ends at the closing tag of any of the three group names, not only the one that
        // opened it. Child handlers consume their own subtrees, so the next such tag is normally
        // the group's own.
        while ((eventType != XmlPullParser.END_TAG) || !isListGroupElement(parser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("Text")) {
                    listGroup.setName(TextParser.handleTextElement(parser, "Text"));
                } else if (ListItemParser.isListItemElement(parser.getName())) {
                    ListItem listItem = ListItemParser.handleListItemElement(parser);
                    // The back-reference is set before the item joins the group's list, so every
                    // listed item already points to its group.
                    listItem.setListGroup(listGroup);
                    listGroup.getListItems().add(listItem);
                } else if (parser.getName().equals("DynamicData")) {
                    DynamicDataParser.handleDynamicDataElement(parser, listGroup);
                } else {
                    // Unknown start tags go to the callback while the parser is still on them.
                    // Without a callback they are skipped, but this loop still visits their
                    // children: a ListItem inside an unknown wrapper is still parsed and added.
                    if(unkownElementCallback != null)
                        unkownElementCallback.handle(parser);
                }
            }
            eventType = parser.next();
        }
    }
}
