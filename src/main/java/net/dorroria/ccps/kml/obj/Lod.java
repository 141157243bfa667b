package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML lod object.
 *
 */
public final class Lod {
	/**
	 * Primitive ints, so an unset level of detail reads as 0 pixels.
	 */
	public int minLodPixels;
	public int maxLodPixels;
	
	
	public Lod() {
		// Empty constructor
	}
}
