/*
 * Gathers the I18NString children of an element whose name the caller passes, adding each to one
 * Text in document order and skipping any other children.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.I18NString;
import net.dorroria.ccps.obj.Text;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TextParser {

	public static Text handleTextElement(XmlPullParser xmlPullParser, String textElementName) throws XmlPullParserException, IOException {
		Text text = new Text();
		
		int eventType = xmlPullParser.getEventType();
		// The loop stops on the closing tag with the passed name, leaving the parser there for the
		// caller.
		while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equals(textElementName)) {

			// Collect every I18NString child
			if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("I18NString")) {
				I18NString i18nString = I18NStringParser.handleI18NStringElement(xmlPullParser);
				text.addI18NString(i18nString);
			}
			eventType = xmlPullParser.next();
		}

		return text;
	}
}
