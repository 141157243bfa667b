/*
 * Checked exception raised when a projection transform fails, optionally carrying the underlying
 * cause.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public final class ProjectionException extends Exception {

	private static final long serialVersionUID = -4611276775972216697L;

	public ProjectionException() {
		super();
	}

	public ProjectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
