/*
 * Builds a Property from a Property element, taking the key from the current tag's key attribute
 * and the trimmed text of a nested Value element as the value. Events are consumed up to the
 * closing Property tag.
 */
package net.dorroria.ccps.parser.property;

import java.io.IOException;

import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PropertyParser {
    private static boolean isValueElement(String name) {
        return name != null && name.equals("Value");
    }

    public static Property handlePropertyElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        int currentEvent;
        Property property = new Property();
        int index = Util.getAttributeIndex(xmlPullParser, "key");
        if (index >= 0) {
            property.key = xmlPullParser.getAttributeValue(index);
        }
        for (currentEvent = xmlPullParser.getEventType(); !(currentEvent == XmlPullParser.END_TAG && xmlPullParser.getName().equals("Property")); currentEvent = xmlPullParser.next()) {
            if (isValueElement(xmlPullParser.getName())) {
                // Runs from the Value start tag to its end tag; if several text events occur, only
                // the last one is kept.
                while (true) {
                    int valueEvent = currentEvent;
                    if (valueEvent == XmlPullParser.END_TAG && isValueElement(xmlPullParser.getName())) {
                        break;
                    }
                    if (valueEvent == XmlPullParser.TEXT) {
                        property.value = xmlPullParser.getText().trim();
                    }
                    currentEvent = xmlPullParser.next();
                }
            }
        }
        // Without any Value text, callers get an empty string rather than null.
        if (property.value == null) {
            property.value = "";
        }
        return property;
    }
}
