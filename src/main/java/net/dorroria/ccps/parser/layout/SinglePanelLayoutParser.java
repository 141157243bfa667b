/*
 * Sets a CCPS object's layout to a single-panel layout whose screen id comes from the current
 * element's id attribute, without moving the parser.
 */
package net.dorroria.ccps.parser.layout;

import java.io.IOException;

import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.layout.LayoutFactory;
import net.dorroria.ccps.obj.layout.SinglePanelLayout;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SinglePanelLayoutParser {
	
	public static void handleSingleScreenLayoutElement(CCPS ccps, XmlPullParser xml) throws XmlPullParserException, IOException {
		// load the screenId attribute, if it exists
		int screenIdIdx = Util.getAttributeIndex(xml, "id");
		// With no id attribute, no layout is created and ccps.layout is left as it was.
		if(screenIdIdx>=0) {
			SinglePanelLayout layout = LayoutFactory.getSinglePanelLayout();
			layout.setScreenId(xml.getAttributeValue(screenIdIdx));
			ccps.layout = layout;
		}
	}
}
