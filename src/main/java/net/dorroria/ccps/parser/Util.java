package net.dorroria.ccps.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Util {

	/**
	 * Given an attribute name, find the attribute index that corresponds with that name. Returns -1 if the attribute
	 * name was not found.
	 *  
	 * @param attributeName The name of the attribute (ie. "width", "height" etc.)
	 * @return The attribute index or -1 if not found.
	 */
	public static int getAttributeIndex(XmlPullParser xmlPullParser, String attributeName) {
		int ai = 0;
		// Stops at the first attribute whose name matches exactly.
		while (ai < xmlPullParser.getAttributeCount() && !xmlPullParser.getAttributeName(ai).equals(attributeName)) {
			ai++;
		}

		if (ai >= xmlPullParser.getAttributeCount()) {
			return -1;
		} else {
			return ai;
		}
	}

	/**
	 * Returns null without moving the parser unless it is on elementName. Otherwise it consumes
	 * through that element's end tag and returns the last trimmed text, or null if there was none.
	 */
	public static String getSimpleElementValue(String elementName, XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		if (elementName.equals(xmlParser.getName())) {
			String str = null;
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_TAG || !elementName.equals(xmlParser.getName())) {
				if (eventType == XmlPullParser.TEXT) {
					str = xmlParser.getText().trim();
				}
				eventType = xmlParser.next();
			}
			return str;
		}
		return null;
	}

	// Skips text events and returns the first other event type
	public static int findStartElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		int eventType = xmlPullParser.getEventType();

		while (eventType != XmlPullParser.START_TAG && eventType == XmlPullParser.TEXT) {
			eventType = xmlPullParser.next();
		}
		return eventType;
	}

	// Advances past text events to the next other event type
	public static int findNextElement(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		// Always advances at least once, so the current event is never returned.
		int eventType = xmlPullParser.next();

		while (eventType == XmlPullParser.TEXT) {
			eventType = xmlPullParser.next();
		}
		return eventType;
	}

	/**
	 * Simple parser for decimal and scientific notation numbers with a period as the decimal separator.
	 * Any character other than digits, '-', '.', 'E' or 'e' makes it fall back to Double.parseDouble().
	 * 
	 * @param strIn The string to parse.
	 * @return The parsed double.
	 */
	public static double quickParseDouble(String strIn) {
		// Integer and fractional digits
		long intPart = 0;
		long fracPart = 0;
		
		// Exponential components
		int fracExp = 0, exp = 0;
				
		// Parser state flags
		boolean inFrac = false, negate = false, inExp = false, negExp = false;
		
		double out;
		// An empty string skips the loop and returns 0.0.
		final int n = strIn.length();
		
		for (int i = 0; i < n; i++) {
			
			// Switch on possible inputs
			switch (strIn.charAt(i)) {
			
			/*Fall through for digits.*/
			case '0':
			case'1':
			case'2':
			case'3':
			case'4':
			case'5':
			case'6':
			case'7':
			case'8':
			case'9':
				int cval = (int)strIn.charAt(i) - '0';
				// The exponent is checked first, so digits after 'e' go to the exponent even
				// though the fraction flag stays set.
				if (inExp) {
					exp = cval + 10 * exp;
				} else if (inFrac){
					fracPart = cval + fracPart * 10;
					fracExp++;
				} else {
					intPart = cval + intPart * 10;
				}
				continue;
			
			/*Negative sign of the number or of the exponent.*/
			case '-':
				// A '-' after 'e' negates the exponent, and any other '-' negates the whole
				// number.
				if (inExp) {
					negExp = true;
				} else {
					negate = true;
				}
				continue;
			
			/*Start of the fractional part*/
			case '.':
				inFrac = true;
				continue;
			case 'E':
			case 'e':
				inExp = true;
				continue;
				
			// Any other character: defer to Double.parseDouble
			default:
				out = Double.parseDouble(strIn);	
				return out;
			}
		}
		
		// Combine the parsed parts
		out = (double)intPart + ((double)fracPart/(quickPow10(fracExp)));
		// For example, "-12.5e2" gives intPart 12, fracPart 5 and fracExp 1. That is 12 + 5/10 =
		// 12.5, times 10^2 = 1250, then negated to -1250. quickPow10(0) is 1, so a number without
		// a fraction never divides by zero.
		if (exp != 0) {
			if (negExp) out /=   quickPow10(exp);
			else        out *=   quickPow10(exp);
		}
		if (negate) 	out = -out;
		return out;
	}
	
	// Computes 10^exp by repeated squaring
	private static long quickPow10(int exp)
	{
		// Binary exponentiation: 10^5 with 5 = 101b multiplies in 10 and 10^4 to give 100000.
		long output = 1;
		int l = 10;
		while (exp != 0) {
			if ((exp & 0x1) != 0) output *= l;
			exp >>= 1;
			l *= l;
		}
		return output;
	}
}
