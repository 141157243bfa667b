/*
 * Builds an Icon from an Icon element by reading the value of any href child.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.Icon;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class IconParser {

	/**
	 * Reads up to the first Icon end tag; if several href values appear, the last non-null one is
	 * kept.
	 */
	public static Icon handleIconElement(XmlPullParser xmlParser)
			throws XmlPullParserException, IOException {

		Icon icon = new Icon();
		int eventType = xmlParser.getEventType();
		while (!(eventType == XmlPullParser.END_TAG && "Icon".equals(xmlParser.getName()))) {
			if (eventType == XmlPullParser.START_TAG) {
				String href = Util.getSimpleElementValue("href", xmlParser);
				if (href != null) {
					icon.href = href;
				}
			}
			eventType = xmlParser.next();
		}

		return icon;
	}

}
