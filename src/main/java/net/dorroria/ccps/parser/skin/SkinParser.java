package net.dorroria.ccps.parser.skin;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.skin.SkinFactory;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;
import net.dorroria.ccps.parser.style.StyleParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static class for parsing skins services related XML.
 */
public final class SkinParser
{
	/**
	 * Parse a Skin element.
	 *
	 * @param xmlPullParser the parser used for parsing the XML content
	 * @return the Skin parsed
	 * @throws XmlPullParserException if an XML parsing error occurs
	 * @throws IOException            if an error occurs trying to read a file that needs to be loaded
	 *                                such as an image
	 */
	public static Skin handleSkinElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		String name = null;
		String description = null;
		boolean darkButtons = false;
		boolean isDefault = false;
		List<Style> styles = new LinkedList<Style>();

		// Attributes are read first because they belong to the current Skin start tag, and are no
		// longer available once next() moves the parser on.
		int index = Util.getAttributeIndex(xmlPullParser, "name");
		if(index >= 0)
		{
			name = xmlPullParser.getAttributeValue(index);
		}
		index = Util.getAttributeIndex(xmlPullParser, "description");
		if(index >= 0)
		{
			description = xmlPullParser.getAttributeValue(index);
		}
		index = Util.getAttributeIndex(xmlPullParser, "darkButtons");
		if(index >= 0)
		{
			// parseBoolean yields true only for "true" in any letter case; any other value leaves
			// the flag false.
			darkButtons = Boolean.parseBoolean(xmlPullParser.getAttributeValue(index));
		}
		index = Util.getAttributeIndex(xmlPullParser, "default");
		if(index >= 0)
		{
			isDefault = Boolean.parseBoolean(xmlPullParser.getAttributeValue(index));
		}

		// Consumes events from the Skin start tag through its matching end tag and ignores
		// children other than Style. On return the parser sits on the Skin end tag.
		int evtType = xmlPullParser.getEventType();
		while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("Skin"))
		{
			if(evtType == XmlPullParser.START_TAG)
			{
				if(xmlPullParser.getName().equals("Style"))
				{
					// Styles are kept in document order.
					styles.add(StyleParser.handleStyleElement(xmlPullParser));
				}
			}
			evtType = xmlPullParser.next();
		}
		return SkinFactory.getSkin(name, description, styles, darkButtons, isDefault);

	}


}
