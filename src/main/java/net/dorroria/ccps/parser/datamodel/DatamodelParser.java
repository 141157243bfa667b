/*
 * Fills the DataModel returned by DataModel.getInstance with the database elements found before
 * the closing DataModel tag, setting the primary one and adding each secondary one.
 */
package net.dorroria.ccps.parser.datamodel;

import java.io.IOException;

import net.dorroria.ccps.obj.datamodel.DataModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DatamodelParser {

	public static DataModel handleDatamodelElement(XmlPullParser xml) throws XmlPullParserException, IOException {
		DataModel datamodel = DataModel.getInstance();
		
		for(int eventType=xml.getEventType();
			!(eventType == XmlPullParser.END_TAG && xml.getName().equals("DataModel"));
			eventType=xml.next()) {
			
			if(eventType==XmlPullParser.START_TAG &&
					DatabaseParser.isDatabaseElement(xml.getName())) {
				// Any database element not named PrimaryDatabase is a SecondaryDatabase. The
				// sub-parser stops on that element's end tag, and the loop then steps past it.
				if("PrimaryDatabase".equals(xml.getName())) {
					datamodel.setPrimaryDatabase(DatabaseParser.handleDatabaseElement(xml));
				} else {
					datamodel.addSecondaryDatabase(DatabaseParser.handleDatabaseElement(xml));
				}
			}
		}
		return datamodel;
	}
}
