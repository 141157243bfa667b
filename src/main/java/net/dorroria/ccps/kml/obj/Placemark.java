package net.dorroria.ccps.kml.obj;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * Defines an object that represents a KML placemark object.
 * 
 * Corresponds to the KML Placemark class.
 *
 */
public final class Placemark  {
	public String name;
	public String description;
	/**
	 * May be set alongside an inline style; a leading '#' is stripped by Document.getStyle only
	 * for style map pairs.
	 */
	public String styleUrl;
	public Style style;
	public Geometry geometry;
	public ExtendedData extendedData;
	
	
	public Placemark() {
		// Empty constructor
	}
}
