package net.dorroria.ccps.parser.validation;

/**
 * Static class for parsing Validator related XML.
 */
public final class ValidatorParser
{
	/**
	 * Checks if this element is a validator element.
	 *
	 * @param elementName the name of the element to check
	 * @return true if it is a validator element, false otherwise
	 */
	public static boolean isValidatorElement(String elementName)
	{
		// Every name listed here needs a matching branch in
		// ValidatorsParser.handleValidatorsElement. Otherwise a null validator is added to the
		// list.
		return elementName.equals("IntegerValidator") || elementName.equals("StringValidator") || elementName.equals("NumberValidator");
	}

}
