/*
 * Holds a parsed GPX document's name, description and its tracks in order.
 */
package net.dorroria.ccps.hardware.location.gpx;

import java.util.ArrayList;
import java.util.List;

public final class GPX {

	String name;
	String description;
	List<GPXTrack> tracks = new ArrayList<GPXTrack>();
}
