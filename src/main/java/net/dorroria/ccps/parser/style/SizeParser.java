/*
 * Applies one size element (Height, Width, MinHeight or MinWidth) to a Style. StyleParser asks
 * isSizeElement whether a start tag belongs here, then calls handleSizeElement while the parser is
 * still on that tag. Heights and widths are kept as raw strings, but minimums are parsed to int.
 */
package net.dorroria.ccps.parser.style;

import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;

public class SizeParser
{
	public static boolean isSizeElement(String elementName)
	{
		return elementName.equals("Height") || elementName.equals("Width") || elementName.equals("MinHeight") || elementName.equals("MinWidth");
	}

	public static void handleSizeElement(XmlPullParser xmlPullParser, Style style)
	{
		String value = new String();
		int index = Util.getAttributeIndex(xmlPullParser, "value");
		if(index >= 0)
		{
			value = xmlPullParser.getAttributeValue(index);
		}
		if("Height".equals(xmlPullParser.getName()))
		{
			style.height = value;
		}
		else if("Width".equals(xmlPullParser.getName()))
		{
			style.width = value;
		}
		else if("MinHeight".equals(xmlPullParser.getName()) || "MinWidth".equals(xmlPullParser.getName()))
		{
			try
			{
				int minimumSize;
				// FILL is stored as Integer.MAX_VALUE. Any other text must parse as a decimal int,
				// so "40" gives 40.
				if("FILL".equals(value))
				{
					minimumSize = Integer.MAX_VALUE;
				}
				else
				{
					minimumSize = Integer.parseInt(value);
				}

				if("MinHeight".equals(xmlPullParser.getName()))
				{
					style.minHeight = minimumSize;
				}
				else
				{
					style.minWidth = minimumSize;
				}
			}
			catch(NumberFormatException ex)
			{
				// A non-numeric value is logged, and the minimum keeps its previous value instead
				// of ending the parse.
				LoggerFactory.IMPL.error(SizeParser.class, ex.getMessage(), ex);
			}
		}
	}
}
