/*
 * Background task that renders map layers into the offscreen bitmap of a shared CachingWrapper,
 * then swaps it with the onscreen bitmap and records the map coordinates of the image corners.
 * Subclasses provide draw; setCachingWrapper and setMapViewCanvas must be called before run. A
 * null cachingPoolExecutor on the wrapper means caching has shut down, and the bitmap steps are
 * then skipped. Delayed overlays each get a wrapper in a static map whose single-thread scheduler
 * postpones a map invalidation after each view change.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.DelayedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;

abstract class CachingRunnable implements Runnable, CancelledOp.Cancelable {
	
	private final static Logger LOG = LoggerFactory.IMPL;

	/**
	 * Shared by all caching runnables and guarded by its own lock; an overlay's entry is created
	 * on first use and reused afterwards.
	 */
	private static Map<Overlay, DelayedOverlayWrapper> delayedOverlayMap = new HashMap<Overlay, DelayedOverlayWrapper>();

	private final class DelayedOverlayWrapper {
		DelayedOverlay overlay;
		ScheduledThreadPoolExecutor pool;
		PointD center;
		/**
		 * The -1 values match no real scale or size, so an overlay's first draw counts as a view
		 * change.
		 */
		double scale = -1.0;
		int width = -1;
		int height = -1;
		
		private DelayedOverlayWrapper(DelayedOverlay overlay) {
			this.overlay = overlay;
			pool = new ScheduledThreadPoolExecutor(1, new CCPSThreadFactory("DelayedOverlayThread"));
		}
	}

	/**
	 * These same two objects are stored in the cached bitmap after each finished run, so its
	 * corner fields are refreshed in place.
	 */
	private final PointD ul;

	private final PointD lr;

	private CachingWrapper cachingWrapper;

	private MapViewCanvas mapViewCanvas;

	private MapView mapView;

	private long lastDrawTime = 0;

	private boolean cancelled = false;

	public CachingRunnable(MapView mapView) {
		this.mapView = mapView;
		this.ul = new PointD();
		this.lr = new PointD();
	}

	public final void setCachingWrapper(CachingWrapper cachingWrapper) {
		this.cachingWrapper = cachingWrapper;
	}

	public final void setMapViewCanvas(MapViewCanvas mapViewCanvas) {
		this.mapViewCanvas = mapViewCanvas;
	}

	public final void cancelIfNecessary() {
		// Only a draw whose last completed run took 500 ms or more is cancelled: a 600 ms run
		// cancels, a 120 ms run lets it finish.
		if (lastDrawTime >= 500) {
			this.cancelled = true;
		} 
	}

	@Override
	public final boolean isCancelled() {
		return this.cancelled;
	}

	@Override
	public void run() {
		// A cancel from an earlier run is cleared, and this runnable is registered with
		// CancelledOp for the thread until the finally block removes it.
		this.cancelled = false;
		CancelledOp.setCancelable(this);
		try {
			long now = System.currentTimeMillis();
			int h = mapView.getHeight();
			int w = mapView.getWidth();
			synchronized (cachingWrapper) {
				if (cachingWrapper.cachingPoolExecutor != null) { // not shut down
					// The offscreen bitmap is replaced, recycling the old one, only when it is
					// missing or differs in size from the view; otherwise it is just cleared for
					// reuse.
					if (cachingWrapper.offscreenBitmap == null || cachingWrapper.offscreenBitmap.getHeight() != h || cachingWrapper.offscreenBitmap.getWidth() != w) {
						if (cachingWrapper.offscreenBitmap != null) {
							cachingWrapper.offscreenBitmap.recycle();
							cachingWrapper.offscreenBitmap = null;
						}
						cachingWrapper.offscreenBitmap = GraphicsFactory.createBitmap(w, h);
						cachingWrapper.offscreenCanvas.setBitmap(cachingWrapper.offscreenBitmap);
					} else {
						cachingWrapper.offscreenCanvas.clear();
					}
				}
			}
			if (cachingWrapper.cachingPoolExecutor != null) {
				long t = System.currentTimeMillis();
				// Drawing happens outside the lock, and only draws that were not cancelled update
				// lastDrawTime, which cancelIfNecessary reads.
				draw(mapViewCanvas, mapView, now);
				if (!cancelled) {
					lastDrawTime = System.currentTimeMillis() - t;
				}
			}
			if (!cancelled) {
				synchronized (cachingWrapper) {
					if (cachingWrapper.cachingPoolExecutor != null) { // not shut down
						// The onscreen bitmap is matched to the view size before the swap, so the
						// bitmap that becomes offscreen fits the next run.
						if (cachingWrapper.onscreenBitmap == null || cachingWrapper.onscreenBitmap.getHeight() != h || cachingWrapper.onscreenBitmap.getWidth() != w) {
							if (cachingWrapper.onscreenBitmap != null) {
								cachingWrapper.onscreenBitmap.recycle();
								cachingWrapper.onscreenBitmap = null;
							}
							cachingWrapper.onscreenBitmap = GraphicsFactory.createBitmap(w, h);
						}
						Bitmap b = cachingWrapper.onscreenBitmap;
						cachingWrapper.onscreenBitmap = cachingWrapper.offscreenBitmap;
						cachingWrapper.offscreenBitmap = b;
						cachingWrapper.offscreenCanvas.setBitmap(cachingWrapper.offscreenBitmap);
						cachingWrapper.cachedBitmap.bitmap = cachingWrapper.onscreenBitmap;
						// The corners come from the same viewport the layers were drawn with, so
						// the cached image can later be placed on the map.
						mapViewCanvas.mapViewport.fromPixels(0, 0, ul);
						mapViewCanvas.mapViewport.fromPixels(w, h, lr);
						cachingWrapper.cachedBitmap.ul = ul;
						cachingWrapper.cachedBitmap.lr = lr;
					}
				}
			}
			// The view repaints even after a cancel, showing whatever bitmap is onscreen.
			mapView.postInvalidate();
		} catch (Throwable t) {
			// Failures are only logged, not passed on to the executing thread.
			LOG.error(MapView.class, "Failed to cache map layers: ", t);
		} finally {
			CancelledOp.removeCancelable();
		}
	}

	public abstract RenderStatus draw(MapViewCanvas mapViewCanvas, MapView parent, long currentTimeMillis);

	/**
	 * Returns the overlay's wrapper, made on first use. Lookup and creation share one lock, so two
	 * render threads get the same wrapper.
	 */
	private DelayedOverlayWrapper getDelayedOverlayWrapper(Overlay overlay) {
		synchronized (delayedOverlayMap) {
			DelayedOverlayWrapper wrapper = delayedOverlayMap.get(overlay);
			if (wrapper == null) {
				wrapper = new DelayedOverlayWrapper((DelayedOverlay) overlay);
				delayedOverlayMap.put(overlay, wrapper);
			}
			return wrapper;
		}
	}

	protected final RenderStatus scheduleDrawCacheable(Overlay overlay, MapViewCanvas mapViewCanvas, MapViewInvalidator invalidator, long renderTime, DeferredFeatureResponse dfr) {
		RenderStatus stat;
		// Non-delayed overlays draw directly. For a delayed overlay, a change of centre, scale or
		// size since its last call makes it draw cached content, drop any pending invalidation and
		// schedule a new one 500 ms later; a later call with an unchanged view then draws fully.
		// Panning twice within 500 ms thus postpones the full draw until 500 ms after the second
		// pan.
		if (overlay instanceof DelayedOverlay) {
			DelayedOverlayWrapper wrapper = getDelayedOverlayWrapper(overlay);
			MapViewport vp = mapViewCanvas.mapViewport;
			final MapView mv = mapViewCanvas.mapViewport.getMapView();
			if (!vp.center.equals(wrapper.center) | vp.getScale() != wrapper.scale | mv.getWidth() != wrapper.width | mv.getHeight() != wrapper.height) {
				wrapper.center = vp.getCenter();
				wrapper.scale = vp.getScale();
				wrapper.width = mv.getWidth();
				wrapper.height = mv.getHeight();
				wrapper.pool.getQueue().clear();
				wrapper.pool.schedule(new Runnable() {
					@Override
					public final void run() {
						mv.invalidateMap();
					}
				}, 500L, TimeUnit.MILLISECONDS);
				stat = wrapper.overlay.drawCached(mapViewCanvas, invalidator);
			} else {
				stat = overlay.drawCacheable(mapViewCanvas, invalidator, renderTime, dfr, false);
			}
		} else {
			stat = overlay.drawCacheable(mapViewCanvas, invalidator, renderTime, dfr, false);
		}
		return stat;
	}

	protected final RenderStatus scheduleDrawCacheable(WMSOverlay overlay, MapViewCanvas mapViewCanvas, MapViewInvalidator invalidator, List<WMSOverlay> list) {
		RenderStatus stat;
		// Same postponed full draw as the overload above, with the full draw going through the WMS
		// drawCacheable that takes the list.
		if (overlay instanceof DelayedOverlay) {
			DelayedOverlayWrapper wrapper = getDelayedOverlayWrapper(overlay);
			MapViewport vp = mapViewCanvas.mapViewport;
			final MapView mv = mapViewCanvas.mapViewport.getMapView();
			if (!vp.center.equals(wrapper.center) | vp.getScale() != wrapper.scale | mv.getWidth() != wrapper.width | mv.getHeight() != wrapper.height) {
				wrapper.center = vp.getCenter();
				wrapper.scale = vp.getScale();
				wrapper.width = mv.getWidth();
				wrapper.height = mv.getHeight();
				wrapper.pool.getQueue().clear();
				wrapper.pool.schedule(new Runnable() {
					@Override
					public final void run() {
						mv.invalidateMap();
					}
				}, 500L, TimeUnit.MILLISECONDS);
				stat = wrapper.overlay.drawCached(mapViewCanvas, invalidator);
			} else {
				stat = overlay.drawCacheable(mapViewCanvas, invalidator, list);
			}
		} else {
			stat = overlay.drawCacheable(mapViewCanvas, invalidator, list);
		}
		return stat;
	}

}
