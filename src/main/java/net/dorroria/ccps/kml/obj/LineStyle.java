/*
 * Mutable holder for a line width and color; both stay null until set.
 */
package net.dorroria.ccps.kml.obj;

public final class LineStyle {	
	public Double width;
	public String color;
	
	public LineStyle() {
		// Empty constructor
	}
}
