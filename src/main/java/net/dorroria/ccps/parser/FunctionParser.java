package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.parser.action.ScriptParser;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Function definitions.
 *
 */
public final class FunctionParser {

	/**
	 * Create and parse a new Function instance.
	 *
	 * @param xml The XML data of the function declaration.
	 * @return A Function instance populated as required by the parsed declaration data.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Function handleFunctionElement(final XmlPullParser xml) throws XmlPullParserException, IOException {
		final Function function = new Function();
		// Attributes must be read while the parser is still on the Function start tag.
		int index = Util.getAttributeIndex(xml, "id");
		if (index >= 0) {
			function.id = xml.getAttributeValue(index);
		}
		index = Util.getAttributeIndex(xml, "synchronized");
		if (index >= 0) {
			// Only "true", in any letter case, gives true. A missing or other value leaves the
			// flag unchanged or false.
			function.synchronizedFunc = Boolean.parseBoolean(xml.getAttributeValue(index));
		}
		int event = xml.getEventType();
		while (!(event == XmlPullParser.END_TAG && xml.getName().equals("Function"))) {
			if (event == XmlPullParser.START_TAG) {
				if (xml.getName().equals("Script")) {
					// A later Script element replaces an earlier one.
					function.script = new CacheableScript(ScriptParser.handleScriptElement(xml));
				}
				if (xml.getName().equals("Arg")) {
					index = Util.getAttributeIndex(xml, "name");
					// Arg names are added in document order. An Arg without a name is skipped,
					// which moves later names up one position.
					if (index >= 0) {

						function.names.add(xml.getAttributeValue(index));
					}
				}
			}
			event = xml.next();
		}
		return function;
	}
}
