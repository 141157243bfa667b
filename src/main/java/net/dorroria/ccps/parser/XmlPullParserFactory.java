package net.dorroria.ccps.parser;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Static front for a pluggable parser source. IMPL must be assigned before either getXmlPullParser
 * is called, because both dereference it.
 */
public abstract class XmlPullParserFactory {

	protected abstract XmlPullParser _getXmlPullParser(Reader reader) throws XmlPullParserException;

	protected abstract XmlPullParser _getXmlPullParser(String xmlFile) throws FileNotFoundException,
	XmlPullParserException;

	/**
	 * @param xmlFile the File to read
	 * @return a new concrete instance of XmlPullParser
	 * @throws FileNotFoundException
	 * @throws XmlPullParserException
	 */
	public static XmlPullParser getXmlPullParser(String xmlFile) throws FileNotFoundException,
	XmlPullParserException {
		return XmlPullParserFactory.IMPL._getXmlPullParser(xmlFile);
	}

	public static XmlPullParser getXmlPullParser(Reader reader) throws XmlPullParserException {
		return XmlPullParserFactory.IMPL._getXmlPullParser(reader);
	}

	public static XmlPullParserFactory IMPL = null;

	/**
	 * Wraps a pull parser so close() also closes the given Closeable, if any, and getName() drops
	 * a namespace prefix. Every other call goes straight through to the wrapped parser.
	 */
	protected final XmlPullParser createdProxiedParser(final org.xmlpull.v1.XmlPullParser pullParser,
			final Closeable closable) {
		InvocationHandler handler = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object value;
				if ("close".equals(method.getName())) {
					if (closable != null) {
						closable.close();
					}
					value = null;
				}
				// Strip off the namespace prefix from the element name
				else if ("getName".equals(method.getName())) {
					value = method.invoke(pullParser, args);
					if (value != null) {
						String name = value.toString();
						// Only the text up to the first colon is dropped, so "ns:Resource" becomes
						// "Resource" and matches the parsers' unprefixed name checks.
						if (name.contains(":")) {
							value = name.substring(name.indexOf(":") + 1);
						}
					}
				} else {
					try {
						value = method.invoke(pullParser, args);
					} catch (InvocationTargetException e) {
						// Unwrap the invocation target exception so that callers can continue to
						// catch callback exceptions specifically (instead of wrapped in a generic
						// InvocationTargetException)
						throw e.getCause();
					}
				}
				return value;
			}
		};
		// The proxy is defined in the concrete factory's class loader.
		return (XmlPullParser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { XmlPullParser.class }, handler);
	}
}
