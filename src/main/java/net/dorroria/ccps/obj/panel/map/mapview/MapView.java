package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.gestures.ScaleGestureDetector;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;

public abstract class MapView implements MapViewInvalidator {
    // List of overlays
    private LinkedHashSet<Overlay> overlays;
    private List<GestureDetector> additionalGestureDetectors = new LinkedList<GestureDetector>();
    /**
     * Reader-writer lock for overlays for cooperation between draw, touch event, cache invalidation, event handling,
     * and caching threads (see {@link CachingWrapper})
     */
    private ReentrantReadWriteLock overlayLock = new ReentrantReadWriteLock();
    private final Lock overlayReadLock = overlayLock.readLock();
    private final Lock overlayWriteLock = overlayLock.writeLock();
    /** Determines if the map region was invalidated since the previous redraw. */
    protected AtomicBoolean regionInvalid = new AtomicBoolean(false);
    // Primary map view gesture listener responsible for basic map view
    // manipulation
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    
    protected MapViewportD viewport;
    /** Flag indicating that the view has been completely destroyed */
    private boolean destroyed = false;
    
    private Rect destRect = GraphicsFactory.createRect();
    private Rect srcRect = GraphicsFactory.createRect();
    // MapController for managing the view
    private MapController mapController;
    private MapPanelControlView controls;
    
    // Animation object for map transitions
    Animator mapAnimator;
    private BasemapOverlay basemap;
    // Caching wrappers for the basemap and the layers
    private CachingWrapper basemapCachingWrapper;
    private CachingWrapper layersCachingWrapper;
    /** Array holding objects that wrap and manage caching and redraw of cacheable objects */
    private CachingWrapper[] cachingWrappers;
    /** Canvas for drawing the uncacheable components on every redraw. */
    private MapViewCanvas uncachedCanvas;
    // Event time of the last handled scale event, used to tell whether a
    // single-pointer event follows a scaling gesture
    private long scaleEventTime;
    // Flag to control whether or not the view has been rendered before or not
    private boolean isRendered;
    /** Runnable to be added to event loop to check for invalid view async. */
    private Runnable invalidateRunnable;
    /**
     * Listeners notified when the view is laid out.
     */
    private List<MapPanel.LayoutListener> layoutListeners;
    
    /**
     * Constructor called by the particular map wrapper classes to do initialization common to all MapView subclasses
     */
    protected MapView() {
        // The layers caching runnable is handed this same set and the read lock, so the set must
        // remain this one instance for the life of the view.
        overlays = new LinkedHashSet<Overlay>();
        
        // mapController must exist before the gesture listeners below, which both take it.
        mapController = new MapController(this);
        
        gestureDetector = GestureDetectorFactory.createGestureDetector(new MapViewGestureListener(mapController));
        scaleGestureDetector = GestureDetectorFactory
                .createScaleGestureDetector(new MapViewScaleGestureListener(mapController));
        
        viewport = new MapViewportD(this);
        
        basemap = null;
        
        // Create caching wrapper objects and create the canvas for drawing cacheable components at the appropriate
        // time
        BasemapCachingRunnable basemapCachingRunnable = new BasemapCachingRunnable(this);
        basemapCachingWrapper = new CachingWrapper("Basemap", basemapCachingRunnable);
        // The runnable and the wrapper refer to each other, so the link is set only after both
        // exist.
        basemapCachingRunnable.setCachingWrapper(basemapCachingWrapper);
        
        LayersCachingRunnable layersCachingRunnable = new LayersCachingRunnable(this, overlays, overlayReadLock);
        layersCachingWrapper = new CachingWrapper("Layers", layersCachingRunnable);
        layersCachingRunnable.setCachingWrapper(layersCachingWrapper);
        
        cachingWrappers = new CachingWrapper[] {
                basemapCachingWrapper,
                layersCachingWrapper
        };
        
        uncachedCanvas = new MapViewCanvas();
        uncachedCanvas.mapViewport = viewport;
        
        // A posted invalidation can run after destroy(). The destroyed check keeps it from
        // redrawing a torn-down view.
        invalidateRunnable = new Runnable() {
            @Override
            public final void run() {
                if (destroyed) {
                    return;
                }
                invalidate();
            }
        };
    }
    
    /**
     * Only a positive size marks the view rendered and runs queued controller operations. A zero
     * size still triggers invalidateMap.
     */
    protected final void onSizeChanged(final int w, final int h) {
        if (w > 0 && h > 0) {
            // Set rendered flag and process any map controller operations
            // that may have been queued, since they depend on the size of the
            // view
            isRendered = true;
            if (mapController != null) {
                mapController.runQueuedOpererations();
            }
        }
        // Invalidate to redraw
        invalidateMap();
    }
    
    public final boolean isRendered() {
        return isRendered;
    }
    
    public final void setRendered() {
        isRendered = true;
    }
    
    /**
     * The listener installed here recentres on the basemap's fixed center point when the animation
     * ends. dispatchDraw starts the animator on the next frame.
     */
    final void setMapAnimator(Animator mapAnimator) {
        this.mapAnimator = mapAnimator;
        // Listener to determine when animation is completed
        this.mapAnimator.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void animationFinished() {
                // Move to the basemap's fixed center point, if it has one
                if (basemap != null && basemap.getCenterPoint(MapView.this) != null) {
                    mapController.animateTo(basemap.getCenterPoint(MapView.this));
                }
            }
        });
    }
    
    final Animator getMapAnimator() {
        return mapAnimator;
    }
    
    public final MapController getMapController() {
        return mapController;
    }
    
    public final MapViewportD getViewport() {
        return viewport;
    }
    
    /**
     * The previous basemap is cleaned up before it is replaced. Passing null leaves the viewport
     * bounds as they were.
     */
    public final void setBasemap(BasemapOverlay basemap) {
        if (this.basemap != null) {
            this.basemap.cleanup();
        }
        this.basemap = basemap;
        if (this.basemap != null) {
            viewport.setBounds(this.basemap.getBounds());
        }
    }
    
    public final BasemapOverlay getBasemap() {
        return basemap;
    }
    
    /**
     * This is the live set used by the drawing, touch and caching threads. Callers that change it
     * must hold the write lock, and readers the read lock.
     */
    public final LinkedHashSet<Overlay> getOverlays() {
        return overlays;
    }
    
    public final Lock getOverlayReadLock() {
        return overlayReadLock;
    }
    
    public final Lock getOverlayWriteLock() {
        return overlayWriteLock;
    }
    
    /**
     * Unlike invalidateMap this leaves regionInvalid unset, so the next frame redraws from the
     * existing cached bitmaps and starts no new caching pass unless one is pending.
     */
    public final void postInvalidate() {
        ThreadDispatcher.runOnUiThread(invalidateRunnable);
    }
    
    @Override
    public final void invalidateMap() {
        // Indicate that the view is invalid and call invalidate to
        // redraw the view
        regionInvalid.set(true);
        ThreadDispatcher.runOnUiThread(invalidateRunnable);
    }
    
    public final void addAdditionalGestureDetector(GestureDetector gestureDetector) {
        additionalGestureDetectors.add(gestureDetector);
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // Keep track of whether any of the overlays handled the event
        boolean handled = false;
        // Forward event to all overlays for processing
        try {
            overlayReadLock.lock();
            for (Overlay overlay : overlays) {
                if (overlay.onTouchEvent(event)) {
                    handled = true;
                }
            }
        } finally {
            overlayReadLock.unlock();
        }
        // If there are more than 1 pointers down, it could be
        // a zoom or just a scroll event depending on whether
        // the scale gesture triggers the event handling
        if (event.getPointerCount() > 1) {
            boolean consumedByScaling = scaleGestureDetector.onTouchEvent(event);
            if (consumedByScaling) {
                // Remember the time we detected the
                // event successfully for later deltas
                scaleEventTime = event.getEventTime();
            }
            // While a pinch is in progress, multi-pointer events the scale detector did not
            // consume are not passed on as pans.
            if (!consumedByScaling && !scaleGestureDetector.isInProgress()) {
                // If zooming didn't scale, forward the event
                // to pan/other gestures
                gestureDetector.onTouchEvent(event);
            }
        } else {
            // A single pointer is down so it is a pan event,
            // but first check whether the pan is in the case
            // of a fresh pan or as part of a scaling
            // (from a series of pointers down to 1 pointer)
            boolean panningDetected = false;
            // This time-limited check mandates that the event occur
            // more than 50 ms after the scale event to allow
            // the UI to transition from onScale to onScroll
            if (event.getEventTime() - scaleEventTime > 50) {
                // Forward the event to the pan/other gesture
                // detection if it is after the scaling is complete
                panningDetected = gestureDetector.onTouchEvent(event);
            }
            // The time gate above means that with a scale event consumed at 1000 and a
            // single-pointer event at 1030, the gap of 30 is not over 50, so only the scale
            // detector sees it. scaleEventTime starts at 0, so before any pinch the gate lets
            // events through.
            if (!panningDetected) {
                // Finally, forward the event to the scale
                // detector if it is as part of a scaling
                // operation
                scaleGestureDetector.onTouchEvent(event);
            }
        }
        // When the touch is released, move to the basemap's
        // fixed center point, if it has one
        if (event.getAction() == 1) {
            if (basemap != null && basemap.getCenterPoint(this) != null) {
                mapController.animateTo(basemap.getCenterPoint(this));
            }
        }
        // Additional detectors and the map controls only see events that no overlay handled. The
        // first additional detector to return true stops the rest.
        if (!handled) {
            for (GestureDetector detector : additionalGestureDetectors) {
                if (detector.onTouchEvent(event)) {
                    handled = true;
                    break;
                }
            }
            // Show the map controls or schedule their hiding depending on the action
            if (controls != null) {
                // controls stays null until the first onLayout, so touches before then do not show
                // or hide anything.
                if (event.getAction() >= 0 && event.getAction() != 2
                    && event.getAction() != 3
                    && event.getAction() != 7
                    && event.getAction() != 6) {
                    controls.cancelHide();
                }
                if (event.getAction() == 0
                    || event.getAction() == 4) {
                    controls.show();
                }
                if (event.getAction() == 1
                    || event.getAction() == 4) {
                    controls.scheduleHide();
                }
            }
        }
        return handled;
    }
    
    /**
     * Each frame advances the animation, requests cache passes, then draws the uncached basemap,
     * the cached bitmaps and the overlays, in that order. An unfinished animation or a postponed
     * cache pass asks for another frame.
     */
    protected final void dispatchDraw(final Canvas nativeCanvas) {
        long currentTime = System.currentTimeMillis();
        boolean invalidate = false;
        // Handle the animation request if we are not in the middle of one
        if (mapAnimator != null && !mapAnimator.isAnimating()) {
            if (!mapAnimator.isFinished()) {
                mapAnimator.startAnimation(currentTime);
            } else {
                // Clear the animation reference if it is already finished
                mapAnimator = null;
            }
        }
        // If there is an animation to reconcile, step it and update the map
        if (mapAnimator != null) {
            mapAnimator.stepAnimation(currentTime);
            // If the animation is still running the view must be updated
            if (mapAnimator.isFinished()) {
                // Clear the animation reference if done as we don't need to
                // maintain it any longer
                mapAnimator = null;
            } else {
                // If we are still animating, indicate that a
                // redraw is necessary after this one occurs
                invalidate = true;
            }
        }
        // Draw the view
        synchronized (viewport) {
            // Determine if the region is valid and clear the invalidation flag
            boolean invalidRegion = regionInvalid.getAndSet(false);
            // For each cachable view component check if the update is required and, if so, reuse or create a
            // MapViewCanvas and either kick off the caching thread to draw to the offscreen canvas or set it to be
            // used next time round.
            for (CachingWrapper cachingWrapper : cachingWrappers) {
                // A non-null cachedCanvas is a request left over from a frame where the caching
                // thread was busy. It is retried even when the region is no longer invalid.
                if (invalidRegion || cachingWrapper.cachedCanvas != null) {
                    if (cachingWrapper.cachedCanvas == null) {
                        cachingWrapper.cachedCanvas = new MapViewCanvas();
                        // The first request gives the canvas its own viewport object. Later frames
                        // refresh it with copy(viewport), so the pass draws the latest view rather
                        // than the one from when it was requested.
                        cachingWrapper.cachedCanvas.mapViewport = (MapViewport) viewport.clone();
                        cachingWrapper.cachedCanvas.canvas = cachingWrapper.offscreenCanvas;
                    } else {
                        // Update the existing canvas to reflect the current map view
                        cachingWrapper.cachedCanvas.mapViewport.copy(viewport);
                    }
                    // Stop any currently running cache calculations so that we don't get a caching thread being
                    // superseded by a later one being overwritten by the earlier one.
                    cachingWrapper.cachingRunnable.cancelIfNecessary();
                    // A cache pass starts only when the executor exists and has no active task.
                    // Otherwise cachedCanvas is kept and the invalidate below retries it on the
                    // next frame.
                    if (cachingWrapper.cachingPoolExecutor != null && cachingWrapper.cachingPoolExecutor.getActiveCount() <= 0) {
                        // Caching thread is ready to start, so tell it what to draw and the canvas to put it on
                        cachingWrapper.cachingRunnable.setMapViewCanvas(cachingWrapper.cachedCanvas);
                        // With the field cleared, the next request builds a fresh MapViewCanvas
                        // instead of changing the one the caching thread is drawing with.
                        cachingWrapper.cachedCanvas = null; // now owned by the caching runnable
                        // Tell it to get going.
                        cachingWrapper.cachingPoolExecutor.submit(cachingWrapper.cachingRunnable);
                    } else {
                        // Try again to cache later; get the redraw going now.
                        invalidate = true;
                    }
                }
            }
            // Draw components that update frequently first
            uncachedCanvas.canvas = nativeCanvas;
            if (basemap != null) {
                basemap.drawUncacheable(uncachedCanvas, this, currentTime, null);
            }
            // Draw the cached bitmaps as they stand using the current viewport
            for (CachingWrapper cachingWrapper : cachingWrappers) {
                // cachedBitmap, its ul/lr corners and its bitmap are read under the wrapper's
                // monitor. Code that replaces them must hold the same monitor so a frame does not
                // pair one bitmap with another bitmap's corners.
                synchronized (cachingWrapper) {
                    if (cachingWrapper.cachedBitmap != null && cachingWrapper.cachedBitmap.bitmap != null) {
                        // The cached corners are re-projected every frame, so the last cached
                        // image is shifted and stretched to the current viewport until a newer
                        // pass replaces it.
                        viewport.toPixels(cachingWrapper.cachedBitmap.ul, cachingWrapper.ulPixels);
                        viewport.toPixels(cachingWrapper.cachedBitmap.lr, cachingWrapper.lrPixels);
                        destRect.set(cachingWrapper.ulPixels.getX(), cachingWrapper.ulPixels.getY(),
                                cachingWrapper.lrPixels.getX(), cachingWrapper.lrPixels.getY());
                        // The source is the whole bitmap. For example, a 512x512 cache whose
                        // corners now project to (-100,-100) and (924,924) is drawn at double
                        // size.
                        srcRect.set(0, 0, cachingWrapper.cachedBitmap.bitmap.getWidth(),
                                cachingWrapper.cachedBitmap.bitmap.getHeight());
                        nativeCanvas.drawBitmap(cachingWrapper.cachedBitmap.bitmap, srcRect, destRect,
                                cachingWrapper.cachedBitmapPaint);
                    }
                }
            }
            // Now iterate through the overlays and handle the overlay assets
            // above the graphics canvas by drawing them to the
            // native canvas through the MapViewCanvas object
            DeferredFeatureResponse overlayDeferredFeatureResponse = new DeferredFeatureResponse(new ArrayList<>(),
                    new ArrayList<>());
            // Overlays are drawn after the cached bitmaps so their uncacheable parts appear on
            // top. The read lock keeps writers that take the write lock from changing the set
            // mid-iteration.
            try {
                overlayReadLock.lock();
                for (Overlay overlay : overlays) {
                    overlay.drawUncacheable(uncachedCanvas, this, currentTime, overlayDeferredFeatureResponse);
                }
            } finally {
                overlayReadLock.unlock();
            }
            
            // Allow implementation-specific code to handle the layout of the
            // child views
            layoutChildren();
            
        }
        // Redraw the view if indicated
        if (invalidate) {
            invalidate();
        }
    }
    
    public final void hideMapControls() {
        if (controls != null) {
            controls.remove();
        }
    }
    
    public abstract BalloonOverlayView createBalloonOverlayView(BalloonTapHandler tapHandler);
    
    public abstract void setBackgroundColor(String color);
    
    public abstract void addBalloonOverlayView(BalloonOverlayView balloonOverlayView);
    
    public abstract void removeBalloonOverlayView(BalloonOverlayView balloonOverlayView);
    
    public abstract void invalidate();
    
    public abstract Object getView();
    
    public abstract void layoutChildren();
    
    public abstract int getHeight();
    
    public abstract int getWidth();
    
    public final void destroyControls() {
        if (controls != null) {
            controls.destroy();
        }
    }
    
    public abstract MapPanelControlView createControlView();
    
    public final MapPanelControlView getControlView() {
        return controls;
    }
    
    /**
     * The list is created lazily and set to null by destroy(). Adding a listener afterwards
     * creates it again.
     */
    public final void addLayoutListener(final MapPanel.LayoutListener listener) {
        if (layoutListeners == null) {
            layoutListeners = new ArrayList<>();
        }
        layoutListeners.add(listener);
    }
    
    /**
     * The first layout creates the controls; later layouts only report the new bounds to them.
     */
    public final void onLayout(final int left, final int top, final int right, final int bottom) {
        if (controls == null) {
            controls = createControlView();
            controls.setShowZoomControls(true);
        } else {
            controls.mapPanelBoundsUpdated();
        }
        
        if (layoutListeners != null) {
            for (final MapPanel.LayoutListener listener : layoutListeners) {
                listener.layoutChanged(left, top, right, bottom);
            }
        }
        
        layoutChildren();
    }
    
    /**
     * Cleans up potentially large objects that will be unused once the view is detached
     */
    public final void destroy() {
        for (CachingWrapper cachingWrapper : cachingWrappers) {
            cachingWrapper.destroy();
        }
        
        if (basemap != null) {
            final ManageableOverlay manageableOverlayBasemap = basemap;
            basemap = null;
            manageableOverlayBasemap.cleanup();
        }
        if (layoutListeners != null) {
            layoutListeners.clear();
        }
        layoutListeners = null;
        destroyed = true;
    }
    
    public final void setMapRegionChangedFunction(final String mapRegionChangedFunction) {
        viewport.setMapRegionChangedFunction(mapRegionChangedFunction);
    }
}
