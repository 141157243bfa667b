package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * Boostraps custom KML tags. If the custom tags encode extended data, it 
 * is preferable to use <ExtendedData> <Data> to encode the 
 * extended data instead of custom tags.
 *
 */
public final class Schema {	
	public String id = null;
	public String name = null;
	public List<SimpleField> simpleFields = null; 

	/**
	 * simpleFields starts empty; the parser appends one entry per SimpleField element in document
	 * order.
	 */
	public Schema() {
		this.simpleFields = new LinkedList<>();
	}
}
