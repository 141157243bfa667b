package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.ExternalUrl;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for ExternalUrl declaration in XML. It is ultimately a string representation of
 * an external URL.
 * 
 *
 */
public final class ExternalUrlParser {
	
	/**
	 * Method to parse the XML of an ExternalUrl declaration.
	 * 
	 * @param xml The XmlPullParser objects with the ExternalUrl declaration ready for parsing.
	 * @return And ExternalUrl object representing the parsed data.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static ExternalUrl handleExternalUrlElement(final XmlPullParser xml) throws XmlPullParserException, IOException {
		// value stays at its default when the element has no text.
		ExternalUrl externalUrl = new ExternalUrl();
		int event = xml.getEventType();
		// getName() is only called on END_TAG, so non-tag events are safe.
		while (!(event == XmlPullParser.END_TAG && xml.getName().equals("ExternalUrl"))) {
			if (event == XmlPullParser.TEXT) {
				// The last text event wins, with surrounding whitespace trimmed.
				externalUrl.value = xml.getText().trim();
			}
			event = xml.next();
		}
		return externalUrl;
	}
	
}
