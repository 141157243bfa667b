package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Background Color declaration in XML. It is ultimately a string representation of
 * a color.
 * 
 */
public final class BackgroundColorParser {
	
	/**
	 * Method to parse the XML of a BackgroundColor declaration.
	 * 
	 * @param xml The XmlPullParser objects with the BackgroundColor declaration ready for parsing.
	 * @return A string value of text parsed between the declaration elements.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static String handleBackgroundColorElement(final XmlPullParser xml) throws XmlPullParserException, IOException {
		// Returns "" when the element has no text.
		String backgroundColor = "";
		int event = xml.getEventType();
		// The constant is compared first, so getName() returning null on non-tag events does no
		// harm.
		while (!(event == XmlPullParser.END_TAG && "BackgroundColor".equals(xml.getName()))) {
			if (event == XmlPullParser.TEXT) {
				// If there are several text events, the last one wins. Surrounding whitespace is
				// dropped.
				backgroundColor = xml.getText().trim();
			}
			event = xml.next();
		}
		return backgroundColor;
	}

}
