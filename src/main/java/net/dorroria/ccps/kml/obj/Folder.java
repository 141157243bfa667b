package net.dorroria.ccps.kml.obj;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines an object that represents a KML folder object.
 *
 */
public final class Folder {
	/**
	 * Children are kept in document order; a document found inside a folder is parsed in full when
	 * encountered.
	 */
	public String name;
	public String description;
	public List<Folder> folders = new LinkedList<>();
	public List<Placemark> placemarks = new LinkedList<>();
	public List<GroundOverlay> groundOverlays = new LinkedList<>();
	public List<Document> documents = new LinkedList<>();

	public Folder() {
		// Empty constructor
	}
}
