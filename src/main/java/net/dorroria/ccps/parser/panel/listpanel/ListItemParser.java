/*
 * Turns list item elements into ListItem objects. The public handler picks a concrete type by
 * element name: boolean, radio and widget items go to their own parsers, text items are parsed
 * inline here, and any other name becomes a plain ListItem. The protected overload is the content
 * loop those parsers share. It reads basic widget attributes, takes the name and description from
 * Text elements according to the start tag just before them, reads an image, and hands any other
 * start tag to an optional callback.
 */
package net.dorroria.ccps.parser.panel.listpanel;

import java.io.IOException;
import java.util.ArrayList;

import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.panel.listpanel.TextListItem;
import net.dorroria.ccps.obj.widget.TextField;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.UnknownElementCallback;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.validation.ValidatorsParser;
import net.dorroria.ccps.parser.widget.WidgetParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ListItemParser {
    /**
     * The radio check is delegated, so the radio element name is defined only in
     * RadioListItemParser.
     */
    public static boolean isListItemElement(final String elementName) {
        return elementName.equals("ListItem") || elementName.equals("BooleanListItem") || RadioListItemParser.isRadioListItemElement(elementName) || elementName.equals("TextListItem") || elementName.equals("WidgetListItem");
    }

    public static ListItem handleListItemElement(final XmlPullParser parser) throws XmlPullParserException, IOException {
        ListItem listItem;

        if (parser.getName().equals("BooleanListItem")) {
            listItem = BooleanListItemParser.handleBooleanListItemElement(parser);
        } else if (RadioListItemParser.isRadioListItemElement(parser.getName())) {
            listItem = RadioListItemParser.handleRadioListItemElement(parser);
        } else if (parser.getName().equals("TextListItem")) {
            TextListItem textListItem = new TextListItem();
            listItem = textListItem;

            int index;
            // Both attributes are read before parseBasicWidget and the loop, while the parser is
            // on the start tag; Integer.valueOf throws NumberFormatException and TextType.valueOf
            // throws IllegalArgumentException on text they cannot map.
            index = Util.getAttributeIndex(parser, "lines");
            if (index >= 0) {
                textListItem.setLines(Integer.valueOf(parser.getAttributeValue(index)));
            }
            index = Util.getAttributeIndex(parser, "textType");
            if (index >= 0) {
                textListItem.setTextType(TextField.TextType.valueOf(parser.getAttributeValue(index)));
            }

            WidgetParser.parseBasicWidget(parser, textListItem);

            int eventType = parser.getEventType();
            // Remembers the last start tag seen, so a Text is routed by the element before it. For
            // example, in <Name><Text>Hi</Text></Name> the Name start tag is recorded first, and
            // the Text after it then sets the name. A Text preceded by anything other than Name or
            // Description is ignored.
            String previousElementName = null;
            while ((eventType != XmlPullParser.END_TAG) || !parser.getName().equals("TextListItem")) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("DefaultValue")) {
                        textListItem.setDefaultValue(TextParser.handleTextElement(parser, "DefaultValue"));
                    } else if (parser.getName().equals("EmptyHint")) {
                        textListItem.setEmptyHint(TextParser.handleTextElement(parser, "EmptyHint"));
                    } else if (parser.getName().equals("Text")) {
                        if(previousElementName != null && previousElementName.equals("Name")) {
                            textListItem.setName(TextParser.handleTextElement(parser, "Text"));
                        } else if(previousElementName != null && previousElementName.equals("Description")) {
                            textListItem.setDescription(TextParser.handleTextElement(parser, "Text"));
                        }
                    } else if (parser.getName().equals("Validators")) {
                        // A new list is installed before parsing so that ValidatorsParser fills
                        // this item's own list; a second Validators element replaces the
                        // validators gathered from the first.
                        textListItem.setValidators(new ArrayList<>());
                        ValidatorsParser.handleValidatorsElement(parser, textListItem.getValidators());
                    }
                    previousElementName = parser.getName();
                }

                eventType = parser.next();
            }
        } else if (parser.getName().equals("WidgetListItem")) {
            listItem = WidgetListItemParser.handleWidgetListItemElement(parser);
        } else {
            listItem = new ListItem();
            // Calls the protected overload with the element name ListItem and no callback, so
            // children other than Text and Image are skipped.
            ListItemParser.handleListItemElement(parser, listItem, "ListItem", null);
        }

        return listItem;
    }

    /**
     * listItemElement must be the name of the element the parser started on, since the loop ends
     * only at an end tag with that name. Unlike the TextListItem branch, this loop reads no
     * DefaultValue, EmptyHint or Validators.
     */
    protected static void handleListItemElement(final XmlPullParser parser, ListItem listItem, String listItemElement, UnknownElementCallback unkownElementCallback) throws XmlPullParserException, IOException {
        WidgetParser.parseBasicWidget(parser, listItem);

        int eventType = parser.getEventType();
        String previousElementName = null;
        while ((eventType != XmlPullParser.END_TAG) || !listItemElement.equals(parser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("Text")) {
                    // Same Name and Description routing as the TextListItem branch: a Text counts
                    // only when the start tag before it is Name or Description.
                    if(previousElementName != null && previousElementName.equals("Name")) {
                        listItem.setName(TextParser.handleTextElement(parser, "Text"));
                    } else if(previousElementName != null && previousElementName.equals("Description")) {
                        listItem.setDescription(TextParser.handleTextElement(parser, "Text"));
                    }
                }
                else if (parser.getName().equals("Image")) {
                    listItem.setImage(ImageParser.handleImageElement(parser, "Image"));
                } else {
                    // Any other start tag, including the Name and Description wrappers, goes to
                    // the callback while the parser is on it. With no callback it is skipped, but
                    // its children are still visited.
                    if(unkownElementCallback != null)
                        unkownElementCallback.handle(parser);
                }
                previousElementName = parser.getName();
            }

            eventType = parser.next();
        }
    }
}
