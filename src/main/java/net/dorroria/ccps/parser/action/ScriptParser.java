/*
 * Returns the trimmed text of a Script element, reading from the current event and leaving the
 * parser on the closing Script tag.
 */
package net.dorroria.ccps.parser.action;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ScriptParser {
	
	public static String handleScriptElement(XmlPullParser xml) throws XmlPullParserException, IOException {
		String script = null;
		
		for(int eventType=xml.getEventType();
		!(eventType == XmlPullParser.END_TAG && xml.getName().equals("Script"));
		eventType=xml.next()) {
			if (eventType==XmlPullParser.TEXT) {
				// Each TEXT event overwrites the previous one, so only the last text run is kept;
				// the result is null if there was none.
				script = xml.getText().trim();
			}
		}
		
		return script;
	}
}
