package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML region object.
 *
 */
public final class Region {
	/**
	 * Null unless a level of detail is assigned.
	 */
	public Lod levelOfDetail;
	
	public Region() {
		// Empty constructor
	}
}
