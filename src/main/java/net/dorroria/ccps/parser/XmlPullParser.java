package net.dorroria.ccps.parser;

/**
 * A pull parser that also releases its input when closed.
 */
public interface XmlPullParser extends org.xmlpull.v1.XmlPullParser {
	void close();
}
