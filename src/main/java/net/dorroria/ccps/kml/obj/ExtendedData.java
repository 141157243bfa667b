package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines an object that represents a KML data object.
 *
 */
public final class ExtendedData {
	public List<SchemaData> schemaDatas = null;

	/**
	 * Starts with an empty list so callers can append without a null check.
	 */
	public ExtendedData() {
		this.schemaDatas = new LinkedList<>();
	}
}
