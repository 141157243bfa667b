package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;

/**
 * Gesture/event listener implementation for the MapView. This delegates the actual mechanics of zooming, fixed point
 * zooming, panning, fling, etc. as necessary to the MapController. It is meant to contain logic applicable only to
 * handling gestures vs. other events like external API calls, etc.
 */
public final class MapViewGestureListener extends GestureListener {
	private MapController mapController;
	
	public MapViewGestureListener(final MapController mapController) {
		super();
		this.mapController = mapController;
	}
	
	@Override
	public final boolean onDoubleTap(final MotionEvent e) {
		// Stop the current animation if it has not been completed
		mapController.stopAnimation();
		// Zoom in, keeping the tapped screen position fixed
		mapController.zoomInFixing(GraphicsFactory.createPoint((int)e.getX(), (int)e.getY()));
		return true;
	}
	
	/**
	 * Any running animation is stopped first so it does not compete with the fling. The velocities
	 * reach the controller with their sign reversed.
	 */
	@Override
	public final boolean onFling(final float velocityX, final float velocityY) {
		mapController.stopAnimation();
		mapController.fling(-velocityX, -velocityY);
		return true;
	}
	
	/**
	 * Distances are truncated toward zero, so an event moving 0.9 px scrolls nothing. Every
	 * handler returns true to claim the gesture.
	 */
	@Override
	public final boolean onScroll(final MotionEvent e2, final float distanceX, final float distanceY) {
		// Stop any animation that is in process
		mapController.stopAnimation();
		// Scroll the map by the distances provided alongside the event
		mapController.scrollBy(GraphicsFactory.createPoint((int)distanceX, (int)distanceY));
		return true;
	}
}
