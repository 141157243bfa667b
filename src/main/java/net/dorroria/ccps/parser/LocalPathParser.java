/*
 * Reads the trimmed text of a LocalPath element into a LocalPath, stopping on the closing
 * LocalPath tag.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.LocalPath;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LocalPathParser {

	public static LocalPath handleLocalPathUrlElement(XmlPullParser xmlPullParser) throws XmlPullParserException,
	IOException {
		LocalPath localPath = new LocalPath();

		// Advance to the text, after the LocalPath element
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !"LocalPath".equals(xmlPullParser.getName())) {
			
			// If the element has several text events the last one wins; an empty element leaves
			// the value as constructed.
			if (eventType == XmlPullParser.TEXT) {
				localPath.value = xmlPullParser.getText().trim();
			}

			eventType = xmlPullParser.next();
		}

		return localPath;
	}

}
