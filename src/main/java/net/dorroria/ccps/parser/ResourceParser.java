/*
 * Reads the trimmed text of a Resource element into a Resource and returns with the parser on the
 * closing Resource tag, which the caller's next call moves past.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Resource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ResourceParser {

	public static Resource handleResourceElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		Resource resource = new Resource();

		// Advance to the text, after the Resource element
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xmlParser.getName().equals("Resource")) {

			// The last text event wins.
			if (eventType == XmlPullParser.TEXT) {
				resource.value = xmlParser.getText().trim();
			}

			eventType = xmlParser.next();
		}

		return resource;
	}

}
