package net.dorroria.ccps.kml.obj;

/**
 * Specifies the drawing style (color and color mode) for polygons.
 * Polygons are drawn with a line and a color fill?the line is drawn
 * in LineStyle; the fill is drawn in PolyStyle.
 */
public final class PolyStyle  {
	public String color;
	/**
	 * Defaults to true, so a style without a fill value is filled.
	 */
	public boolean fill = true;
	
	public PolyStyle() {
		// Empty constructor
	}
}
