/*
 * Builds an Image from the element named by the caller, with optional width and height from that
 * element's attributes. Its source comes from a child element: a resource, an external URL, a
 * local path, a background color, or a style description whose colors, opacities and border size
 * are set on the Image. Other parsers consume each child, so the loop resumes after it.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.image.Image;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ImageParser {

	public static Image handleImageElement(XmlPullParser xmlPullParser, String imageElementName) throws XmlPullParserException, IOException {
		Image image = null;

		Integer newWidth = null;
		Integer newHeight = null;
		// Attributes are read before the loop, so the parser must sit on the image element's start
		// tag; Integer.valueOf throws NumberFormatException on a non-numeric value.
		int index = Util.getAttributeIndex(xmlPullParser, "width");
		if (index >= 0) {
			newWidth = Integer.valueOf(xmlPullParser.getAttributeValue(index));
		}
		index = Util.getAttributeIndex(xmlPullParser, "height");
		if (index >= 0) {
			newHeight = Integer.valueOf(xmlPullParser.getAttributeValue(index));
		}

		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_TAG || !xmlPullParser.getName().equals(imageElementName)) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xmlPullParser.getName().equals("Resource")) {
					// Each recognised child replaces any earlier Image, so the last one wins; with
					// none, null is returned.
					image = new Image(ResourceParser.handleResourceElement(xmlPullParser), newWidth, newHeight);
				} else if (xmlPullParser.getName().equals("ExternalUrl")) {
					image = new Image(ExternalUrlParser.handleExternalUrlElement(xmlPullParser), newWidth, newHeight);
				} else if ("LocalPath".equals(xmlPullParser.getName())) {
					image = new Image(LocalPathParser.handleLocalPathUrlElement(xmlPullParser), newWidth, newHeight);
				} else if ("GenerateFromStyle".equals(xmlPullParser.getName())) {
					// Image computed from background and border style
					image = new Image((String) null, newWidth, newHeight);
					// The flags record which color element is open, so text goes to the matching
					// setter and a closing tag stops further text from being assigned.
					boolean bgColor = false, brColor = false;
					// This inner loop consumes everything up to the closing GenerateFromStyle tag,
					// so its BackgroundColor children never reach the outer BackgroundColor
					// branch.
					while (eventType != XmlPullParser.END_TAG || !"GenerateFromStyle".equals(xmlPullParser.getName())) {
						if (eventType == XmlPullParser.START_TAG) {
							if ("BackgroundColor".equals(xmlPullParser.getName())) {
								bgColor = true;

								// Grab the opacity
								index = Util.getAttributeIndex(xmlPullParser, "opacity");
								if (index >= 0) {
									image.setBackgroundOpacity(xmlPullParser.getAttributeValue(index));
								}

							} else if ("BorderColor".equals(xmlPullParser.getName())) {
								brColor = true;

								// Grab the opacity
								index = Util.getAttributeIndex(xmlPullParser, "opacity");
								if (index >= 0) {
									image.setBorderOpacity(xmlPullParser.getAttributeValue(index));
								}

								// Grab the size
								index = Util.getAttributeIndex(xmlPullParser, "size");
								if (index >= 0) {
									image.setBorderSize(xmlPullParser.getAttributeValue(index));
								}
							}

						} else if (eventType == XmlPullParser.TEXT) {
							if (bgColor) {
								image.setBackgroundColor(xmlPullParser.getText().trim());
							} else if (brColor) {
								image.setBorderColor(xmlPullParser.getText().trim());
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							if ("BackgroundColor".equals(xmlPullParser.getName())) {
								bgColor = false;
							} else if ("BorderColor".equals(xmlPullParser.getName())) {
								brColor = false;
							}
						}
						eventType = xmlPullParser.next();
					}
				} else if ("BackgroundColor".equals(xmlPullParser.getName())) {
					image = new Image(BackgroundColorParser.handleBackgroundColorElement(xmlPullParser), newWidth, newHeight);
				} 
			}
			eventType = xmlPullParser.next();
		}

		return image;
	}
}
