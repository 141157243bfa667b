package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML simple data object.
 *
 */
public final class SimpleData {
	/**
	 * Name and value stay as raw strings, null when absent.
	 */
	public String name = null;
	public String value = null;

	public SimpleData() {
	}
}
