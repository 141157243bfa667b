/*
 * Checked exception for database failures; the connection pool wraps the driver's SQLException in
 * it.
 */
package net.dorroria.ccps.db;

public class SQLException extends Exception {

	private static final long serialVersionUID = 7326405936157231081L;

	public SQLException(String message) {
		super(message);
	}
	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}

}
