/*
 * Mutable holder for one text string, kept as an optional part of a Style.
 */
package net.dorroria.ccps.kml.obj;

public final class BalloonStyle {
	public String text;
	
	
	public BalloonStyle() {
		// Empty constructor
	}
}
