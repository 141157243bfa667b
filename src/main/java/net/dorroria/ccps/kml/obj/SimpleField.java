package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML simple field object.
 *
 */
public final class SimpleField {	
	/**
	 * Both stay null when the matching attribute is absent from the SimpleField element.
	 */
	public String name = null;
	public String type = null;

	public SimpleField() {
	}
}
