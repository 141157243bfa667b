/*
 * Builds a Ref from the id attribute of the current tag without moving the parser, so the caller's
 * loop continues from that tag.
 */
package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RefParser {

	public static net.dorroria.ccps.obj.Ref handleRefElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		return new net.dorroria.ccps.obj.Ref(xmlParser.getAttributeValue(Util.getAttributeIndex(xmlParser, "id")));
	}
}
