/*
 * Builds a Database from a PrimaryDatabase or SecondaryDatabase element. It reads the name, load
 * and type attributes and collects each Script child, with an optional version, into the
 * database's script list. Parsing starts on the database start tag and ends on the first closing
 * tag of either database kind.
 */
package net.dorroria.ccps.parser.datamodel;

import java.io.IOException;

import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.obj.datamodel.DatabaseFactory;
import net.dorroria.ccps.obj.datamodel.Script;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DatabaseParser {

	public static boolean isDatabaseElement(String name) {
	    return ("PrimaryDatabase".equals(name) ||
		    "SecondaryDatabase".equals(name));
	}
	
	public static Database handleDatabaseElement(XmlPullParser xml) throws XmlPullParserException, IOException {
		Database db = DatabaseFactory.createDatabase();
		Script script = null;

		for(int eventType=xml.getEventType();
		!(eventType == XmlPullParser.END_TAG && isDatabaseElement(xml.getName()));
		eventType=xml.next()) {
				
			if(eventType==XmlPullParser.START_TAG) {
				if (isDatabaseElement(xml.getName())) {
					int nameIdx = Util.getAttributeIndex(xml, "name");
					if(nameIdx>=0) {
						db.name = xml.getAttributeValue(nameIdx);
					}
					
					int loadIdx = Util.getAttributeIndex(xml, "load");
					if(loadIdx>=0) {
						// The attribute must spell an enum constant exactly, or valueOf throws
						// IllegalArgumentException; the same holds for type below.
						db.load = Database.Load.valueOf(xml.getAttributeValue(loadIdx));
					}
					
					int typeIdx = Util.getAttributeIndex(xml, "type");
					if(typeIdx>=0) {
						db.type = Database.Type.valueOf(xml.getAttributeValue(typeIdx));
					}
				} else if (xml.getName().equals("Script")) {
					script = new Script();
					
					int versionIdx = Util.getAttributeIndex(xml, "version");
					if (versionIdx>=0) {
						// A version that is not an integer throws NumberFormatException.
						script.version = Integer.valueOf(xml.getAttributeValue(versionIdx));
					}
				}
			} else if (eventType==XmlPullParser.TEXT) {
				// Text outside a Script, such as whitespace between elements, is ignored because
				// script is null at that point.
				if (script != null) {
					script.value = new CacheableScript(xml.getText().trim());
				}
			} else if (eventType==XmlPullParser.END_TAG && xml.getName().equals("Script")) {
				// Adding the script on its end tag and then resetting it to null keeps each Script
				// separate, so later text cannot overwrite a finished one.
				db.scripts.add(script);
				script =  null;
			}
		}
		
		return db;
	}
}
