/*
 * Checks that a string parses as an int and lies within optional bounds. init must run first: it
 * resolves minString and maxString against a context into minValue and maxValue, which validate
 * then reads. A null bound is not checked.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.obj.Text;

public final class IntegerValidator extends Validator {

    public String minString;

    private Integer minValue;

    public String maxString;

    private Integer maxValue;

    public Text invalidRangeMessage;

    @Override
    public ValidatorResult validate(String value) {
        ValidatorResult result = new ValidatorResult();
        try {
            int intValue = Integer.parseInt(value);
            // Bounds are inclusive: with min 1 and max 10, "10" passes and "11" gets the range
            // message.
            if (minValue != null && intValue < minValue) {
                result.valid = false;
                result.message = invalidRangeMessage == null ? "" : invalidRangeMessage.getValue();
            }
            if (maxValue != null && intValue > maxValue) {
                result.valid = false;
                result.message = invalidRangeMessage == null ? "" : invalidRangeMessage.getValue();
            }
        } catch (NumberFormatException nfe) {
            // Text such as "abc" or "1.5" fails parseInt and gets the type message instead.
            result.valid = false;
            result.message = invalidTypeMessage == null ? "" : invalidTypeMessage.getValue();
        }
        return result;
    }

    @Override
    public void init(Object context) {
        minValue = minString == null ? null : Integer.valueOf(Text.getPossibleScriptStringValue(context, minString));
        maxValue = maxString == null ? null : Integer.valueOf(Text.getPossibleScriptStringValue(context, maxString));
    }

}
