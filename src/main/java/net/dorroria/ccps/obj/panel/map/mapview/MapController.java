/*
 * Turns center, scroll, zoom, span and fling requests into changes on the map view's viewport,
 * either at once or by installing animators that the view steps. setCenter and zoomToSpan are
 * queued while the view is not yet rendered, and runQueuedOpererations replays them in order by
 * calling the same methods again. Zoom taps made while a zoom animation is still running build on
 * that animation's end scale, so repeated taps compound.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

public final class MapController {
    /** The scale by which to animate zooms. */
	public static double DEFAULT_ZOOM_SCALE = 2;
	
	/** Operations requested before the view was rendered */
	private List<QueuedOperation> operationQueue = Collections.synchronizedList(new LinkedList<QueuedOperation>());

	/** A cached reference to the map */
    private MapView mapView;

    public MapController(MapView mapView) {
        this.mapView = mapView;
    }
    
	public final void animateTo(PointD geoPoint) {
		mapView.setMapAnimator(new P2PAnimator(mapView, mapView.getViewport().getCenter(), geoPoint));
		mapView.invalidate();
	}
	
	public final void scrollBy(Point pntScrollByPixel) {
		scrollBy(pntScrollByPixel, true);
	}
	
	/**
	 * A zero delta changes nothing, so it skips both the recentering and the redraw.
	 */
	private void scrollBy(Point pntScrollByPixel, boolean invalidate) {
		if ( ! (pntScrollByPixel.getX() == 0 && pntScrollByPixel.getY() == 0)) {
			// The new center is the pixel at the view's middle shifted by the delta; with an
			// 800x600 view and a delta of (10,-20) the center moves to pixel (410,280).
			mapView.getViewport().setCenter(GraphicsFactory.createPoint((mapView.getWidth() / 2 + pntScrollByPixel.getX()), (mapView.getHeight() / 2 + pntScrollByPixel.getY())));
			if (invalidate) {
				mapView.invalidateMap();
			}
		}
	}
	
    public final void setCenter(PointD geoPoint) {
    	if (mapView != null && mapView.isRendered()) {
    	    mapView.getViewport().setCenter(geoPoint);
    		mapView.invalidateMap();
    	} else {
    		operationQueue.add(new SetCenterOperation(geoPoint));
    	}
    }
    
    public final void zoomIn() {
    	zoomInFixing(null);
    }
    
	public final void zoomInFixing(Point fixedPixel) {
		// Without a running zoom, the scale is multiplied by 1/2 (so a smaller scale means zoomed
		// in); during one, the new end is the running end times 1/2, passed as an absolute value
		// through the byte-tagged constructor. Example: current scale 3 heading to 2 becomes 3
		// heading to 1.
		if (mapView.getMapAnimator() == null || mapView.getMapAnimator().isFinished() || ! (mapView.getMapAnimator() instanceof ZoomAnimator)) {
			mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(), 1 / DEFAULT_ZOOM_SCALE, fixedPixel));
			mapView.invalidate();
		} else {
			mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(), ((ZoomAnimator) mapView.getMapAnimator()).endScale * ( 1 / DEFAULT_ZOOM_SCALE), fixedPixel, (byte) 0));
			mapView.invalidate();			
		}
	}
	
	public final void zoomOut() {
    	if (mapView.getMapAnimator() == null || mapView.getMapAnimator().isFinished() || ! (mapView.getMapAnimator() instanceof ZoomAnimator)) {
    		mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(), DEFAULT_ZOOM_SCALE, null));
    		mapView.invalidate();
    	} else {
			mapView.setMapAnimator(new ZoomAnimator(mapView.getViewport().getScale(), ((ZoomAnimator) mapView.getMapAnimator()).endScale * DEFAULT_ZOOM_SCALE, null, (byte) 0));
			mapView.invalidate();			
    	}
	}
	
	private void zoom(double newScale, boolean invalidate) {
		mapView.getViewport().setScale(newScale);
    	
		if (invalidate) {
			mapView.invalidateMap();
		}
	}
	
	/**
	 * Centers on the fixed pixel, rescales, then centers on that pixel mirrored about the view's
	 * middle, so the fixed point stays under the same screen spot. With an 800x600 view and fixed
	 * pixel (600,200), the final center is pixel (200,400).
	 */
	private void zoomFixing(final Point pntFixedPixel, double newScale, boolean invalidate) {
		// Locking the viewport makes the two recenterings and the rescale a single step for other
		// code that locks it; zoomFixingScrolling takes the same monitor again, which Java allows.
		synchronized(mapView.getViewport()) {
			mapView.getViewport().setCenter(pntFixedPixel);
				
			// set the zoom level
			zoom(newScale, false);
				
			// and reset the panning
			int halfViewportWidth = mapView.getWidth() / 2;
			int halfViewportHeight = mapView.getHeight() / 2;
				
			mapView.getViewport().setCenter(GraphicsFactory.createPoint(halfViewportWidth - pntFixedPixel.getX() + halfViewportWidth, halfViewportHeight - pntFixedPixel.getY() + halfViewportHeight));
		}
		
		
		if (invalidate) {
			mapView.invalidateMap();
		}
	}
	
	/**
	 * Zooms, fixing the point given and scrolls
	 * 
	 * @param pntFixedPixel The fixed pixel for zooming
	 * @param zoomDelta The amount to zoom by
	 * @param pntScrollByPixel The amount to scroll by
	 */
	public final void zoomFixingScrolling(Point pntFixedPixel, double zoomDelta, Point pntScrollByPixel) {
		synchronized(mapView.getViewport()) {
			zoomFixing(pntFixedPixel, mapView.getViewport().getScale() * zoomDelta, false);
			if (pntScrollByPixel != null) {
				scrollBy(pntScrollByPixel, false);
			}
		}
		
		mapView.invalidateMap();
	}

	/**
	 * Zooms to display a certain span
	 * @param span A point where x is longitude and y is latitude
	 */
	public final void zoomToSpan(PointD span) {
    	if (mapView != null && mapView.isRendered()) {
    		// The larger degrees-per-pixel ratio makes both spans fit: span (10,5) in a 1000x250
    		// view gives max(0.01,0.02) = 0.02.
    		double spanScale = Math.max(span.x / mapView.getWidth(), span.y / mapView.getHeight());
    		double scale = mapView.getViewport().adjustScaleFromDegrees(spanScale);

    		mapView.getViewport().setScale(scale);
    		mapView.invalidateMap();
    	} else {
    		operationQueue.add(new ZoomToSpanOperation(span));
    	}
	}
	/**
	 * Unlike zoomToSpan, this queues even when the view is already rendered.
	 */
	public final void zoomToSpanQueued(PointD span) {
	    operationQueue.add(new ZoomToSpanOperation(span));
	}
	
	public final void invalidateMap() {
	    mapView.invalidateMap();
	}
	
	public final void fling(float vX, float vY) {
	    mapView.setMapAnimator(new DecelerationAnimator(mapView, vX, vY));
		mapView.invalidate();
	}
	
    public final void stopAnimation() {
		Animator a = mapView.getMapAnimator();
		if (a != null) {
			a.cancel();
		}
    }

    /**
     * Executes all of the queued operations in order.
     */
    public final void runQueuedOpererations() {
    	if (operationQueue != null && operationQueue.size() > 0) {
    		synchronized(operationQueue) {
    			Iterator<QueuedOperation> iterator = operationQueue.iterator();
    			while (iterator.hasNext()) {
    				QueuedOperation operation = iterator.next();
    				operation.performOperation();
    				// Each operation is removed only after it has run.
    				iterator.remove();
    			}
    		}
    	}
    }

    /**
     * Represents a generic interface for an operation that has not yet performed.
     */
	interface QueuedOperation {
	    
	    void performOperation();
	}

	final class SetCenterOperation implements QueuedOperation {
		PointD center;
		
		public SetCenterOperation(PointD center) {
			this.center = center;
		}

		@Override
		public final void performOperation() {
			setCenter(center);
		}
	}
	
	final class ZoomToSpanOperation implements QueuedOperation {
		PointD span;
		
		public ZoomToSpanOperation(PointD span) {
			this.span = span;
		}

		@Override
		public final void performOperation() {
			zoomToSpan(span);
		}
	}
	
    /** Zoom animation controller */
    final class ZoomAnimator extends Animator {
        private double startScale;
        /**
         * Package-visible so zoomInFixing and zoomOut can chain a new zoom onto the running one's
         * end scale.
         */
        double endScale;
        /** The difference in ending and starting scale multipliers. For internal use only. */
        private double scaleDifferance;
        
        /** The pixel to hold fixed during zoom, or null if the viewport is to be zoomed on its center point while remaining centered. */
        private Point optionalPixelPoint;
        
        /**
         * Here endScale is a multiplier on startScale; the constructor below takes it as an
         * absolute scale instead.
         */
        public ZoomAnimator(double startScale, double endScale, Point optionalPixelPoint) {
        	super(350);
        	this.startScale = startScale;
        	this.endScale = startScale * endScale;
        	scaleDifferance = this.endScale - startScale;
        	this.optionalPixelPoint = optionalPixelPoint;
        }

        public ZoomAnimator(double startScale, double endScale, Point optionalPixelPoint, byte dummy) {
            super(350);
            this.startScale = startScale;
            this.endScale = endScale;
            scaleDifferance = this.endScale - startScale;
            this.optionalPixelPoint = optionalPixelPoint;
        }

        @Override
        public final void stepAnimation(double percent) {
            // Linear interpolation over the 350 ms duration.
            double curScale = startScale + (scaleDifferance * percent);
        	// On the final step the scale snaps to the exact end value.
        	if (isFinished()) {
                curScale = endScale;
            }
        	if (optionalPixelPoint == null) {
        		zoom(curScale, true);
        	} else {
        		zoomFixing(optionalPixelPoint, curScale, true);
        	}
        	// After the zoom finishes, if the basemap gives a center point, the map pans to it.
        	if (isFinished() && mapView.getBasemap() != null && mapView.getBasemap().getCenterPoint(mapView) != null) {
                	animateTo(mapView.getBasemap().getCenterPoint(mapView));
            }
        }
    }

}
