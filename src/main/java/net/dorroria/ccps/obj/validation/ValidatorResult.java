/*
 * Outcome of one check; valid until a validator sets it false.
 */
package net.dorroria.ccps.obj.validation;

public final class ValidatorResult {

    public boolean valid = true;

    public String message;

}
