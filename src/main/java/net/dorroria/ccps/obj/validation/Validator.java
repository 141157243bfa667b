/*
 * Base for field validators: init prepares with a context, validate checks strings.
 */
package net.dorroria.ccps.obj.validation;

import net.dorroria.ccps.obj.Text;

public abstract class Validator {

    public Text invalidTypeMessage;

    public abstract ValidatorResult validate(String checkValue);

    public abstract void init(Object context);

}
