package net.dorroria.ccps.parser;

/**
 * This Exception is thrown under various conditions when the parsing of CCPS XML
 * data goes wrong.
 *
 */
public final class CCPSParseException extends Exception {

	/**
	 * Fixed serial version, so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries the underlying cause so the original failure is kept.
	 */
	public CCPSParseException(final String message, final Throwable thr) {
		super(message, thr);
	}
}
