/*
 * Map overlay that draws a subclass-supplied set of features in two passes, one for cacheable
 * features and one for animating, uncacheable ones, and answers hit tests and touch gestures for
 * them. Each pass fetches its features through fetchFeatures and draws them slice by slice through
 * its own FeatureRenderer. It animates point features that ask for it, and collects postponed
 * labels and points into a caller-supplied DeferredFeatureResponse that is later handed to
 * renderDeferredLabels and renderDeferredPoints. Hit testing turns a screen or map point into a
 * small envelope and intersects it with each displayable feature's bounds. Touch events go through
 * a gesture detector to the inner listener, which reports pans to PanListeners and forwards drags
 * to the static dragged feature.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

/**
 * Subclasses decide which features exist and whether the area outside the map bounds is masked.
 * The type parameter only bounds the features to Feature, yet draw treats every fetched feature as
 * a DisplayableFeature.
 */
public abstract class FeaturesOverlay<T extends Feature> extends ManageableOverlay implements IdentifiableOverlay {

    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Zero pixel offset shared by every draw of a feature that is not animating; it is only passed
     * to the renderer, never changed here.
     */
    private static final Point POINT00 = GraphicsFactory.createPoint(0, 0);
    /**
     * The feature currently being dragged.
     */
    private static DraggableFeature currentDragFeature = null;
    private String onLongPressHandlerFunctionId;
    /**
     * Handed to the renderer for every feature in both passes; stays null until set by script.
     */
    private Style globalStyle;
    private boolean drawGeoImages;
    /**
     * Created in the constructor around the inner listener; onTouchEvent forwards every touch
     * event to it.
     */
    private GestureDetector gestureDetector;

    /**
     * Notified by the inner listener when a single-pointer pan starts and when it ends; public so
     * callers can add or remove listeners directly.
     */
    public List<PanListener> panListeners;
    /**
     * Each pass uses its own renderer instance, so the cacheable and uncacheable passes never
     * share one; deferred labels and points are always rendered through the cacheable instance.
     */
    private FeatureRenderer cacheableFeatureRenderer;
    private FeatureRenderer uncacheableFeatureRenderer;

    /**
     * Scratch points that receive the viewport's upper-left and lower-right corners in map
     * coordinates; each pass has its own pair, so one pass never overwrites the corners the other
     * computed.
     */
    private final PointD cacheableUL = new PointD();
    private final PointD cacheableLR = new PointD();
    private final PointD uncacheableUL = new PointD();
    private final PointD uncacheableLR = new PointD();

    /**
     * Builds the gesture detector, the empty pan listener list and both renderers; no features are
     * fetched until a draw or hit test asks for them.
     */
    public FeaturesOverlay() {
        super();
        this.gestureDetector = GestureDetectorFactory.createGestureDetector(new MyOnGestureListener());
        this.panListeners = new ArrayList<>();
        this.cacheableFeatureRenderer = new FeatureRenderer();
        this.uncacheableFeatureRenderer = new FeatureRenderer();
    }

    @Override
    @ScriptCallable
    public boolean isDynamicSupported() {
        return false;
    }

    /**
     * Sets the value of the <i>alphaPercent</i> property. This property indicates at what percent
     * the opacity of the overlay should be.
     *
     * @param alphaPercent value from 0-100
     */
    @Override
    @ScriptCallable
    public void setAlphaPercent(Integer alphaPercent) {
        // Only forwards to the superclass; this class keeps no copy of the alpha and reads it per
        // feature through getAlpha while drawing.
        super.setAlphaPercent(alphaPercent);

    }

    /**
     * If not true, GeoImage objects in the feature set will not be rendered. Defaults to false.
     */
    @ScriptCallable
    public void setDrawGeoImages(boolean drawGeoImages) {
        this.drawGeoImages = drawGeoImages;
    }

    /**
     * Sets the style passed to the renderer for every feature of this overlay.
     */
    @ScriptCallable
    public void setGlobalStyle(Style globalStyle) {
        this.globalStyle = globalStyle;
    }

    /**
     * Forces the map panel's view object to repaint the overlay.
     */
    @ScriptCallable
    public void repaintOverlay() {
        // Only posts a redraw, so cached overlay images may be reused; does nothing when no map
        // panel or map view is displayed.
        if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
            MapPanel.getDisplayedMapPanel().getCurrentMapView().postInvalidate();
        }
    }

    /**
     * Forces the map panel's view object to ignore any cached overlays and repaint from scratch.
     */
    @ScriptCallable
    public void invalidateOverlay() {
        // Unlike repaintOverlay this makes the view ignore cached overlays, which is how a
        // finished AnimationFeature gets redrawn through the cacheable pass; it also does nothing
        // without a displayed map view.
        if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
            MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
        }
    }

    /**
     * Draws the cacheable features, using the private {@link #draw draw()} method.
     */
    @Override
    public final RenderStatus drawCacheable(MapViewCanvas dc, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferredResponses, boolean updateOverlays) {
        // Cacheable pass: only features whose isCacheable() returns true are drawn.
        return draw(dc, when, deferredResponses, true);
    }

    /**
     * Draws the uncacheable features, using the private {@link #draw draw()} method.
     */
    @Override
    public RenderStatus drawUncacheable(MapViewCanvas dc, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferredResponses) {
        // Uncacheable pass, redrawn every frame: only features whose isCacheable() returns false
        // are drawn, such as an AnimationFeature while its animation is still required.
        return draw(dc, when, deferredResponses, false);
    }

    /**
     * Returns DRAWN when at least one feature intersected the visible bounds and was sent to the
     * renderer, and the pass was not cancelled. Drawing goes in slices: slice 0 of every feature,
     * then slice 1 of every feature whose style has at least one sub-style, and so on. Lower
     * slices of all features are therefore painted before higher ones. A feature leaves the
     * working list once the slice passes its sub-style count, and the loop ends when the list is
     * empty or the operation is cancelled.
     */
    private RenderStatus draw(MapViewCanvas dc,
                              long time,
                              DeferredFeatureResponse deferredResponses, boolean cacheable) {
    	RenderStatus status = RenderStatus.NOT_DRAWN;
        Canvas canvas = dc.canvas;
        MapViewport mapViewport = dc.mapViewport;
        MapView mapView = mapViewport.getMapView();
        // The subclass returns only the features of this pass; a null or empty result skips
        // drawing, masking and the balloon update, and NOT_DRAWN is returned.
        Collection<T> collectionOfNovelFeatures = fetchFeatures(mapViewport, cacheable, !cacheable);

        if (collectionOfNovelFeatures != null && collectionOfNovelFeatures.size() > 0) {
            boolean drawn = false;
            
            FeatureRenderer renderer;
            final PointD ul, lr;
            // Choose the renderer and corner buffers that belong to this pass.
            if (cacheable) {
                renderer = cacheableFeatureRenderer;
                ul = cacheableUL;
                lr = cacheableLR;
            } else {
                renderer = uncacheableFeatureRenderer;
                ul = uncacheableUL;
                lr = uncacheableLR;
            }

            // Visible map bounds, expressed in the SRS of the current feature
            Envelope mapBounds = null;
            // --- Step through renderable feature collection ---
            if (collectionOfNovelFeatures != null) {

                // Step through all features
                // -------------------------
                int slice = 0;
                // Create a local collection so that we don't modify the original collection
                List<T> clonedNovelFeatures = new LinkedList<>(collectionOfNovelFeatures);
                // The iterator is restarted each time it runs out, which is what advances the
                // slice.
                Iterator<T> iterator = clonedNovelFeatures.iterator();
                int featureIndex = 0;
                // Example: feature A has 2 sub-styles and B has 0. Slice 0 draws A and B, slice 1
                // draws A and removes B, and slice 2 draws A. Slice 3 removes A, the list is empty
                // and the loop ends.
                while (clonedNovelFeatures.size() > 0) {
                    // Cancellation is polled only when the visit counter is 0, 50, 100 and so on,
                    // so once per 50 features visited; a cancelled pass reports NOT_DRAWN even if
                    // features were already drawn.
                    if (featureIndex++ % 50 == 0 && CancelledOp.isCancelled()) {
                        // A cancelled render reports nothing drawn
                        drawn = false;
                        break;
                    }

                    // If reached the end of the collection, reset iterator to beginning
                    // Push to following slice depth
                    // -----------------------------------------------------------------
                    if (!iterator.hasNext()) {
                        iterator = clonedNovelFeatures.iterator();
                        slice++;
                    }

                    // Retrieve feature
                    // -----------------
                    Feature feature = iterator.next();
                    boolean moreSubStylesDefined = false;
                    if (feature != null) {
                        // The effective style is the feature's own style, or its fallback when
                        // that is null. Slice 0 is always drawn, and a later slice n only while
                        // that style has at least n sub-styles. A null feature is removed on its
                        // first visit, and a feature with neither style nor fallback gets only
                        // slice 0.
                        Style featureStyle = (feature.getStyle() == null) ? feature.getFallbackStyle() : feature.getStyle();
                        moreSubStylesDefined = (slice <= 0 || (featureStyle != null && slice <= featureStyle.getNumSubStyles()));
                    }

                    // Actually process the feature if it has more possible sub-styles
                    if (moreSubStylesDefined) {
                        // Every feature that reaches this point is cast to DisplayableFeature, so
                        // fetchFeatures must return only such features.
                        DisplayableFeature displayableFeature = (DisplayableFeature) feature;
                        boolean featureCacheable = displayableFeature.isCacheable();
                        // Features that belong to the other pass are skipped but stay in the list,
                        // so they are revisited in each slice until their sub-styles run out.
                        if ((cacheable && featureCacheable) || (!cacheable && !featureCacheable)) {
                            if (feature == null ||
                                    feature.getBufferedGeometry() == null ||
                                    feature.getBufferedGeometry().getGeometry() == null) {

                                // Nothing to draw without a geometry
                            } else {
                                Geometry featureGeometry = feature.getBufferedGeometry().getGeometry();
                                // The SRS of these bounds decides which coordinate system the
                                // visible-area envelope must be expressed in.
                                Geometry featureBounds = FeatureRenderer.getFeatureBounds(mapViewport, feature, true);
                                SRS cSrs = featureBounds.getSrs();

                                // Recompute only when the feature SRS changes
                                if (mapBounds == null || !mapBounds.getSrs().equals(cSrs)) {
                                    // The pixel corners (0,0) and (width,height) become map
                                    // coordinates in the viewport's SRS and are then converted to
                                    // the feature SRS. Min and max are taken because the
                                    // upper-left pixel corner need not map to the smaller
                                    // coordinates.
                                    mapViewport.fromPixels(0, 0, ul);
                                    mapViewport.fromPixels(mapView.getWidth(), mapView.getHeight(), lr);

                                    PointD up = Converter.convert(mapViewport.getSrs(), cSrs, ul);
                                    PointD down = Converter.convert(mapViewport.getSrs(), cSrs, lr);

                                    double minX = Math.min(up.x, down.x);
                                    double minY = Math.min(up.y, down.y);
                                    double maxX = Math.max(up.x, down.x);
                                    double maxY = Math.max(up.y, down.y);

                                    //assumes screen bounds are not in an exotic crs
                                    mapBounds = new Envelope(cSrs, minX, minY, maxX, maxY);
                                }

                                // Features outside the visible envelope are neither drawn nor
                                // counted toward DRAWN, but they stay in the list for later
                                // slices.
                                if (mapBounds.intersects(featureBounds)) {
                                    Point t = null;
                                    // Only AnimationFeatures with point geometry and an animation
                                    // still required get a pixel offset; every other feature is
                                    // drawn with offset (0,0).
                                    if (feature instanceof AnimationFeature &&
                                            ((AnimationFeature) feature).isAnimationRequired &&
                                            featureGeometry instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {

                                        AnimationFeature a = (AnimationFeature) feature;
                                        net.dorroria.ccps.obj.panel.map.geometry.Point p = (net.dorroria.ccps.obj.panel.map.geometry.Point) featureGeometry;
                                        Point measuredPoint = mapViewport.toPixels(p);
                                        t = GraphicsFactory.createPoint(0, 0);

                                        // Initialize timer to track duration of animation effect for this feature
                                        if (a.startTime == -1) {
                                            // The first frame that draws the feature fixes
                                            // startTime to that frame's time, so elapsed time
                                            // counts from the first frame in which it is drawn.
                                            a.startTime = time;
                                        }

                                        // Duration of animation in ms
                                        final long duration = 1000;

                                        long timeElapsed = time - a.startTime;

                                        // The offset moves the point from its start pixel toward
                                        // its current pixel. For start x 100, current x 200 and
                                        // 250 ms elapsed, translate returns -(100 - 25) = -75, so
                                        // the point is drawn at 125; at 0 ms the offset is -100
                                        // and at 1000 ms it is 0.
                                        if (timeElapsed <= duration) {
                                            if (a.startPixelX != null) {
                                                t.setX(AnimationFeature.translate(timeElapsed, a.startPixelX, measuredPoint.getX()));
                                            }
                                            if (a.startPixelY != null) {
                                                t.setY(AnimationFeature.translate(timeElapsed, a.startPixelY, measuredPoint.getY()));
                                            }
                                            // A start map point, when set, is projected with the
                                            // current viewport on each frame and overrides both
                                            // pixel start coordinates.
                                            if (a.startPoint != null) {
                                                Point startPoint = mapViewport.toPixels(a.startPoint);
                                                t.setX(AnimationFeature.translate(timeElapsed, startPoint.getX(), measuredPoint.getX()));
                                                t.setY(AnimationFeature.translate(timeElapsed, startPoint.getY(), measuredPoint.getY()));
                                            }
                                        } else {
                                            // Stop the animation after (duration) ms, return to original rendering
                                            // method so that the overlay can be cached again
                                            a.isAnimationRequired = false;
                                            // Repaint overlay without animation
                                            if (a.parentOverlay != null) {
                                                // Once the animation is over, the feature reports
                                                // itself cacheable, so invalidating makes later
                                                // frames draw it in the cacheable pass; this frame
                                                // still draws it with a zero offset.
                                                a.parentOverlay.invalidateOverlay();
                                            }
                                        }
                                    }


                                    // draw the feature off the UI
                                    if (null == t) {
                                        t = POINT00;
                                    }
                                    // The renderer may return labels and points to be drawn later;
                                    // alpha is looked up per feature, and collision detection
                                    // follows the overlay's supportsCollisionDetection setting.
                                    DeferredFeatureResponse deferred = renderer.drawFeature(
                                            mapView, mapViewport, canvas, displayableFeature, slice, t,
                                            globalStyle, getAlpha(displayableFeature), drawGeoImages, mapBounds,
                                            supportsCollisionDetection());
                                    // Deferred items are collected only when the caller passed an
                                    // accumulator. While an accumulator list is still null it
                                    // takes the renderer's list itself, so later addAll calls grow
                                    // that same list.
                                    if (deferred != null && deferredResponses != null) {
                                        if (deferred.labels != null) {
                                            if (deferredResponses.labels == null) {
                                                deferredResponses.labels = deferred.labels;
                                            } else {
                                                deferredResponses.labels.addAll(deferred.labels);
                                            }
                                        }
                                        if (deferred.points != null) {
                                            if (deferredResponses.points == null) {
                                                deferredResponses.points = deferred.points;
                                            } else {
                                                deferredResponses.points.addAll(deferred.points);
                                            }
                                        }
                                    }

                                    drawn = true;
                                }
                            }
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }

            // A cancelled pass has already reset drawn to false before it gets here.
            status = drawn ? RenderStatus.DRAWN : RenderStatus.NOT_DRAWN;

            // mask the area outside the map bounds if desired
            if (clipFeaturesAtMapBounds()) {
                // draw semi-transparent black rectangles around the visible area of the map bounds
                Envelope envelope = mapViewport.getBounds();
                // The viewport's bounds corners are projected to pixels; min and max on each axis
                // keep the rectangles valid whichever corner lands on top or on the left.
                Point max = mapViewport.toPixels(envelope.getMaxX(), envelope.getMaxY(), null);
                Point min = mapViewport.toPixels(envelope.getMinX(), envelope.getMinY(), null);
                // Four bands cover everything outside those pixel bounds without overlapping:
                // full-width bands above and below, and left and right strips between them, so no
                // area is darkened twice.
                Rect northRect = GraphicsFactory.createRect(0, 0, canvas.getWidth(), Math.min(min.getY(), max.getY()));
                Rect leftRect = GraphicsFactory.createRect(0, Math.min(min.getY(), max.getY()), Math.min(min.getX(), max.getX()), Math.max(min.getY(), max.getY()));
                Rect rightRect = GraphicsFactory.createRect(Math.max(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), canvas.getWidth(), Math.max(min.getY(), max.getY()));
                Rect southRect = GraphicsFactory.createRect(0, Math.max(min.getY(), max.getY()), canvas.getWidth(), canvas.getHeight());
                Paint maskPaint = GraphicsFactory.createPaint();
                // Black at alpha 125 of 255, about half opacity.
                maskPaint.setColor(Color.argb(125, 0, 0, 0));
                maskPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(northRect, maskPaint);
                canvas.drawRect(leftRect, maskPaint);
                canvas.drawRect(rightRect, maskPaint);
                canvas.drawRect(southRect, maskPaint);
            }
            if (MapPanel.getDisplayedMapPanel() != null) {
            	// Balloons are repositioned from the full fetched collection, because the slice
            	// loop may have drained the working copy.
            	MapPanel.getDisplayedMapPanel().updateBalloonPosition(collectionOfNovelFeatures);
            }
        }
        
        return status;
    }

    /**
     * Renders deferred labels on the provided art canvas
     *
     * @param artCanvas      the canvas to draw
     * @param deferredLabels a set of deferred labels
     */
    public final void renderDeferredLabels(Canvas artCanvas, List<? extends DeferredFeature> deferredLabels) {
        // Deferred items gathered by both passes are drawn through the cacheable renderer; this
        // method neither filters nor sorts the list.
        FeatureRenderer renderer = cacheableFeatureRenderer;
        getAlpha(null);
        renderer.renderDeferredLabels(artCanvas, deferredLabels);
    }

    /**
     * Renders deferred points on the provided art canvas
     *
     * @param mapViewport    Map display transform and supporting information
     * @param artCanvas      the canvas to draw
     * @param deferredPoints a set of deferred points
     */
    public final void renderDeferredPoints(MapViewport mapViewport, Canvas artCanvas,
                                           List<? extends DeferredFeature> deferredPoints) {
        // Like renderDeferredLabels, this uses the cacheable renderer and passes the viewport
        // through, so the points can be placed in pixels.
        FeatureRenderer renderer = cacheableFeatureRenderer;
        getAlpha(null);
        renderer.renderDeferredPoints(mapViewport, artCanvas, deferredPoints);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent mainActionEvent) {
        if (gestureDetector != null) {
            // The detector calls back into MyOnGestureListener, and its return value tells the
            // caller whether the event was consumed.
            return gestureDetector.onTouchEvent(mainActionEvent);
        }
        return false;
    }

    public List<DisplayableFeature> locateFeatures(float x, float y) {
        // Screen coordinates are truncated to ints and converted with the currently displayed map
        // view, which must exist; the map point is then located like any other.
        MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
        PointD mapPoint = mapView.getViewport().fromPixels((int) x, (int) y, null);
        return locateFeatures(mapPoint, mapView);
    }

    @Override
    public boolean detectHit(PointD point, MapView mapView) {
        // A hit is any displayable feature from either pass whose bounds meet the touch envelope.
        List<DisplayableFeature> hitFeatures = this.locateFeatures(point, mapView);
        return hitFeatures != null && hitFeatures.size() > 0;
    }

    @Override
    public List<DisplayableFeature> locateFeatures(final PointD mapPoint, final MapView mapView) {
        // Both cacheable and uncacheable features are searched, with full rather than quick
        // bounds.
        return locateFeatures(fetchFeatures(mapView.getViewport(), true, true), mapPoint, mapView, false);
    }

    @SuppressWarnings("unchecked")
    protected static List locateFeatures(final Collection features, final PointD mapPoint, final MapView mapView, final boolean quick) {

        List<DisplayableFeature> touchedFeatures = new ArrayList<DisplayableFeature>();
        if (features != null) {

            // The loop runs over a copy, so changes to the caller's collection while it runs do
            // not affect it.
            Collection novelFeatures = new ArrayList(features);

            Point p = mapView.getViewport().toPixels(mapPoint, null);

            // --- Expand the 'touch' area by POINT_BUFFER_PIXELS      -- //
            // --- in each direction, regardless of zoom, since that's -- //
            // --- how POINT renderables are displayed                 -- //
            // ---------------------------------------------------------//

            PointD pt1 = new PointD(p.getX() - FeatureRenderer.POINT_BUFFER_PIXELS, p.getY() - FeatureRenderer.POINT_BUFFER_PIXELS);
            // Example: a tap at pixel (200, 300) with buffer b gives the square from (200-b,
            // 300-b) to (200+b, 300+b), whose corners are then converted back into map coordinates
            // in place.
            PointD pt2 = new PointD(p.getX() + FeatureRenderer.POINT_BUFFER_PIXELS, p.getY() + FeatureRenderer.POINT_BUFFER_PIXELS);

            mapView.getViewport().fromPixels((int) pt1.x, (int) pt1.y, pt1);
            mapView.getViewport().fromPixels((int) pt2.x, (int) pt2.y, pt2);

            // The envelope includes both converted corners, so its extent is right whichever
            // corner holds the larger map coordinates.
            Envelope ge = new Envelope(mapView.getViewport().getSrs());
            ge.include(pt1);
            ge.include(pt2);

            //If the map view is an image we won't reproject into anything but the crs of the original image
            Envelope selectionEnvelope = null;

            // An EPSG:4326 copy of the envelope is built for features whose bounds are in that
            // SRS; image-pixel maps get no copy.
            if (!ge.getSrs().equals(SRS.IMAGE_PIXELS)) {
                selectionEnvelope = Converter.convert(ge, SRS.EPSG4326).getEnvelope();
            }

            for (Object o : novelFeatures) {
                Feature feature = (Feature) o;

                try {
                    if (feature != null) { if (feature instanceof DisplayableFeature) { DisplayableFeature displayableFeature = (DisplayableFeature) feature;

                        boolean displayableState = displayableFeature.isDisplayable();

                        if (displayableState) {

                            Geometry featureBounds = FeatureRenderer.getFeatureBounds(mapView.getViewport(), displayableFeature, true, quick);

                            // Bounds in EPSG:4326 are tested against the converted envelope and
                            // bounds in the viewport SRS against the original. Bounds in any other
                            // SRS are first converted into the viewport SRS, and null bounds count
                            // as a miss.
                            boolean inTouchedArea = (featureBounds != null) ? (SRS.EPSG4326.equals(featureBounds.getSrs()) ?
                                    selectionEnvelope.intersects(featureBounds) :
                                    mapView.getViewport().getSrs().equals(featureBounds.getSrs()) ?
                                            ge.intersects(featureBounds) :
                                            ge.intersects(Converter.convert(featureBounds, mapView.getViewport().getSrs()))) :
                                    false;

                            if (inTouchedArea) {
                                touchedFeatures.add(displayableFeature);
                            }

                        }

                    } }
                } catch (Exception ex) {
                    // A failure on one feature is logged and only that feature is skipped, so the
                    // rest are still tested.
                    LOG.warn(FeaturesOverlay.class, "Failed to test feature to see if it was tapped.", ex);
                }

            }
        }
        return touchedFeatures;
    }


    /**
     * Set the ID of the event handler function to be called when a long-press event
     * occurs on the map.
     *
     * @param onLongPressHandlerFunctionId ID of the event handler function.
     */
    @ScriptCallable
    public void setOnLongPressHandlerFunctionId(String onLongPressHandlerFunctionId) {
        this.onLongPressHandlerFunctionId = onLongPressHandlerFunctionId;
    }

    @Override
    public String getFeatureName() {
        return "Feature";
    }

    /**
     * @return whether features are located on a down event; always false here.
     */
    @Override
    public boolean locateFeaturesOnDown() {
        return false;
    }

    /**
     * Subclass hook that returns the features to draw or hit-test; the flags select cacheable
     * and/or uncacheable features, and both callers treat null like an empty collection.
     */
    public abstract Collection<T> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable);

    /**
     * When true, draw darkens everything outside the viewport's bounds after each non-empty pass.
     */
    public abstract boolean clipFeaturesAtMapBounds();

    /**
     * Driven by MyOnGestureListener: panStarted receives the move event that began the pan, and
     * panFinished receives no event.
     */
    public interface PanListener {
        void panStarted(MotionEvent e2);

        void panFinished();
    }

    /**
     * An inner, non-static class, so it reads this overlay's panListeners and repaintOverlay,
     * while the drag target is the static field shared by every overlay.
     */
    public final class MyOnGestureListener extends GestureListener {

        // Switch variables for marking whether a pan or drag operation is currently
        // being performed by the end user
        // -----------------------------------------------------------------------

        private boolean dragging = false;
        private boolean panning = false;

        /**
         * Pan tracking and drag handling both run for every event, and only an ongoing drag can
         * make this return true.
         */
        @Override
        public final boolean onTouchEvent(MotionEvent e) {

            // Part 1: Handle panning
            // ----------------------

            // Panning is triggered by a single-pointer move

            if (!panning) {
                // Switch pan state on for a move action with one pointer only
                if (e.getPointerCount() == 1 && (e.getAction() == 2)) {
                    if (panListeners != null) {
                        for (PanListener panListener : panListeners) {
                            panListener.panStarted(e);
                        }
                    }
                    // While set, further single-pointer moves do not notify listeners again until
                    // the pan finishes.
                    panning = true;
                }
            } else {
                // Declare pan finished if two pointers now in contact or the pointer has been released
                if (e.getPointerCount() >= 2 || (e.getAction() == 1)) {
                    if (panListeners != null) {
                        for (PanListener panListener : panListeners) {
                            panListener.panFinished();
                        }
                    }
                    // Cleared so that the next single-pointer move starts and reports a new pan.
                    panning = false;
                }
            }

            // Part 2: Handle Overlay Drag Operations
            // --------------------------------------

            // Handle an ongoing drag
            if (dragging) {

                // Handle screen coordinates
                Point touchCoord = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));

                // Needs a displayed map panel; its view's viewport converts the touch into map
                // coordinates.
                MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();

                // Map coordinates
                PointD pfl = mapView.getViewport().fromPixels(touchCoord.getX(), touchCoord.getY() - GraphicsFactory.getFingerHeight(), null);

                // The touch y is raised by the finger height before conversion, so the item is
                // placed above the finger, and the point is converted to EPSG:4326 before the
                // feature receives it.
                net.dorroria.ccps.obj.panel.map.geometry.Point fp = (net.dorroria.ccps.obj.panel.map.geometry.Point) Converter.convert(
                        new net.dorroria.ccps.obj.panel.map.geometry.Point(mapView.getViewport().getSrs(), pfl.x, pfl.y),
                        SRS.EPSG4326
                );

                if (currentDragFeature != null) {
                    currentDragFeature.dragLocationUpdated(fp);
                }

                // Repaints without discarding cached images on every drag event.
                repaintOverlay();

                // Release or cancel ends the drag
                if ((e.getAction() == 1) || (e.getAction() == 3)) {
                    // dragFinished runs after the dragLocationUpdated of the same event, and the
                    // shared target is then cleared, so no overlay forwards to it again.
                    if (currentDragFeature != null) {
                        currentDragFeature.dragFinished();
                        currentDragFeature = null;
                    }

                    dragging = false;
                }

                // True while the drag continues, false on the event that ended it.
                return dragging;
            }

            // With no drag in progress the event is never consumed here, even when it started or
            // ended a pan.
            return false;
        }

        @Override
		public final void onLongPress(MotionEvent e) {
    	}

    	@Override
		public final boolean onDown(MotionEvent e) {
    		return false;
    	}

		@Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
        }

    	@Override
		public final boolean onScroll(MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
    };

}
