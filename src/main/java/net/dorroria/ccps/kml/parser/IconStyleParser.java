/*
 * Reads an IconStyle element into an IconStyle object, taking color, colorMode, scale and heading
 * from child text, the hot spot from attributes, and the icon through IconParser. The loop runs to
 * the IconStyle end tag and acts on each start tag it passes, so children may appear in any order.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;

import net.dorroria.ccps.kml.obj.IconStyle;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class IconStyleParser {

	public static IconStyle handleIconStyleElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

		IconStyle result = new IconStyle();

		int eventType = xmlParser.getEventType();

		// A nested Icon end tag does not stop this loop, because only the IconStyle end tag
		// matches.
		while (!(eventType == XmlPullParser.END_TAG && "IconStyle".equals(xmlParser.getName()))) {

			if (eventType == XmlPullParser.START_TAG) {

				if ("color".equals(xmlParser.getName())) {

					// Color is kept as the raw string and is not parsed.
					String str = Util.getSimpleElementValue("color", xmlParser);
					if (str != null) {
						result.color = str;
					}

				} else if ("colorMode".equals(xmlParser.getName())) {

					String str = Util.getSimpleElementValue("colorMode", xmlParser);
					if (str != null) {
						result.colorMode = str;
					}

				} else if ("scale".equals(xmlParser.getName())) {

					String str = Util.getSimpleElementValue("scale", xmlParser);
					if (str != null) {
						// Text that is not a float leaves scale at its previous value instead of
						// failing.
						try {
							result.scale = Float.parseFloat(str);
						} catch (NumberFormatException ignore) {
							// empty
						}
					}

				} else if ("heading".equals(xmlParser.getName())) {

					String str = Util.getSimpleElementValue("heading", xmlParser);
					if (str != null) {
						try {
							result.heading = Float.parseFloat(str);
						} catch (NumberFormatException ignore) {
							// empty
						}
					}

				} else if ("hotSpot".equals(xmlParser.getName())) {

					// The hot spot is read from the start tag's x and y attributes with no
					// namespace; for example, x="0.5" sets hotspotX to 0.5f.
					String hotspotX = xmlParser.getAttributeValue(null, "x");
					if (hotspotX != null) {
						try {
							result.hotspotX = Float.parseFloat(hotspotX);
						} catch (NumberFormatException ignore) {
							// empty
						}
					}

					String hotspotY = xmlParser.getAttributeValue(null, "y");
					if (hotspotY != null) {
						try {
							result.hotspotY = Float.parseFloat(hotspotY);
						} catch (NumberFormatException ignore) {
							// empty
						}
					}

					// The unit attributes are assigned even when absent, so a later hotSpot
					// without them resets both to null.
					result.hotspotXUnits = xmlParser.getAttributeValue(null, "xunits");
					result.hotspotYUnits = xmlParser.getAttributeValue(null, "yunits");

				} else if ("Icon".equals(xmlParser.getName())) {

					// Icon parsing ends on the Icon end tag, and this loop then continues to
					// IconStyle's end.
					result.icon = IconParser.handleIconElement(xmlParser);

				}

			}

			eventType = xmlParser.next();

		}

		return result;

	}

}
