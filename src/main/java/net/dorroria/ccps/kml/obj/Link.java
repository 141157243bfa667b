/*
 * Mutable holder for one href string, held by NetworkLink; null until set.
 */
package net.dorroria.ccps.kml.obj;

public final class Link {
	public String href = null;
	
	public Link() {
		// Empty constructor
	}
}
