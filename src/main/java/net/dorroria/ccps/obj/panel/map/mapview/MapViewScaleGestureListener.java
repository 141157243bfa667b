package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.gestures.ScaleGestureDetector;
import net.dorroria.ccps.gestures.ScaleGestureListener;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;

/**
 * Scale gesture listener implementation for the MapView. Delegates to the MapController to perform
 * zoom changes. Also includes logic to ignore invalid scale events (e.g. the first one in a stream, because deltas are
 * not meaningful).
 */
public final class MapViewScaleGestureListener extends ScaleGestureListener {
	private MapController mapController;
	/** Gesture span at the last event */
	float previousSpan;
	/** Screen position indicating the focus of the gesture */
	Point previousFocus;
	/** Flag indicating if the scale event is fresh or part of a stream */
	private boolean fresh;
	
	public MapViewScaleGestureListener(final MapController mapController) {
		super();
		this.mapController = mapController;
	}
	
	@Override
	public final void onScale(final ScaleGestureDetector detector) {
		// Stop any animation that is in process
		mapController.stopAnimation();
		// previousSpan starts at Float.MIN_VALUE, the smallest positive float, so this skips the
		// first event after onScaleBegin, which has no earlier span to compare against. For
		// example, a span going from 200 to 400 passes a factor of 0.5, and a focus moving from
		// (100,100) to (110,100) passes a scroll of (-10,0).
		if (previousSpan > Float.MIN_VALUE && !fresh) {
			// Scroll and zoom the view based on the changes to scale and distance
			// found by the detector
			mapController.zoomFixingScrolling(
					GraphicsFactory.createPoint((int)detector.getFocusX(), (int)detector.getFocusY()),
					previousSpan / detector.getCurrentSpan(), GraphicsFactory.createPoint(previousFocus.getX()
							- (int)detector.getFocusX(), previousFocus.getY() - (int)detector.getFocusY()));
		}
		// Update the span and focal point position to the
		// newest values detected
		previousSpan = detector.getCurrentSpan();
		previousFocus.setX((int)detector.getFocusX());
		previousFocus.setY((int)detector.getFocusY());
		// Indicate that the scale event is no longer fresh
		fresh = false;
	}
	
	@Override
	public final void onScaleBegin(final ScaleGestureDetector detector) {
		// Stop any animation that is in process and reset the span
		// and focal point position
		mapController.stopAnimation();
		fresh = true;
		previousSpan = Float.MIN_VALUE;
		// onScale reads previousFocus and updates it in place, so it must be created here before
		// the first scale event.
		previousFocus = GraphicsFactory.createPoint((int)detector.getFocusX(), (int)detector.getFocusY());
	}
	
	@Override
	public final void onScaleEnd(final ScaleGestureDetector detector) {
		// Invalidate the map view once the scale gesture completes
		mapController.invalidateMap();
		super.onScaleEnd(detector);
	}
}
