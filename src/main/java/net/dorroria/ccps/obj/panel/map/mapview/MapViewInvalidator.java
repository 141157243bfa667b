package net.dorroria.ccps.obj.panel.map.mapview;

/**
 * Handed to overlays so they can ask for the map to be redrawn.
 */
public interface MapViewInvalidator {
	void invalidateMap();
}
