/*
 * Mutable holder for one href string, used by IconStyle and GroundOverlay.
 */
package net.dorroria.ccps.kml.obj;

public final class Icon {
	public String href;
	
	public Icon() {
		// Empty constructor
	}
}
