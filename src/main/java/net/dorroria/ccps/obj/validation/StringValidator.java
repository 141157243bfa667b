/*
 * Accepts a string only when the whole of it matches regex, as String.matches requires; init has
 * nothing to prepare.
 */
package net.dorroria.ccps.obj.validation;

public final class StringValidator extends Validator {

    public String regex;

    @Override
    public ValidatorResult validate(String value) {
        ValidatorResult result = new ValidatorResult();
        if (!value.matches(regex)) {
            result.valid = false;
            result.message = invalidTypeMessage == null ? "" : invalidTypeMessage.getValue();
        }
        return result;
    }

    @Override
    public void init(Object context) {
    }

}
