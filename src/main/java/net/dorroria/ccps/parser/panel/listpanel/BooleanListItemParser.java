/*
 * Creates a boolean list item and sets its control type from the optional controlType attribute.
 * Name, description and image are then filled by the shared list item content loop, which stops at
 * the BooleanListItem closing tag.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.BooleanListItem;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BooleanListItemParser {
    public static BooleanListItem handleBooleanListItemElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        BooleanListItem booleanListItem = new BooleanListItem();

        // The attribute is read before the content loop runs, because attributes are only
        // available while the parser is on the start tag; valueOf throws IllegalArgumentException
        // when the text matches no ControlType constant exactly.
        int index = Util.getAttributeIndex(parser, "controlType");
        if (index >= 0) {
            booleanListItem.setControlType(BooleanListItem.ControlType.valueOf(parser.getAttributeValue(index)));
        }

        ListItemParser.handleListItemElement(parser, booleanListItem, "BooleanListItem", null);

        return booleanListItem;
    }
}
