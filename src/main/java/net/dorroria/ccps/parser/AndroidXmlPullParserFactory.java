/*
 * Builds pull parsers from two sources: a compiled XML resource of the current Activity, looked up
 * by path, or an arbitrary Reader fed to a standard XmlPullParser. Both results are wrapped by
 * createdProxiedParser together with a Closeable, so closing the returned parser releases the
 * underlying resource parser or reader.
 */
package net.dorroria.ccps.parser;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ResourceFinder;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Android platform-dependent parser factory implementation.
 * 
 *
 */
public final class AndroidXmlPullParserFactory extends XmlPullParserFactory {

	@Override
	protected final XmlPullParser _getXmlPullParser(final String path) {
		// Keeps the text before the first dot, e.g. "screens/main.xml" becomes "screens/main", and
		// "a.b.xml" becomes just "a".
		final String pathWithoutExtension = path.split("\\.")[0];
		
		final Integer resourceID = ResourceFinder.getIdentifier(pathWithoutExtension, "xml");
		// The resources are taken from the current Activity.
		final Resources res = ActivityRegistry.getCurrentInstance().getResources();
		final XmlResourceParser xmlResourceParser = res.getXml(resourceID);
		// The Closeable releases the resource parser when the proxied parser is closed.
		return createdProxiedParser(xmlResourceParser,
			new Closeable() {
				@Override
				public void close() throws IOException {
					xmlResourceParser.close();
				}
			}
		);
	}

	@Override
	protected final XmlPullParser _getXmlPullParser(final Reader reader) throws XmlPullParserException{
		final org.xmlpull.v1.XmlPullParserFactory factory = org.xmlpull.v1.XmlPullParserFactory.newInstance();
		final org.xmlpull.v1.XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);
		// Closing the proxied parser closes the caller's Reader as well.
		return createdProxiedParser(parser, 
			new Closeable() {
				@Override
				public void close() throws IOException {
					reader.close();
				}
			}
		);
	}

}
