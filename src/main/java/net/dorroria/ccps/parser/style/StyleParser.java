/*
 * Builds a Style from a Style element by pulling events until the matching Style end tag. The
 * class and componentId attributes are read first, while the parser is still on the start tag.
 * Each child start tag is matched by name and written into the Style's fields, and size elements
 * and background images are handed to SizeParser and ImageParser on the same parser. Children with
 * other names are passed over, and the method returns with the parser on the Style end tag.
 */
package net.dorroria.ccps.parser.style;

import java.io.IOException;

import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Font;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.parser.ImageParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static class for parsing styles and skins related XML.
 */
public final class StyleParser
{
	/**
	 * Parse a Style element.
	 *
	 * @param xmlPullParser the parser used for parsing the XML content
	 * @return the Style parsed
	 * @throws XmlPullParserException if an XML parsing error occurs
	 * @throws IOException            if an error occurs trying to read a file that needs to be loaded
	 *                                such as an image
	 */
	public static Style handleStyleElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		Style style = new Style();
		// Attributes are read from the current event, so the caller must pass the parser
		// positioned on the Style start tag.
		int index = Util.getAttributeIndex(xmlPullParser, "class");
		if(index >= 0)
		{
			style.styleClass = xmlPullParser.getAttributeValue(index);
		}
		index = Util.getAttributeIndex(xmlPullParser, "componentId");
		if(index >= 0)
		{
			style.compondentId = xmlPullParser.getAttributeValue(index);
		}

		int evtType = xmlPullParser.getEventType();
		// The first pass sees the Style start tag itself, which matches no branch below. The loop
		// stops at the first END_TAG named Style and leaves the parser there for the caller.
		while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("Style"))
		{
			if(evtType == XmlPullParser.START_TAG)
			{
				String elementName = xmlPullParser.getName();

				// parse elements about alignment
				if(elementName.equals("HorizontalAlignment") || elementName.equals("VerticalAlignment"))
				{
					Alignment alignment = new Alignment();
					index = Util.getAttributeIndex(xmlPullParser, "value");
					if(index >= 0)
					{
						// valueOf accepts only an exact enum constant name; any other text throws
						// IllegalArgumentException, which propagates out of this method.
						Alignment.AlignmentValue alignmentValue = Alignment.AlignmentValue.valueOf(xmlPullParser.getAttributeValue(index));
						if(alignmentValue == Alignment.AlignmentValue.NONE)
						{
							// NONE leaves the style's alignment unset
							evtType = xmlPullParser.next();
							// The parser is advanced here because continue skips the next() at the
							// bottom of the loop. Without it, the loop would see this same start
							// tag again forever.
							continue;
						}
						alignment.value = alignmentValue;
					}
					// Without a value attribute, the Alignment is still stored, carrying whatever
					// its constructor set.
					if("HorizontalAlignment".equals(xmlPullParser.getName()))
					{
						style.horizontalAlignment = alignment;
					}
					else if("VerticalAlignment".equals(xmlPullParser.getName()))
					{
						style.verticalAlignment = alignment;
					}
				}
				// parse sizes elements
				else if(SizeParser.isSizeElement(xmlPullParser.getName()))
				{
					SizeParser.handleSizeElement(xmlPullParser, style);
				}
				// parse font element
				else if(xmlPullParser.getName().equals("Font"))
				{
					Font font = new Font();
					index = Util.getAttributeIndex(xmlPullParser, "size");
					if(index >= 0)
					{
						// A non-numeric size throws NumberFormatException, which is unchecked and
						// escapes this method.
						font.size = Integer.valueOf(xmlPullParser.getAttributeValue(index));
					}
					style.font = font;
				}
				// parse padding
				else if(xmlPullParser.getName().equals("Padding"))
				{
					// Each side is optional and kept as raw attribute text; sides not given keep
					// what the Style already held.
					index = Util.getAttributeIndex(xmlPullParser, "left");
					if(index >= 0)
					{
						style.paddingLeft = xmlPullParser.getAttributeValue(index);
					}

					index = Util.getAttributeIndex(xmlPullParser, "right");
					if(index >= 0)
					{
						style.paddingRight = xmlPullParser.getAttributeValue(index);
					}

					index = Util.getAttributeIndex(xmlPullParser, "top");
					if(index >= 0)
					{
						style.paddingTop = xmlPullParser.getAttributeValue(index);
					}

					index = Util.getAttributeIndex(xmlPullParser, "bottom");
					if(index >= 0)
					{
						style.paddingBottom = xmlPullParser.getAttributeValue(index);
					}

				}
				// parse text color
				else if(xmlPullParser.getName().equals("TextColor"))
				{
					String value = new String();
					index = Util.getAttributeIndex(xmlPullParser, "value");
					if(index >= 0)
					{
						value = xmlPullParser.getAttributeValue(index);
						style.textColor = value;
					}
				}
				// parse secondary text color
				else if(xmlPullParser.getName().equals("SecondaryTextColor"))
				{
					String value = new String();
					index = Util.getAttributeIndex(xmlPullParser, "value");
					if(index >= 0)
					{
						value = xmlPullParser.getAttributeValue(index);
						style.secondaryTextColor = value;
					}
				}
				// parse background color
				else if(xmlPullParser.getName().equals("BackgroundColor"))
				{
					String color = new String();
					index = Util.getAttributeIndex(xmlPullParser, "value");
					if(index >= 0)
					{
						color = xmlPullParser.getAttributeValue(index);
						style.backgroundColor = color;
					}
					// Corner radius and background paddings are parsed as numbers, so bad text
					// throws NumberFormatException out of this method. Each one is read even when
					// value is absent.
					int index2 = Util.getAttributeIndex(xmlPullParser, "cornerRadii");
					if(index2 >= 0)
					{
						style.cornerRadii = Double.parseDouble(xmlPullParser.getAttributeValue(index2));
					}
					index2 = Util.getAttributeIndex(xmlPullParser, "paddingLeft");
					if(index2 >= 0)
					{
						style.bgPaddingLeft = Integer.parseInt(xmlPullParser.getAttributeValue(index2));
					}
					index2 = Util.getAttributeIndex(xmlPullParser, "paddingRight");
					if(index2 >= 0)
					{
						style.bgPaddingRight = Integer.parseInt(xmlPullParser.getAttributeValue(index2));
					}
					index2 = Util.getAttributeIndex(xmlPullParser, "paddingTop");
					if(index2 >= 0)
					{
						style.bgPaddingTop = Integer.parseInt(xmlPullParser.getAttributeValue(index2));
					}
					index2 = Util.getAttributeIndex(xmlPullParser, "paddingBottom");
					if(index2 >= 0)
					{
						style.bgPaddingBottom = Integer.parseInt(xmlPullParser.getAttributeValue(index2));
					}
				}
				// parse background image
				else if(xmlPullParser.getName().equals("BackgroundImage"))
				{
					style.backgroundImage = ImageParser.handleImageElement(xmlPullParser, "BackgroundImage");
				}
				else if("Border".equals(xmlPullParser.getName()))
				{
					// The border spec is the element's text. This inner loop consumes events up to
					// the Border end tag and calls setBorder with each TEXT event's trimmed text.
					// The outer next() then steps past that end tag.
					while(evtType != XmlPullParser.END_TAG || !"Border".equals(xmlPullParser.getName()))
					{
						if(evtType == XmlPullParser.TEXT)
						{
							style.setBorder(xmlPullParser.getText().trim());
						}
						evtType = xmlPullParser.next();
					}
				}
			}
			// The parser advances one event per pass. Branches that consumed their own children
			// end on their end tag, and this step moves past it.
			evtType = xmlPullParser.next();
		}
		return style;
	}
}
