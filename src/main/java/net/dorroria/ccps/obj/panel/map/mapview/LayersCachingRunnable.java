/*
 * Draws every overlay in set order onto the map canvas while holding the overlays read lock,
 * sending each run of consecutive WMS overlays that share a service endpoint as one scheduled
 * draw. A WMS overlay can join a run only if it has capabilities, does not support image maps
 * (this check is dropped when there are more than five overlays), and is fully opaque when dynamic
 * alphas are on. Points and labels deferred by earlier overlays are rendered once, at the last
 * overlay able to take them, whether it is drawn alone or inside a group. The result is DRAWN if
 * any single or grouped draw reports DRAWN.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;

/**
 * This runnable joins consecutive WMS layers of the same provider
 *
 */
final class LayersCachingRunnable extends CachingRunnable {
    /** A cached instance of the default logger for easy logging. */
    private static final Logger LOG = LoggerFactory.IMPL;
    
    /** A shared reference to the overlays set */
    private final LinkedHashSet<Overlay> overlays;
    private final Lock overlayReadLock;
    
	/**
	 * @param mapView The map
	 * @param overlays The map overlays
	 * @param overlayReadLock The read lock on the overlays
	 */
	public LayersCachingRunnable(MapView mapView, LinkedHashSet<Overlay> overlays, Lock overlayReadLock) {
        super(mapView);
        this.overlays = overlays;
		this.overlayReadLock = overlayReadLock;
	}

	@Override
	public final RenderStatus draw(MapViewCanvas mapViewCanvas, MapView mapView, long loadMillis) {
		try {
			// The lock is held for the whole pass, so the set cannot change mid-iteration, and it
			// is released in the finally block.
			overlayReadLock.lock();
			
			boolean rendered = false;
			
            // A first pass finds the last overlay that supports collision detection and the last
            // one with deferred labels; deferred output is flushed only at those overlays, so it
            // lands above everything drawn before them.
            Overlay lastWithLabels = null;
            Overlay lastWithPoints = null;
            for (Overlay o : overlays) {
                if (o.supportsCollisionDetection()) {
                    lastWithPoints = o;
                }
                if (o.hasDeferredLabels()) {
                    lastWithLabels = o;
                }
            }
	
            // One deferred response collects points and labels across the whole pass until they
            // are flushed.
            DeferredFeatureResponse deferred = new DeferredFeatureResponse(new ArrayList<>(), new ArrayList<>());
            
            boolean breakonalpha = WMSOverlay.dynamicAlphas;
            
			ArrayList<WMSOverlay> wmsGroup = new ArrayList<WMSOverlay>();
			String lastServiceEndpoint = "";
	
			boolean ignoreImageMaps;
			
			if (overlays.size() > 5) {
	        	// with more than 5 overlays, join WMS layers even if they support image maps
				ignoreImageMaps = true;
			} else {
				ignoreImageMaps = false;
			}
			
			for (Overlay o: overlays) {
				// Appends to the current run when the endpoint matches and the run holds fewer
				// than 100 overlays. Example: WMS A(ep1), WMS B(ep1), WMS C(ep2), non-WMS D: A
				// starts a run, B joins it, C flushes [A,B] and starts [C], D flushes [C] and is
				// drawn alone. A 101st same-endpoint overlay falls to the next branch and starts a
				// new run.
				if (o instanceof WMSOverlay && ((WMSOverlay) o).getCapabilities() != null && (ignoreImageMaps || ! ((WMSOverlay) o).getCapabilities().isImageMapSupported())
						&& ((WMSOverlay) o).getServiceEndpoint().equals(lastServiceEndpoint) 
						&& wmsGroup.size() < 100
						&& (!breakonalpha || ((WMSOverlay) o).getAlphaPercent() == 100)) {
					// combine layers for the same service
					wmsGroup.add((WMSOverlay) o);
				} else if (o instanceof WMSOverlay && ((WMSOverlay) o).getCapabilities() != null && (ignoreImageMaps || ! ((WMSOverlay) o).getCapabilities().isImageMapSupported())

						&& (!breakonalpha || ((WMSOverlay) o).getAlphaPercent() == 100)) {
					// The previous run is drawn before the list is reused for the new endpoint.
					if (! wmsGroup.isEmpty()) {
						rendered |= drawList(mapViewCanvas, mapView, deferred, wmsGroup, lastWithLabels, lastWithPoints);
					}
					// start a new list
					lastServiceEndpoint = ((WMSOverlay) o).getServiceEndpoint();
					wmsGroup.add((WMSOverlay) o);
				} else {
					// Any overlay that cannot be grouped ends the current run, keeping drawing
					// order the same as set order.
					if (! wmsGroup.isEmpty()) {
						rendered |= drawList(mapViewCanvas, mapView, deferred, wmsGroup, lastWithLabels, lastWithPoints);
					}
		            // render the current overlay
					RenderStatus status = scheduleDrawCacheable(o, mapViewCanvas, mapView, loadMillis, deferred);
					
                    // render deferred points
                    if (o == lastWithPoints && !deferred.points.isEmpty()) {
                        if (!(o instanceof FeaturesOverlay)) {
                            LOG.errorShowAlert(getClass(), "A non-FeaturesOverlay advertised it is capable of handling deferred points!", new RuntimeException());
                        }
                        
                        ((FeaturesOverlay) o).renderDeferredPoints(mapViewCanvas.mapViewport, mapViewCanvas.canvas, deferred.points);
                    }

                    // render deferred labels
                    if (o == lastWithLabels && !deferred.labels.isEmpty()) {
                        if (!(o instanceof FeaturesOverlay)) {
                            LOG.errorShowAlert(getClass(), "A non-FeaturesOverlay advertised it is capable of handling deferred labels!", new RuntimeException());
                        }
                        
                        ((FeaturesOverlay) o).renderDeferredLabels(mapViewCanvas.canvas, deferred.labels);
                    }

					rendered |= status.equals(RenderStatus.DRAWN);
					// Resetting the endpoint makes the next groupable WMS overlay start a new run
					// instead of matching an endpoint from before this overlay.
					lastServiceEndpoint = "";
				}
			}
			// A run still open at the end of the set would otherwise never be drawn.
			if (! wmsGroup.isEmpty()) {
				rendered |= drawList(mapViewCanvas, mapView, deferred, wmsGroup, lastWithLabels, lastWithPoints);
			}
			
			return rendered ? RenderStatus.DRAWN : RenderStatus.NOT_DRAWN;
		
		} finally {
			overlayReadLock.unlock();
		}
	}
	
    /**
     * Draws a whole run with a single scheduled draw, using the first overlay as the entry and
     * passing the full list, then checks each member so deferred points and labels are flushed if
     * the run contains the last overlay able to render them.
     */
    private boolean drawList(MapViewCanvas mapViewCanvas, MapView mapView, DeferredFeatureResponse deferred, List<WMSOverlay> wmsGroup, Overlay lastWithLabels, Overlay lastWithPoints) {
        // render a past WMS group
        RenderStatus renderStatus = scheduleDrawCacheable(wmsGroup.get(0), mapViewCanvas, mapView, wmsGroup);

        for (Overlay o : wmsGroup) {
            // render deferred points
            if (o == lastWithPoints && !deferred.points.isEmpty()) {
                if (!(o instanceof FeaturesOverlay)) {
                    LOG.errorShowAlert(getClass(), "A non-FeaturesOverlay advertised it is capable of handling deferred points!", new RuntimeException());
                }

                ((FeaturesOverlay) o).renderDeferredPoints(mapViewCanvas.mapViewport, mapViewCanvas.canvas, deferred.points);
            }

            // render deferred labels
            if (o == lastWithLabels && !deferred.labels.isEmpty()) {
                if (!(o instanceof FeaturesOverlay)) {
                    LOG.errorShowAlert(getClass(), "A non-FeaturesOverlay advertised it is capable of handling deferred labels!", new RuntimeException());
                }

                ((FeaturesOverlay) o).renderDeferredLabels(mapViewCanvas.canvas, deferred.labels);
            }
        }
        
        // The caller keeps adding to this same list, so it must be emptied here to start the next
        // run clean.
        wmsGroup.clear();
        return renderStatus.equals(RenderStatus.DRAWN);
    }
}
