package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles a child element that the calling parser does not know itself.
 */
public interface UnknownElementCallback {
	void handle(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException;
}
