// Stand-in for org.proj4.PJException (PROJ's Java binding, not served): the checked exception the stand-in
// PJ throws when org.locationtech.proj4j cannot transform.
package org.proj4;

public class PJException extends Exception {
	private static final long serialVersionUID = 1L;

	public PJException(final String message) {
		super(message);
	}
}
