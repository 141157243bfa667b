package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML network link.
 *
 */
public final class NetworkLink {
	public String name = null;
	/**
	 * Kept as raw strings; no boolean conversion is made here.
	 */
	public String flyToView = null;
	public String refreshVisibility = null;
	public Link link = null;
	
	public NetworkLink() {
		// Empty constructor
	}
}
