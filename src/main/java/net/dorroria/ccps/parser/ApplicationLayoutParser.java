package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.layout.LeftRightSplitPanelLayout;
import net.dorroria.ccps.parser.layout.SinglePanelLayoutParser;
import net.dorroria.ccps.script.DeviceCapabilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for parsing layout configuration from a CCPS file.
 * 
 *
 */
public final class ApplicationLayoutParser {
	
	/**
	 * Method for handling application layout element parsing.
	 * 
	 * @param ccps The CCPS object that the layout information will be attached to.
	 * @param parser The XML parser ready to process the application layout element.
	 */
	public static void handleApplicationLayoutElement(final CCPS ccps, final XmlPullParser parser) throws XmlPullParserException, IOException {
		// Expects the parser to be on the ApplicationLayouts start tag. Both loops stop at its
		// matching end tag.
		int event = parser.getEventType();
		
		// *******************************************************************************************//
		//   We ignore tablet layouts if we're on a hand held device 										//
		// *******************************************************************************************//
		if (!DeviceCapabilities.isHandHeld()) {
			// On non-handheld devices only TabletLayout is read, and HandHeldLayout is skipped.
			while (!(event == XmlPullParser.END_TAG && parser.getName().equals("ApplicationLayouts"))) {
				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("TabletLayout")) {
						parser.next();
						// Only the first child element of TabletLayout is examined.
						Util.findStartElement(parser);
						if (parser.getName().equals("LeftRightSplitScreenLayout")) {
							event = parser.getEventType();
							
							final LeftRightSplitPanelLayout layout = LayoutFactory.getLeftRightSplitPanelLayout();
							
							// Reads LeftScreen and RightScreen ids until the split layout closes.
							// A missing id attribute leaves that side unchanged.
							while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("LeftRightSplitScreenLayout"))) {
								if ("LeftScreen".equals(parser.getName())) {
									final int idIndex = Util.getAttributeIndex(parser, "id");
									if (idIndex >= 0) {
										layout.leftScreenId = parser.getAttributeValue(idIndex);
									}
								} else if ("RightScreen".equals(parser.getName())) {
									final int idIndex = Util.getAttributeIndex(parser, "id");
									if (idIndex >= 0) {
										layout.setRightScreenId(parser.getAttributeValue(idIndex));
									}
								}
							}
							// A later layout element replaces any layout set before.
							ccps.layout = layout;
						} else if (parser.getName().equals("SingleScreenLayout")) {
							SinglePanelLayoutParser.handleSingleScreenLayoutElement(ccps, parser); 
						}
					}
				}
				event = parser.next();
			}
		} else {
			// On handheld devices only HandHeldLayout is read, so tablet layouts are ignored.
			while (!(event == XmlPullParser.END_TAG && parser.getName().equals("ApplicationLayouts"))) {
				if (event == XmlPullParser.START_TAG) {
					// Only bother looking for HandheldLayouts if we're a handheld device.
					if (parser.getName().equals("HandHeldLayout")) {
						parser.next();
						Util.findStartElement(parser);
						if (parser.getName().equals("SingleScreenLayout")) {
							SinglePanelLayoutParser.handleSingleScreenLayoutElement(ccps, parser);
						}
					}
				}
				event = parser.next();
			}
		}
	}	

}
