package net.dorroria.ccps.parser;

import java.io.IOException;

import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.parser.panel.PanelParser;
import net.dorroria.ccps.parser.widget.ButtonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for Alert declaration in XML. These are ultimately declarations for Alerts in the App.
 * 
 *
 */
public final class AlertParser {
	
	/**
	 * Method to parse an XML Alert declaration.
	 * 
	 * @param xml The XmlPullParser objects with the Alert declaration ready for parsing.
	 * @return An Alert object representing the parsed alert.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Alert handleAlertElement(final XmlPullParser xml) throws XmlPullParserException, IOException {
		
		// Expects the parser to be positioned on the Alert start tag, because attributes are read
		// from it first.
		final Alert alert = new Alert();

		ComponentParser.handleComponentElement(xml, alert);
		
		int event = xml.getEventType();
		// Only the END_TAG check calls getName(), so non-tag events never reach it. Unrecognised
		// children are stepped over one event at a time.
		while (!(event == XmlPullParser.END_TAG && xml.getName().equals("Alert"))) {
			if (event == XmlPullParser.START_TAG) {
				// This is a separate if, not part of the chain below, so a panel element's name is
				// also compared against the alert children.
				if (PanelParser.isPanelElement(xml.getName())) {
					alert.panel = PanelParser.handlePanelElement(xml);
				}
				// Each sub-parser is given the tag name it should stop at. A repeated child
				// replaces the earlier value.
				if (xml.getName().equals("Title")) {
					alert.title = TextParser.handleTextElement(xml, "Title");
				} else if (xml.getName().equals("PositiveButton")) {
					alert.positiveButton = ButtonParser.handleButtonElement(xml, "PositiveButton");
				} else if (xml.getName().equals("NeutralButton")) {
					alert.neutralButton = ButtonParser.handleButtonElement(xml, "NeutralButton");
				} else if (xml.getName().equals("NegativeButton")) {
					alert.negativeButton = ButtonParser.handleButtonElement(xml, "NegativeButton");
				} else if (xml.getName().equals("Text")) {
					alert.text = TextParser.handleTextElement(xml, "Text");
				}
			}
			event = xml.next();
		}
		return alert;
	}

}
