package net.dorroria.ccps.obj.panel.map.mapview;

/**
 * Outcome of an overlay draw pass.
 */
public enum RenderStatus {
	DRAWN, NOT_DRAWN
}
