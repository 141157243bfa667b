/*
 * Reads a Validators element and appends one Validator to the caller's list for each
 * IntegerValidator, StringValidator or NumberValidator child, in document order. The outer loop
 * runs to the Validators end tag. On each validator start tag, a type-specific branch reads the
 * attributes, then consumes that element's children up to its own end tag, handing message texts
 * to TextParser. Every loop advances the same parser and leaves it on an end tag, which the
 * enclosing loop then steps past.
 */
package net.dorroria.ccps.parser.validation;

import java.io.IOException;
import java.util.List;

import net.dorroria.ccps.obj.validation.IntegerValidator;
import net.dorroria.ccps.obj.validation.NumberValidator;
import net.dorroria.ccps.obj.validation.StringValidator;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.parser.TextParser;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static class for parsing Validators element related XML.
 */
public final class ValidatorsParser
{
	/**
	 * Parses the validators element.
	 *
	 * @param xmlPullParser the parser used for parsing the XML content
	 * @param validators    the list of Validator in which to add the parsings results
	 * @throws XmlPullParserException if an XML parsing error occurs
	 * @throws IOException            if an error occurs trying to read a file that needs to be loaded
	 *                                such as an image
	 */
	public static void handleValidatorsElement(XmlPullParser xmlPullParser, List<Validator> validators) throws XmlPullParserException, IOException
	{
		// Reused for every attribute lookup below; a negative index is taken to mean the attribute
		// is absent.
		int index;

		int evtType = xmlPullParser.getEventType();
		while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("Validators"))
		{
			if(evtType == XmlPullParser.START_TAG)
			{
				if(ValidatorParser.isValidatorElement(xmlPullParser.getName()))
				{
					Validator validator = null;
					evtType = xmlPullParser.getEventType();
					// Starts from the current event, which is the validator start tag. The three
					// branches below cover exactly the names isValidatorElement accepts, so the
					// first pass always enters one of them. Each branch ends with break, so this
					// loop never runs a second pass.
					while(evtType != XmlPullParser.END_TAG || !ValidatorParser.isValidatorElement(xmlPullParser.getName()))
					{
						if(evtType == XmlPullParser.START_TAG)
						{
							if(xmlPullParser.getName().equals("IntegerValidator"))
							{
								validator = new IntegerValidator();
								// min and max are stored as unparsed strings. An absent bound
								// leaves the field as the IntegerValidator constructor set it.
								index = Util.getAttributeIndex(xmlPullParser, "min");
								if(index >= 0)
								{
									((IntegerValidator) validator).minString = xmlPullParser.getAttributeValue(index);
								}
								index = Util.getAttributeIndex(xmlPullParser, "max");
								if(index >= 0)
								{
									((IntegerValidator) validator).maxString = xmlPullParser.getAttributeValue(index);
								}

								evtType = xmlPullParser.getEventType();
								// Consumes the IntegerValidator's children, so the message
								// elements may come in any order. A repeated message overwrites
								// the earlier one.
								while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("IntegerValidator"))
								{
									if(evtType == XmlPullParser.START_TAG)
									{
										if(xmlPullParser.getName().equals("InvalidRangeMessage"))
										{
											((IntegerValidator) validator).invalidRangeMessage = TextParser.handleTextElement(xmlPullParser, "InvalidRangeMessage");
										}
										else if(xmlPullParser.getName().equals("InvalidTypeMessage"))
										{
											validator.invalidTypeMessage = TextParser.handleTextElement(xmlPullParser, "InvalidTypeMessage");
										}
									}
									evtType = xmlPullParser.next();
								}
								// Leaves the parser on the IntegerValidator end tag, and the outer
								// loop's next() moves past it.
								break;
							}
							else if(xmlPullParser.getName().equals("StringValidator"))
							{
								validator = new StringValidator();

								evtType = xmlPullParser.getEventType();
								while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("StringValidator"))
								{
									if(evtType == XmlPullParser.START_TAG)
									{
										if(xmlPullParser.getName().equals("InvalidTypeMessage"))
										{
											validator.invalidTypeMessage = TextParser.handleTextElement(xmlPullParser, "InvalidTypeMessage");
										}
										else if(xmlPullParser.getName().equals("Regex"))
										{
											String valueText = null;
											evtType = xmlPullParser.getEventType();
											// The regex is the last TEXT event inside Regex and
											// stays null when the element has no text. It is not
											// trimmed, so surrounding whitespace is kept.
											while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("Regex"))
											{
												if(evtType == XmlPullParser.TEXT)
												{
													valueText = xmlPullParser.getText();
												}
												evtType = xmlPullParser.next();
											}
											((StringValidator) validator).regex = valueText;
										}
									}
									evtType = xmlPullParser.next();
								}
								break;
							}
							else if(xmlPullParser.getName().equals("NumberValidator"))
							{
								// Same handling as IntegerValidator, but it produces a
								// NumberValidator with its own min, max and range message.
								validator = new NumberValidator();
								index = Util.getAttributeIndex(xmlPullParser, "min");
								if(index >= 0)
								{
									((NumberValidator) validator).minString = xmlPullParser.getAttributeValue(index);
								}
								index = Util.getAttributeIndex(xmlPullParser, "max");
								if(index >= 0)
								{
									((NumberValidator) validator).maxString = xmlPullParser.getAttributeValue(index);
								}

								evtType = xmlPullParser.getEventType();
								while((evtType != XmlPullParser.END_TAG) || !xmlPullParser.getName().equals("NumberValidator"))
								{
									if(evtType == XmlPullParser.START_TAG)
									{
										if(xmlPullParser.getName().equals("InvalidRangeMessage"))
										{
											((NumberValidator) validator).invalidRangeMessage = TextParser.handleTextElement(xmlPullParser, "InvalidRangeMessage");
										}
										else if(xmlPullParser.getName().equals("InvalidTypeMessage"))
										{
											validator.invalidTypeMessage = TextParser.handleTextElement(xmlPullParser, "InvalidTypeMessage");
										}
									}
									evtType = xmlPullParser.next();
								}
								break;
							}
						}
						evtType = xmlPullParser.next();
					}
					// validator is never null here, because the branch that matched assigned it
					// before breaking.
					validators.add(validator);
				}
			}
			evtType = xmlPullParser.next();
		}
	}

}
