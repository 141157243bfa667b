/*
 * Float version of the range check. init resolves the bound strings through the context and parses
 * them. validate then compares a parsed float against each bound that is not null, reporting a
 * type or range message.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.obj.Text;

public final class NumberValidator extends Validator {

    public String minString;

    private Float minValue;

    public String maxString;

    private Float maxValue;

    public Text invalidRangeMessage;

    @Override
    public ValidatorResult validate(String value) {
        ValidatorResult result = new ValidatorResult();
        try {
            // parseFloat accepts forms such as "1.5" or "1e3", so "1e3" is compared as 1000.
            float floatValue = Float.parseFloat(value);
            if (minValue != null && floatValue < minValue) {
                result.valid = false;
                result.message = invalidRangeMessage == null ? "" : invalidRangeMessage.getValue();
            }
            if (maxValue != null && floatValue > maxValue) {
                result.valid = false;
                result.message = invalidRangeMessage == null ? "" : invalidRangeMessage.getValue();
            }
        } catch (NumberFormatException nfe) {
            result.valid = false;
            result.message = invalidTypeMessage == null ? "" : invalidTypeMessage.getValue();
        }
        return result;
    }

    @Override
    public void init(Object context) {
        // The resolved text is written back into minString and maxString before parsing. An
        // unparseable bound makes Float.valueOf throw during init.
        minString = Text.getPossibleScriptStringValue(context, minString);
        maxString = Text.getPossibleScriptStringValue(context, maxString);
        minValue = minString == null ? null : Float.valueOf(minString);
        maxValue = maxString == null ? null : Float.valueOf(maxString);
    }

}
