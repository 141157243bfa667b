package net.dorroria.ccps.parser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves app definitions by name from the test class path (/app/NAME) through the Reader path of the factory the
 * program installs, so CCPSParser (and its Imports) read a test's own XML instead of res/xml.
 */
public final class TestXml {

	private TestXml() {
	}

	/** Call after CCPSActivity's static init has installed the program's factory. */
	public static void install() throws Exception {
		Class.forName("net.dorroria.ccps.CCPSActivity");
		final XmlPullParserFactory program = XmlPullParserFactory.IMPL;
		XmlPullParserFactory.IMPL = new XmlPullParserFactory() {
			@Override
			protected XmlPullParser _getXmlPullParser(Reader reader) throws XmlPullParserException {
				return program._getXmlPullParser(reader);
			}

			@Override
			protected XmlPullParser _getXmlPullParser(String name) throws XmlPullParserException {
				return program._getXmlPullParser(new InputStreamReader(TestXml.class.getResourceAsStream("/app/" + name),
						StandardCharsets.UTF_8));
			}
		};
	}
}
