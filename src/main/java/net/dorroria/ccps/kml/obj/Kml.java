package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines an object that represents all of the contents of a KML file.
 *
 */
public final class Kml {
	/**
	 * Top-level contents of a KML file; every list starts empty, never null.
	 */
	public List<Document> documents = new LinkedList<>();
	public List<Placemark> placemarks = new LinkedList<>();	
	public List<NetworkLink> networkLinks = new LinkedList<>();	
	public List<NetworkLinkControl> networkLinkControls = new LinkedList<>(); 
	
	public Kml() {
	}
}
