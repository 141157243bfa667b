/*
 * Checked exception carrying only a message, constructed with a null cause.
 */
package net.dorroria.ccps.script;

final class CCPSConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CCPSConversionException(String s) {
		super(s, null);
	}

}
