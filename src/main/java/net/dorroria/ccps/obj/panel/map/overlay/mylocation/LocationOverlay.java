/*
 * Shows the device's current position and heading as one map feature and can keep the map centred
 * on it. Locator callbacks (locationUpdated, azimuthUpdated) go through possiblyForceFetch. On a
 * real change it schedules a single repaint 250 ms later. fetchFeatures cancels that pending
 * repaint and refreshes the one LocationFeature from the locator's best known location.
 * drawUncacheable records the viewport that the other methods project against, and while tracking
 * it recentres the map when the position leaves the central band. The pan callbacks hold off
 * recentring during a drag and end tracking if the user pans away from the position.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.hardware.location.AzimuthUpdatedListener;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocationUpdatedListener;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.tasks.TaskBoss;

/**
 * Listens both to the locator (position and heading) and to its own pan events, registered in the
 * constructor.
 */
public final class LocationOverlay extends FeaturesOverlay<LocationFeature> implements
        AzimuthUpdatedListener, LocationUpdatedListener, FeaturesOverlay.PanListener {
    static Image navArrowImage = new Image(new Resource("nav_arrow.png"), (byte) 0);
    static Image blueDotImage = new Image(new Resource("bluedot.png"), (byte) 0);

    /**
     * Static, so every instance hands the same object to its LocationFeature on each fetch.
     */
    private static DisplayableFeature myLocationFeature;

    /**
     * Created lazily with one thread on the first forced repaint; cleanup shuts it down, and a
     * later forced repaint builds a new one.
     */
    private ScheduledExecutorService forceDrawTimer = null;
    /**
     * The one pending delayed repaint, or null; read and written only while holding the lock on
     * this overlay.
     */
    private TimerTask forceDrawTask = null;

    /**
     * Null until the first heading reading arrives, so a LocationFeature may be built with a null
     * azimuth.
     */
    private Float fetchedAzimuth;
    private Location fetchedLocation = null;
    private Location previousLocation = null;

    /**
     * When true, location and heading changes still schedule repaints while the overlay is
     * disabled.
     */
    private boolean forceProcessLocationUpdates = false;

    /**
     * Two viewport instances swapped on each draw: the onscreen one is the latest copy, and the
     * offscreen one is the spare that gets overwritten next time.
     */
    private MapViewport cachedViewportOnscreen;
    private MapViewport cachedViewportOffscreen;

    private LocationFeature locationFeature;
    /**
     * Holds at most one element, locationFeature: it is added only when that field is null and
     * removed in clear.
     */
    private ArrayList<LocationFeature> locationFeatures;

    SensorObserverTask sensorObserverTask = null;

    private boolean trackUserLocation = false;
    private boolean animateTracking = true;
    private FunctionBasedCallback noLongerTrackingCallback;
    /**
     * Non-null only between panStarted and panFinished, which is how drawUncacheable knows a drag
     * is in progress.
     */
    private Float panStartX = null;
    private Float panStartY = null;

    private Locator locator = Locator.getInstance();

    public LocationOverlay() {
        super();

        // Without this registration, panStarted and panFinished would never run and tracking would
        // not stop on a manual pan.
        panListeners.add(this);

        locationFeatures = new ArrayList<LocationFeature>(1);
    }

    /**
     * Call into the locator, and get a feature out.
     *
     * @param mapViewport
     * 	The current map viewport information.
     */
    @Override
    public final Collection<LocationFeature> fetchFeatures(final MapViewport mapViewport,
            final boolean deferOnSlowRender, final boolean deferOnSlowFetch) {
        // Cancels a pending forced repaint, because this fetch already reads the newest location.
        synchronized (this) {
            if (forceDrawTask != null) {
                forceDrawTask.cancel();
                forceDrawTask = null;
            }
        }
        // If the locator has nothing, the existing feature, if any, is returned unchanged with its
        // last location.
        fetchedLocation = locator.getBestKnownLocation();
        if (fetchedLocation != null) {
            if (locationFeature == null) {
                locationFeature = new LocationFeature(fetchedLocation, fetchedAzimuth, myLocationFeature);
                locationFeatures.add(locationFeature);
            } else {
                locationFeature.setLocation(fetchedLocation);
                locationFeature.setAzimuth(fetchedAzimuth);
                locationFeature.myLocationFeature = myLocationFeature;
            }
        }
        return locationFeatures;
    }

    @Override
    public final boolean clipFeaturesAtMapBounds() {
        return false;
    }

    // True if the point lies within 10% of the view size from the view centre; the projected point is written to dest.
    private boolean isWithinThreshold(final MapView mapView, final double lat, final double lon, PointD dest) {
        // PointD takes x then y, so longitude goes first.
        final PointD location = new PointD(lon, lat);
        if (dest == null) {
            dest = new PointD();
        }
        // dest receives the projected point for the caller; when the caller passes null, a local
        // point is used and the projection is discarded.
        Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), location, dest);

        final Point pt = GraphicsFactory.createPoint();
        // Relies on cachedViewportOnscreen having been set by at least one drawUncacheable call.
        cachedViewportOnscreen.toPixels(dest, pt);

        final int width = mapView.getWidth();
        final int height = mapView.getHeight();
        final int dx = Math.abs(width / 2 - pt.getX());
        final int dy = Math.abs(height / 2 - pt.getY());
        // Example: an 800×600 view has its centre at (400, 300); a point at pixel (500, 320) gives
        // dx = 100 > 80, so it is outside the threshold.
        if (dx > width * 0.1 || dy > height * 0.1) {
            return false;
        }
        return true;
    }

    public final void enableSensors() {
        // One task is created and reused; every call hands it to TaskBoss again.
        if (sensorObserverTask == null) {
            sensorObserverTask = new SensorObserverTask("LocationOverlay SensorObserverTask", this, locator);
        }
        TaskBoss.getInstance().addTask(sensorObserverTask);
    }

    public final void disableSensors() {
        if (sensorObserverTask != null) {
            sensorObserverTask.attemptSuspend();
        }
    }

    @Override
    public final RenderStatus drawUncacheable(final MapViewCanvas canvas, final MapViewInvalidator invalidator,
            final long firstDrawTime, final DeferredFeatureResponse deferredResponse) {
        // Cache the viewport for any feature fetches which happen behind the scenes.
        if (cachedViewportOffscreen == null) {
            // First draw: clones the canvas viewport, which must be a MapViewportD for the cast to
            // succeed.
            cachedViewportOffscreen = (MapViewport) ((MapViewportD) canvas.mapViewport).clone();
        } else {
            cachedViewportOffscreen.copy(canvas.mapViewport);
        }
        // The reference is only switched to cachedViewportOnscreen after the copy is complete, so
        // background readers see a whole viewport.
        final MapViewport swap = cachedViewportOnscreen;
        cachedViewportOnscreen = cachedViewportOffscreen;
        cachedViewportOffscreen = swap;

        // The superclass draw runs first, so the marker is drawn with the current viewport before
        // any recentring is requested.
        final RenderStatus status = super.drawUncacheable(canvas, invalidator, firstDrawTime, deferredResponse);

        final MapView mapView = canvas.mapViewport.getMapView();

        // Recentres only when tracking, when no drag is in progress, when a map view exists and
        // when the location differs from the last one handled; this stops the map from being
        // pulled back on every frame.
        if (fetchedLocation != null && trackUserLocation
                && panStartX == null && panStartY == null
                && (previousLocation == null
                        || previousLocation.getLatitude() != fetchedLocation.getLatitude()
                        || previousLocation.getLongitude() != fetchedLocation.getLongitude())
                        && mapView != null) {
            final PointD location = new PointD();
            // The projected position is written into location and then used as the new centre.
            if (!isWithinThreshold(mapView, fetchedLocation.getLatitude(), fetchedLocation.getLongitude(), location)) {
                if (animateTracking) {
                    mapView.getMapController().animateTo(location);
                } else {
                    mapView.getMapController().setCenter(location);
                }
            }
            // Updated even when no move was needed, so an unchanged location is not checked again.
            previousLocation = fetchedLocation;
        }
        return status;
    }

    @Override
    public final void azimuthUpdated(final float azimuth) {
        // Identical readings are dropped, so possiblyForceFetch only sees real heading changes; on
        // the first reading prevAzimuth is null.
        if (fetchedAzimuth == null || !fetchedAzimuth.equals(azimuth)) {
            final Float prevAzimuth = fetchedAzimuth;
            fetchedAzimuth = azimuth;
            possiblyForceFetch(null, null, prevAzimuth, fetchedAzimuth);
        }
    }

    public final void setManualLocation(final Location location) {
        locator.setManualLocation(location);
    }

    @Override
    public final void locationUpdated(final Location location) {
        // The previous location is the one from the last fetch, not from the last callback.
        possiblyForceFetch(fetchedLocation, location, null, null);
    }

    private void possiblyForceFetch(final Location prevLocation, final Location location, final Float prevAzimuth, final Float azimuth) {
        boolean doFetch = false;

        // When the overlay is disabled, updates are ignored unless forceProcessLocationUpdates is
        // set.
        if (!this.isEnabled() && !forceProcessLocationUpdates) {
            return;
        }

        // Two non-null locations trigger a fetch only if latitude, longitude or accuracy changed;
        // a location appearing or disappearing always triggers one; two nulls never do.
        if (prevLocation != null || location != null) {
            if (prevLocation != null && location != null) {
                if (prevLocation.getLatitude() != location.getLatitude()
                        || prevLocation.getLongitude() != location.getLongitude()
                        || prevLocation.getAccuracy() != location.getAccuracy()) {
                    doFetch = true;
                }
            } else {
                doFetch = true;
            }
        }

        // A null previous heading (the first reading) always triggers; azimuthUpdated never passes
        // a null new heading.
        if (prevAzimuth != null || azimuth != null) {
            if (prevAzimuth != null) {
                if (prevAzimuth.floatValue() != azimuth.floatValue()) {
                    doFetch = true;
                }
            } else {
                doFetch = true;
            }
        }

        if (doFetch) {
            synchronized (this) {
                // When not tracking, a repaint is skipped if the marker's bounds lie outside the
                // visible area; while tracking, the map may move to the marker, so this check is
                // skipped.
                if (!trackUserLocation && cachedViewportOnscreen != null) {
                    final Envelope currentViewport = (Envelope) MapPanel.getAoi(cachedViewportOnscreen);
                    if (currentViewport != null) {
                        @SuppressWarnings("unchecked")
                        final ArrayList<LocationFeature> feats = (ArrayList<LocationFeature>) fetchFeatures(cachedViewportOnscreen, true, true);
                        if (feats != null && feats.size() > 0) {
                            final LocationFeature feature = feats.get(0);
                            Geometry thisGeometry = FeatureRenderer.getFeatureBounds(cachedViewportOnscreen, feature, true);
                            // The bounds are converted to EPSG:4326 to match the area of interest
                            // they are tested against.
                            thisGeometry = Converter.convert(thisGeometry, SRS.EPSG4326);
                            if (!currentViewport.intersects(thisGeometry)) {
                                // If the point is not within the current viewport, no sense redrawing anything because it won't be seen.
                                return;
                            }
                        }
                    }
                }

                // If a repaint is already pending, further changes within the window are folded
                // into it instead of scheduling another one.
                if (forceDrawTask == null) {
                    forceDrawTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (LocationOverlay.this) {
                                // A task that was cancelled or replaced after it was dequeued does
                                // nothing, so only the current task repaints.
                                if (forceDrawTask != this) {
                                    return;
                                }
                            }
                            repaintOverlay();
                            synchronized (LocationOverlay.this) {
                                // The field is cleared only if no newer task replaced it during
                                // the repaint.
                                if (forceDrawTask == this) {
                                    forceDrawTask = null;
                                }
                            }
                        }
                    };
                    if (forceDrawTimer == null) {
                        forceDrawTimer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Location Force Fetch"));
                    }
                    // This uses the executor's schedule(Runnable, ...); TimerTask serves only as a
                    // Runnable with a cancel flag, which the identity checks above back up.
                    forceDrawTimer.schedule(forceDrawTask, 250, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @ScriptCallable
    public final void setForceProcessLocationUpdates(final boolean force) {
        this.forceProcessLocationUpdates = force;
    }

    @Override
    public final void cleanup() {
        synchronized (this) {
            if (forceDrawTimer != null) {
                // Done under the lock so that it cannot race with possiblyForceFetch creating the
                // timer.
                forceDrawTimer.shutdown();
                forceDrawTimer = null;
            }
        }
        super.cleanup();
    }

    @ScriptCallable
    public final void trackUserLocation(final boolean trackUserLocation,
            final FunctionBasedCallback noLongerTrackingCallback) {
        trackUserLocation(trackUserLocation, noLongerTrackingCallback, true);
    }

    /**
     * With animate false, the map is recentred on the user without animating.
     */
    public final void trackUserLocation(final boolean trackUserLocation,
            final FunctionBasedCallback noLongerTrackingCallback, final boolean animate) {
        // The callback is stored for stopTrackingUserLocation, which calls it when tracking ends.
        this.trackUserLocation = trackUserLocation;
        this.animateTracking = animate;
        this.noLongerTrackingCallback = noLongerTrackingCallback;

        final Location location = locator.getBestKnownLocation();
        PointD geoPoint;
        if (location != null) {
            // When the locator has no location, only the flags are set; drawUncacheable recentres
            // once a location is fetched.
            geoPoint = new PointD(location.getLongitude(), location.getLatitude());
            PointD center = new PointD();
            final MapPanel displayedPanel = MapPanel.getDisplayedMapPanel();
            if (displayedPanel != null) {
                final MapView mapView = displayedPanel.getCurrentMapView();
                // Converts from latitude/longitude into the current view's projection before
                // centring.
                Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), geoPoint, center);
                if (animate) {
                    displayedPanel.getCurrentMapView().getMapController().animateTo(center);
                } else {
                    displayedPanel.getCurrentMapView().getMapController().setCenter(center);
                }
            }
        }
    }

    public final void stopTrackingUserLocation() {
        stopTrackingUserLocation(true);
    }

    @ScriptCallable
    public final void stopTrackingUserLocation(final boolean doCallback) {
        // The callback fires only on a change from tracking to not tracking, so repeated calls
        // notify once.
        if (trackUserLocation) {
            trackUserLocation = false;

            if (doCallback) {
                noLongerTrackingCallback.finished();
            }
        }
    }

    /**
     * Any pan listeners can be notified that the pan had started (i.e. an
     * initial down).
     */
    @Override
    public void panStarted(final MotionEvent e) {
        // Recording the start point pauses recentring in drawUncacheable until panFinished clears
        // it.
        panStartX = e.getX();
        panStartY = e.getY();
    }

    /**
     * Any pan listeners can be notified that the pan has totally finished.
     */
    @Override
    public void panFinished() {
        // A finish without a matching start is ignored.
        if (panStartX == null || panStartY == null) {
            return;
        }

        if (trackUserLocation) {
            final MapPanel currentMapPanel = MapPanel.getDisplayedMapPanel();
            final MapView mapView = currentMapPanel.getCurrentMapView();
            if (mapView != null) {
                final Location location = locator.getBestKnownLocation();
                if (location != null) {
                    final double lat = location.getLatitude();
                    final double lon = location.getLongitude();
                    // A pan that leaves the user's position outside the central 10% band, or a pan
                    // when no location is known, ends tracking and notifies the callback.
                    if (!isWithinThreshold(mapView, lat, lon, null)) {
                        stopTrackingUserLocation(true);
                    }
                } else {
                    stopTrackingUserLocation(true);
                }
            }
        }

        // Clearing these lets drawUncacheable resume recentring.
        panStartX = null;
        panStartY = null;
    }

    @Override
    @ScriptCallable
    public final Image getIcon() {
        // Builds a new Image object on every call.
        return new Image(new Resource("my_location.png"));
    }

    public final void clear() {
        locator.forgetLocation();
        // After this, the next fetch with a known location creates a fresh LocationFeature.
        locationFeatures.remove(locationFeature);
        locationFeature = null;
    }
}
