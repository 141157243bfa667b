package net.dorroria.ccps.obj.panel.overlay;

/**
 * Overlays are for any object that generally participates in
 * map layering (such as Map Layers).
 *
 */
public interface OverlayListener {

	/**
	 * Draw the overlay onto the provided graphics context.
	 * 
	 * @param x
	 *            the left of the drawing area, where x = 0 is the left
	 * @param y
	 *            the top of the drawing area, where y = 0 is the top
	 * @param width
	 *            the width of the drawing area
	 * @param height
	 *            the height of the drawing area
	 * @param gc
	 *            graphics context on which to draw
	 */
	void renderOverlaysAt(int x, int y, int width, int height, Object gc);

	/**
	 * Call this if the overlays should be redrawn.
	 */
	void invalidateOverlays();

	/**
	 * Call this if the overlays will no longer be used, such as if their view is destroyed.
	 */
	void destroyOverlays();
}
