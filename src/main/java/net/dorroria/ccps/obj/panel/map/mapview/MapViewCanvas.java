package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.Canvas;

/**
 * Object to pass necessary drawing information to a component or thread that is not the
 * primary drawing thread of the MapView.
 */
public final class MapViewCanvas {
	/** The canvas on which to draw. */
	public Canvas canvas;
	
	/** MapViewport describing the geographic region represented by the drawn map. */
	public MapViewport mapViewport;
}
