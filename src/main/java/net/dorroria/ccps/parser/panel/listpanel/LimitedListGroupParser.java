/*
 * Parses a LimitedListGroup. The optional maxItems attribute is read first, while the parser is
 * still on the start tag. Everything else goes to the shared group content parser, along with a
 * callback for the one child that parser does not know: LimitItem. A list item found inside
 * LimitItem becomes the group's limit item.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;

import net.dorroria.ccps.obj.panel.listpanel.LimitedListGroup;
import net.dorroria.ccps.obj.panel.listpanel.ListGroup;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LimitedListGroupParser {
    public static ListGroup handleLimitedListGroupElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        final LimitedListGroup limitedListGroup = new LimitedListGroup();

        int index;
        index = Util.getAttributeIndex(parser, "maxItems");
        if(index >= 0) {
            // Integer.valueOf throws NumberFormatException for non-numeric text; without the
            // attribute the limit is left as LimitedListGroup sets it.
            limitedListGroup.setMaxItems(Integer.valueOf(parser.getAttributeValue(index)));
        }

        // The anonymous callback writes into limitedListGroup, which is why that local is final.
        ListGroupParser.handleListGroupElementContent(parser, limitedListGroup, new UnknownElementCallback() {
            @Override
            public void handle(XmlPullParser parser) throws XmlPullParserException, IOException {
                int eventType = parser.getEventType();
                if(eventType == XmlPullParser.START_TAG) {
                    if("LimitItem".equals(parser.getName())) {
                        // Consumes events up to the LimitItem end tag; if several list items
                        // appear inside, each call overwrites the last, so the final one wins.
                        while ((eventType != XmlPullParser.END_TAG) || !"LimitItem".equals(parser.getName())) {
                            if ((eventType == XmlPullParser.START_TAG)) {
                                if(ListItemParser.isListItemElement(parser.getName())) {
                                    limitedListGroup.setLimitItem(ListItemParser.handleListItemElement(parser));
                                }
                            }
                            eventType = parser.next();
                        }
                    }
                }

            }
        });

        return limitedListGroup;
    }
}
