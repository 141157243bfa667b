package net.dorroria.ccps.kml.obj;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

/**
 * Defines an object that represents a KML ground overlay object.
 *
 */
public final class GroundOverlay  {
	/**
	 * icon, latLonBox and region stay null unless assigned.
	 */
	public Icon icon;
	public Envelope latLonBox;
	public Region region;
	
	
	public GroundOverlay() {
		// Empty constructor
	}
}
