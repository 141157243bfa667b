/*
 * Reads one I18NString element, taking its language from a lang attribute and its value from its
 * text, and leaves the parser on the closing I18NString tag.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.I18NString;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class I18NStringParser {

	public static I18NString handleI18NStringElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		I18NString i18nString = new I18NString();

		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("I18NString")) {

			// Parse the language
			if (eventType == XmlPullParser.START_TAG) {
				int index = Util.getAttributeIndex(xmlPullParser, "lang");
				if (index >= 0) {
					i18nString.language = xmlPullParser.getAttributeValue(index);
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// A literal backslash followed by n becomes a newline; if several text events
				// occur, the last one wins.
				i18nString.value = xmlPullParser.getText().replaceAll("\\\\n", "\n");
			}
			eventType = xmlPullParser.next();
		}
		return i18nString;
	}
}
