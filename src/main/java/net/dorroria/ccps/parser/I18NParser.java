/*
 * Walks the events of an I18N element, remembering the key of the latest String tag and merging
 * each following I18NString into the Text stored under that key in ccps.i18nStrings, so the
 * languages of one key end up in one Text.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.I18NString;
import net.dorroria.ccps.obj.Text;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class I18NParser {

	public static void handleI18NElement(CCPS ccps, XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		String key = null;
		
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equals("I18N")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xmlPullParser.getName().equals("String")) {
					// Parse the key
					int index = Util.getAttributeIndex(xmlPullParser, "key");
					if (index >= 0) {
						key = xmlPullParser.getAttributeValue(index);
					}

				} else if (xmlPullParser.getName().equals("I18NString")) {
					
					I18NString i18nString = I18NStringParser.handleI18NStringElement(xmlPullParser);
					// The first I18NString for a key creates its Text; later ones under the same
					// key are added to that Text.
					if (ccps.i18nStrings.containsKey(key)) {
						ccps.i18nStrings.get(key).addI18NString(i18nString);
					} else {
						Text text = new Text();
						text.addI18NString(i18nString);
						ccps.i18nStrings.put(key, text);
					}
				}
			}

			eventType = xmlPullParser.next();
		}
	}
}
