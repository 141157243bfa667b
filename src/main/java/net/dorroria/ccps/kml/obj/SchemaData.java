package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines an object that represents a KML schema data object.
 *
 */
public final class SchemaData {
	public String schemaUrl = null;
	public List<SimpleData> simpleDatas = null;

	/**
	 * Starts with an empty list so entries can be appended directly.
	 */
	public SchemaData() {
		this.simpleDatas = new LinkedList<>();
	}
}
