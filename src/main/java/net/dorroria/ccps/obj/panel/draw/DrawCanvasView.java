/*
 * Draws and edits one feature over a map. draw() paints either a blocked-drawing banner or, in
 * turn, the snapped feature's highlight, the active feature and its vertex markers through an
 * offscreen bitmap, and a reticle; the reticle pass can also pan or zoom the map. Touch events
 * pass through a gesture detector to DrawGestureListener, which moves the reticle, adds or moves
 * points and pushes undo states. All drawing state lives in undoStack.currentState, and changes to
 * its point list are made while synchronized on undoStack. finishDrawing and cancelEditing end a
 * session through finalizeFeature, which hands the feature to the panel's host.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.gestures.GestureDetector;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.dialog.AlertDialogCallback;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.Display;

/**
 * Subclasses bind this to a concrete view by supplying _invalidate, postInvalidate, getView and
 * destroy; every other behaviour is final here.
 */
public abstract class DrawCanvasView {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * When true, dragging a selected reticle into the edge band makes draw() pan the map under it.
     * It is static, so it applies to every view at once.
     */
    public static boolean PAN_MAP_ON_RETICLE_DRAG = false;
    /**
     * When true, a reticle in the edge band after undo or redo makes draw() zoom the map to it,
     * and a reticle in the band that is not being panned is pulled back to the band's edge.
     */
    public static boolean KEEP_RETICLE_ON_SCREEN = false;

    /**
     * Offscreen bitmap that receives the active feature and its vertex markers before they are
     * copied onto the canvas. draw() creates it lazily, and clearBuffer() drops it so the next
     * frame allocates a new one.
     */
    private Bitmap buffer;
    /**
     * Used to validate finished geometry; while it is null every geometry is accepted.
     */
    private SRS srs;

    protected DrawCanvasPanel panel;
    /**
     * Single listener instance; draw() also reads and sets its panning and draggingReticle flags.
     */
    private DrawGestureListener drawGestureListener;
    private GestureDetector drawCanvasGestureDetector;
    /**
     * Feature the reticle is snapped to, set by manageReticle only when the host requires
     * snapping; draw() highlights it and canFinish checks it.
     */
    private DisplayableFeature currentSnapFeature = null;
    private Style snapFeatureStyle = null;
    /**
     * Last permission answer from the host. It starts true and gates canUndo, canRedo,
     * canDeleteNode and canFinish.
     */
    private boolean wasPermittedToDraw = true;

    /**
     * Holds currentState plus the undo and redo stacks, and also serves as the lock for changes to
     * the point list.
     */
    protected DrawCanvasUndoStack undoStack;
    /**
     * Set when a touch selects an edit point, or a point-mode reticle, so the release or tap that
     * follows does not push an extra undo state.
     */
    boolean justSelectedEditPoint = false;
    /**
     * Set by onScroll once a selected reticle moves and cleared on every down event; lets
     * shouldPushState and handleSingleTap tell drags from taps.
     */
    boolean isDragging = false;

    public DrawCanvasView(DrawCanvasPanel panel) {
        this.panel = panel;

        // Gesture detection
        drawGestureListener = new DrawGestureListener();
        drawCanvasGestureDetector = GestureDetectorFactory.createGestureDetector(drawGestureListener);

        // Highlight style
        snapFeatureStyle = new Style();
        // Highlight used only for the snapped feature: a 3-unit opaque stroke and a fill at 0.2
        // opacity.
        snapFeatureStyle.setStrokeWeight(3.0);
        snapFeatureStyle.setStrokeColor("#FFFF00");
        snapFeatureStyle.setStrokeOpacity(1.0);
        snapFeatureStyle.setFillColor("#FFFF00");
        snapFeatureStyle.setFillOpacity(0.2);

        undoStack = new DrawCanvasUndoStack(panel);
    }

    /**
     * Paints one frame: either the permission banner alone, or the snap highlight, the buffered
     * active feature and the reticle on top. The reticle pass can move the map and the reticle and
     * request another frame, so one frame may change the state the next frame shows.
     */
    public final void draw(Canvas canvas) {

        // Create a bitmap for drawing
        if (buffer == null || buffer.getWidth() != canvas.getWidth() || buffer.getHeight() != canvas.getHeight()) {
            if (buffer != null) {
                buffer.recycle();
            }
            buffer = GraphicsFactory.createBitmap(canvas.getWidth(), canvas.getHeight());
        }

        // Check hosts for being able to draw
        boolean currentPermittedToDraw = true;
        DrawCanvasHost.PermittedToDrawResponse response = null;

        if (panel.drawCanvasHost != null) {
            // The mode sent to the host is the active feature's own mode when one exists,
            // otherwise the panel's current mode, so editing an existing feature is judged by that
            // feature's type.
            response = panel.drawCanvasHost.isPermittedToDraw(undoStack.currentState.activeFeature != null ? undoStack.currentState.activeFeature.getDrawMode() : panel.drawMode);
        }

        // A null response, from no host or from a host that returns none, counts as permitted.
        if (response != null && !response.isPermittedToDraw) {
            currentPermittedToDraw = false;
        }

        // The event fires only on a change, because the undo, redo, delete and finish checks all
        // read wasPermittedToDraw. After this block wasPermittedToDraw always equals
        // currentPermittedToDraw.
        if (currentPermittedToDraw != wasPermittedToDraw) {
            wasPermittedToDraw = currentPermittedToDraw;
            EventManager.getInstance().fireEvent(new UndoStackChanged());
        }

        // When blocked, only the banner is painted this frame. response is non-null here, since
        // the flag can only turn false from a non-null response.
        if (!wasPermittedToDraw) {

            Paint redPaint = GraphicsFactory.createPaint();
            redPaint.setAntiAlias(true);
            redPaint.setDither(true);
            // The reason text uses a stroke style at text size 20.
            redPaint.setColor(-65536);
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setTextSize(20);

            Paint blackPaint = GraphicsFactory.createPaint();
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStyle(Paint.Style.FILL);

            // Draw banner with red text using black background
            int x = canvas.getWidth() / 2;
            int y = canvas.getHeight() / 2;
            Rect bounds = GraphicsFactory.createRect();
            canvas.getTextBounds(response.reason, bounds, redPaint);
            bounds.set(x - bounds.width() / 2 - 5, y - bounds.height() / 2 - 5, x + bounds.width() / 2 + 5, y + bounds.height() / 2 + 5);
            canvas.drawRect(bounds, blackPaint);
            // The text is centred on both axes inside the padded box.
            canvas.drawText(response.reason, GraphicsFactory.createRectF(bounds.left(), bounds.top(), bounds.right(), bounds.bottom()), Paint.Align.CENTER, Paint.Align.CENTER, redPaint);

        } else {

            // The snapped feature is drawn straight onto the canvas with the fixed highlight
            // style, before the buffer and reticle, so it appears beneath them.
            if (currentSnapFeature != null) {
                // Draw "selected" feature to show snapping
                net.dorroria.ccps.graphics.Rect clipRect = GraphicsFactory.createRect();
                Envelope clipEnv = null;
                // When the canvas reports no clip bounds, clipEnv stays null and no clip envelope
                // is passed to the renderer.
                if (canvas.getClipBounds(clipRect)) {
                    clipEnv = new Envelope(SRS.SCREEN_PIXELS, clipRect.left(), clipRect.top(), clipRect.right(), clipRect.bottom());
                }

                panel.featureRenderer.drawFeature(
                        MapPanel.getDisplayedMapPanel().getCurrentMapView(),
                        MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(),
                        canvas, currentSnapFeature, -1,
                        GraphicsFactory.createPoint(0,0),
                        snapFeatureStyle,
                        255,
                        false,
                        clipEnv,
                        false);
            }

            // Draw reticle
            Reticle reticle = undoStack.currentState.reticle;
            // In any mode other than None, a reticle exists from here on: a missing one is created
            // at the canvas centre and stored in the stack's current state.
            if (!panel.drawMode.equals(DrawCanvasPanel.DrawMode.None) && reticle == null) {
                reticle = new Reticle(canvas.getWidth() / 2, canvas.getHeight() / 2);
                undoStack.setReticle(reticle);
            }

            synchronized (undoStack) {
                // Used to safely allow cloning
                List<Point> points = undoStack.currentState.points;

                // The buffer is painted and copied only when there is an active feature with at
                // least one point; otherwise the feature layer is skipped for this frame.
                if (undoStack.currentState.activeFeature != null && points.size() > 0) {
                    // Draw the feature using our points
                    undoStack.currentState.activeFeature.setPoints(points);

                    // A one-element list lets the same loops serve both the feature pass and the
                    // vertex-marker pass.
                    List<DrawCanvasFeature> features = Arrays.asList(undoStack.currentState.activeFeature);

                    // Paint canvas features on bitmap
                    buffer.eraseColor();

                    net.dorroria.ccps.graphics.Canvas bufferCanvas = GraphicsFactory.createCanvas();
                    bufferCanvas.setBitmap(buffer);

                    if (features.size() > 0) {

                        net.dorroria.ccps.graphics.Rect clipRect = GraphicsFactory.createRect();

                        Envelope clipEnv = null;
                        if (bufferCanvas.getClipBounds(clipRect)) {
                            clipEnv = new Envelope(SRS.SCREEN_PIXELS, clipRect.left(), clipRect.top(), clipRect.right(), clipRect.bottom());
                        }

                        for (DrawCanvasFeature feature : features) {
                            Style customStyle = null;

                            // Fix multiple point label style
                            if (feature.getGeometry() instanceof Point && panel.currentlySelectedFeature != null) {
                                customStyle = new Style(panel.currentlySelectedFeature.getStyle());

                                // Carry over the label styling of a selected GeoPackage feature
                                DisplayableFeature geoFeature = panel.currentlySelectedFeature;
                                // For GeoPackage features, rotation, font size and text colour are
                                // resolved against the feature and copied only when their raw
                                // value is present and non-empty. Blank entries keep the values
                                // already in the copied style.
                                if (geoFeature != null && geoFeature instanceof GeoPackageFeature) {
                                    GeoPackageFeature geoPackageFeature = (GeoPackageFeature) geoFeature;
                                    if (geoPackageFeature.getStyle() != null) {
                                        if (geoPackageFeature.getStyle().rotation != null && !geoPackageFeature.getStyle().rotation.equals("")) {
                                            customStyle.setRotation(geoPackageFeature.getStyle().getRotation(geoPackageFeature));
                                        }
                                        if (geoPackageFeature.getStyle().getFontSize() != null && !geoPackageFeature.getStyle().getFontSize().equals("")) {
                                            customStyle.setFontSize(geoPackageFeature.getStyle().getFontSize(geoPackageFeature));
                                        }
                                        if (geoPackageFeature.getStyle().getTextColor() != null && !geoPackageFeature.getStyle().getTextColor().equals("")) {
                                            customStyle.setTextColor(geoPackageFeature.getStyle().getTextColor(geoPackageFeature));
                                        }
                                    }
                                }
                            }

                            panel.featureRenderer.drawFeature(
                                    MapPanel.getDisplayedMapPanel().getCurrentMapView(),
                                    MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(),
                                    bufferCanvas, feature,
                                    GraphicsFactory.createPoint(0,0), customStyle, clipEnv);
                        }

                        // Vertex markers are drawn in every mode except Free, and only for
                        // geometries that are not points.
                        if (!panel.drawMode.equals(DrawCanvasPanel.DrawMode.Free)) {
                            // Draw edit vertex markers
                            for (DrawCanvasFeature feature : features) {
                                List<EditPointFeature> editPoints = feature.getEditPointFeatures(undoStack.currentState.selectedIndex);
                                for (Feature editPoint : editPoints) {
                                    if (!(feature.getGeometry() instanceof Point)) {
                                        // Markers are drawn without a map view, viewport or custom
                                        // style.
                                        panel.featureRenderer.drawFeature(
                                                null, null,
                                                bufferCanvas, editPoint,
                                                GraphicsFactory.createPoint(0,0),
                                                null, clipEnv);
                                    }
                                }
                            }
                        }
                    }

                    // Draw the buffer onto the canvas
                    canvas.drawBitmap(buffer, 0, 0);
                }
            }
                // The reticle is drawn last and outside the lock, so it sits above the feature.
                // isDisplayed hides it in None mode unless an active feature has a selected index.
                if (reticle != null && reticle.isDisplayed()) {
                // Draw red reticle
                Point center = reticle.getScreenPoint();

                float centerX = (float)center.getX();
                float centerY = (float)center.getY();
                // Every reticle size derives from RADIUS. With RADIUS at 120 px: crossLength is
                // 40, crossSpace 20, circleSize 80 (the circle's radius), and crossMax 120. Each
                // black arm then runs from 40 to 120 px out from the centre, and a small cross of
                // half-length 20 marks the centre.
                float crossLength = reticle.RADIUS / 3.0F;
                float crossSpace = crossLength / 2;
                float circleSize = crossLength * 2;
                float crossMax = circleSize * 3 / 2;

                canvas.drawCircle(centerX, centerY, circleSize, reticle.redPaint);
                canvas.drawLine(centerX, centerY - crossMax, centerX, centerY - crossLength, reticle.blackPaint);
                canvas.drawLine(centerX, centerY + crossMax, centerX, centerY + crossLength, reticle.blackPaint);
                canvas.drawLine(centerX - crossMax, centerY, centerX - crossLength, centerY, reticle.blackPaint);
                canvas.drawLine(centerX + crossMax, centerY, centerX + crossLength, centerY, reticle.blackPaint);
                canvas.drawLine(centerX, centerY - crossSpace, centerX, centerY + crossSpace, reticle.redPaint);
                canvas.drawLine(centerX - crossSpace, centerY, centerX + crossSpace, centerY, reticle.redPaint);

                // Edge handling runs only when at least one of the static flags is on.
                if (PAN_MAP_ON_RETICLE_DRAG || KEEP_RETICLE_ON_SCREEN) {
                    int selectBufferLeftRight;
                    int selectBufferTop;
                    int selectBufferBottom;

                    // A selected reticle gets a wide edge band and an unselected one a narrow
                    // band. selectBufferLeftRight is the left and top limit, selectBufferTop the
                    // right limit (width minus band), and selectBufferBottom the bottom limit.
                    // With circleSize 80 on a 1080x1920 canvas, selected gives 320, 760 and 1480,
                    // and unselected gives 120, 960 and 1800.
                    if (reticle.selected) {
                        selectBufferLeftRight = (int)(circleSize * 4/*Reticle.SELECT_BUFFER_TOP_SIDES*/);
                        selectBufferTop = (int)(canvas.getWidth() - circleSize * 4/*Reticle.SELECT_BUFFER_TOP_SIDES*/);
                        selectBufferBottom = (int)(canvas.getHeight() - circleSize * 5.5/*Reticle.SELECT_BUFFER_BOTTOM*/);
                    } else {
                        selectBufferLeftRight = (int)(circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                        selectBufferTop = (int)(canvas.getWidth() - circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                        selectBufferBottom = (int)(canvas.getHeight() - circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                    }

                    // The reticle's screen position is clamped into the band on each axis. These
                    // clamped values are used only when the reticle is moved back, not when the
                    // map pans.
                    double dragBufferedPointX = center.getX();
                    double dragBufferedPointY = center.getY();

                    // Bounds check on left and right of screen
                    boolean outOfBoundsLeft = center.getX() < selectBufferLeftRight;
                    if (outOfBoundsLeft) {
                        dragBufferedPointX = selectBufferLeftRight;
                    }
                    boolean outOfBoundsRight = center.getX() > selectBufferTop;
                    if (outOfBoundsRight) {
                        dragBufferedPointX = selectBufferTop;
                    }

                    // Bounds on top and bottom of screen
                    boolean outOfBoundsTop = center.getY() < selectBufferLeftRight;
                    if (outOfBoundsTop) {
                        dragBufferedPointY = selectBufferLeftRight;
                    }
                    boolean outOfBoundsBottom = center.getY() > selectBufferBottom;
                    if (outOfBoundsBottom) {
                        dragBufferedPointY = selectBufferBottom;
                    }

                    // Inside the band there are three outcomes: after undo or redo the map zooms
                    // to the reticle; a dragged reticle pans the map or is pulled back; otherwise,
                    // with KEEP_RETICLE_ON_SCREEN on, the reticle is pulled in. Outside the band,
                    // undoRedo is simply cleared.
                    if (outOfBoundsLeft || outOfBoundsRight || outOfBoundsTop || outOfBoundsBottom) {
                        // undo() and redo() set undoRedo, so this zoom happens once per undo or
                        // redo before the flag is cleared.
                        if (KEEP_RETICLE_ON_SCREEN && reticle.undoRedo) {
                            MapPanel.getDisplayedMapPanel().zoomToGeometry(reticle.geoPoint);
                            reticle.undoRedo = false;
                        }
                        else if (PAN_MAP_ON_RETICLE_DRAG && reticle.selected) {
                            // A dragged reticle that has left the canvas entirely is not used for
                            // panning. Each off-screen axis is reset to 1.5 circle sizes inside
                            // that edge, the other axis keeps its band clamp, and the reticle is
                            // deselected below.
                            boolean offScreenLeft = center.getX() < 0;
                            if (offScreenLeft) {
                                dragBufferedPointX = (int)(circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                            }
                            boolean offScreenRight = center.getX() > canvas.getWidth();
                            if (offScreenRight) {
                                dragBufferedPointX = (int)(canvas.getWidth() - circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                            }

                            boolean offScreenTop = center.getY() < 0;
                            if (offScreenTop) {
                                dragBufferedPointY = (int)(circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                            }
                            boolean offScreenBottom = center.getY() > canvas.getHeight();
                            if (offScreenBottom) {
                                dragBufferedPointY = (int)(canvas.getHeight() - circleSize * 1.5/*Reticle.PULL_BUFFER*/);
                            }

                            // Still on the canvas but inside the band: the map extent shifts
                            // toward that edge in proportion to how deep the reticle sits in the
                            // band. The reticle's geo point moves by the same amount, so its
                            // screen position stays put while the map scrolls under it.
                            if(!offScreenLeft && !offScreenRight && !offScreenTop && !offScreenBottom) {
                                if (MapPanel.getDisplayedMapPanel() != null) {
                                    SRS tempSRS = reticle.geoPoint.getSrs();
                                    Envelope mapExtent = (Envelope) Converter.convert((Envelope)MapPanel.getDisplayedMapPanel().getAoi(), tempSRS);

                                    double dragBufferedPointXGEO = reticle.geoPoint.getX();
                                    double dragBufferedPointYGEO = reticle.geoPoint.getY();

                                    double offSet;
                                    double geoOffSet;

                                    if (outOfBoundsLeft) {
                                        offSet = (double) selectBufferLeftRight - center.getX();
                                        // The pixel depth is converted to map units as a fraction
                                        // of the canvas width, divided by 3.5. For example,
                                        // reticle x 20 with a band of 120 gives an offset of 100;
                                        // on a 1000 px canvas showing 5000 units, that is 5000 *
                                        // 0.1 / 3.5 ≈ 143 units to the left.
                                        geoOffSet = mapExtent.getWidth() * (offSet/(double) canvas.getWidth())/3.5/*Reticle.DRAG_SPEED_RATIO*/;
                                        mapExtent.setMaxX(mapExtent.getMaxX() - geoOffSet);
                                        mapExtent.setMinX(mapExtent.getMinX() - geoOffSet);
                                        dragBufferedPointXGEO -= geoOffSet;
                                    }
                                    if (outOfBoundsRight) {
                                        offSet = center.getX() - (double) selectBufferTop;
                                        geoOffSet = mapExtent.getWidth() * (offSet/(double) canvas.getWidth())/3.5/*Reticle.DRAG_SPEED_RATIO*/;
                                        mapExtent.setMaxX(mapExtent.getMaxX() + geoOffSet);
                                        mapExtent.setMinX(mapExtent.getMinX() + geoOffSet);
                                        dragBufferedPointXGEO += geoOffSet;
                                    }

                                    // The signs on y are the reverse of x: the top band adds
                                    // geoOffset to the extent's y values and the reticle's y, and
                                    // the bottom band subtracts it.
                                    if (outOfBoundsTop) {
                                        offSet = (double) selectBufferLeftRight - center.getY();
                                        geoOffSet = (mapExtent.getHeight()) * (offSet/(double) canvas.getHeight())/3.5/*Reticle.DRAG_SPEED_RATIO*/;
                                        mapExtent.setMaxY(mapExtent.getMaxY() + geoOffSet);
                                        mapExtent.setMinY(mapExtent.getMinY() + geoOffSet);
                                        dragBufferedPointYGEO += geoOffSet;
                                    }
                                    if (outOfBoundsBottom) {
                                        offSet = center.getY() - (double) selectBufferBottom;
                                        geoOffSet = (mapExtent.getHeight()) * (offSet/(double) canvas.getHeight())/3.5/*Reticle.DRAG_SPEED_RATIO*/;
                                        mapExtent.setMaxY(mapExtent.getMaxY() - geoOffSet);
                                        mapExtent.setMinY(mapExtent.getMinY() - geoOffSet);
                                        dragBufferedPointYGEO -= geoOffSet;
                                    }

                                    // Only the new reticle position is clamped to the world
                                    // extents, in the reticle's SRS; the shifted map extent is
                                    // applied as it is.
                                    Envelope worldExtent = (Envelope) Converter.convert((Envelope)MapPanel.getDisplayedMapPanel().getWorldExtents(), tempSRS);

                                    if (dragBufferedPointXGEO < worldExtent.getMinX()) {
                                        dragBufferedPointXGEO = worldExtent.getMinX();
                                    }
                                    if (dragBufferedPointXGEO > worldExtent.getMaxX()) {
                                        dragBufferedPointXGEO = worldExtent.getMaxX();
                                    }
                                    if (dragBufferedPointYGEO < worldExtent.getMinY()) {
                                        dragBufferedPointYGEO = worldExtent.getMinY();
                                    }
                                    if (dragBufferedPointYGEO > worldExtent.getMaxY()) {
                                        dragBufferedPointYGEO = worldExtent.getMaxY();
                                    }
                                    // Setting panning tells the listener that the next up event
                                    // must deselect the reticle and push one undo state for the
                                    // whole pan.
                                    MapPanel.getDisplayedMapPanel().zoomToGeometry(mapExtent);
                                    reticle.setGeoPosition(dragBufferedPointXGEO, dragBufferedPointYGEO);
                                    drawGestureListener.panning = true;
                                }
                            } else {
                                // Off screen: the drag ends, and setPosition zeroes the grab
                                // offsets and places the reticle at the clamped point.
                                reticle.selected = false;
                                reticle.setPosition((int)dragBufferedPointX, (int)dragBufferedPointY);
                            }
                        }
                        else {
                            // With only KEEP_RETICLE_ON_SCREEN on, the reticle is moved to the
                            // clamped point, and draggingReticle makes the next up event push a
                            // state.
                            if (KEEP_RETICLE_ON_SCREEN) {
                                reticle.setPosition((int)dragBufferedPointX, (int)dragBufferedPointY);
                                drawGestureListener.draggingReticle = true;
                            }
                        }
                        // The moved reticle goes through snapping and point updates, and
                        // manageReticle also invalidates. Each new frame repeats this while the
                        // reticle stays in the band, so panning continues frame after frame.
                        drawGestureListener.manageReticle(reticle);
                    } else {
                        reticle.undoRedo = false;
                    }
                }
            }
        }
    }

    /**
     * Every event goes to the gesture detector first; afterwards this method handles the end of a
     * reticle drag and decides whether the event counts as consumed.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = drawCanvasGestureDetector.onTouchEvent(event);

        // Push the state when a touch on the selected reticle ends (1 = up, 3 = cancel)
        if ((event.getAction() == 1
                || event.getAction() == 3)
                && undoStack.currentState.reticle != null && undoStack.currentState.reticle.selected) {
            // shouldPushState(true) needs a selected edit point, or a drag over a non-empty point
            // list. A reticle that was only tapped with no edit point therefore pushes nothing
            // here; taps push through handleSingleTap instead.
            if (shouldPushState(true))
                undoStack.pushState();
        }

        // if the reticle is selected, consume all move and up motion events (2 = move).
        if (undoStack.currentState.reticle != null &&
                undoStack.currentState.reticle.selected &&
                (event.getAction() == 1 ||
                        event.getAction() == 3 ||
                        event.getAction() == 2)) {

            // Free mode simplifies the traced line once, on release, using Douglas-Peucker at
            // tolerance 5. A null result leaves the points as they were.
            if (panel.drawMode.equals(DrawCanvasPanel.DrawMode.Free)
                    && event.getAction() == 1) {
                List<Point> newPoints = LineString.douglasPeucker(undoStack.currentState.points, 5);
                if (newPoints != null) {
                    LOG.verbose(DrawCanvasView.class, "Line size reduced from " + undoStack.currentState.points.size() + " to " + newPoints.size());

                    // The simplified list replaces the state's points and is also given to the
                    // active feature, so both refer to the same list.
                    undoStack.currentState.points = newPoints;

                    if (undoStack.currentState.activeFeature != null) {
                        undoStack.currentState.activeFeature.setPoints(newPoints);
                    }
                }

                invalidate();
            }

            handled = true;
        }

        return handled;
    }

    final void finishDrawing() {
        finishDrawing(false);
    }

    /**
     * In Point mode with nothing placed yet, the reticle is forced into the selected state and a
     * tap with a null event places the point, so finishing alone can create a point feature.
     */
    private void finishDrawing(final boolean cancelled) {
        boolean invalid = false;

        if (panel.drawMode == DrawCanvasPanel.DrawMode.Point && undoStack.currentState.activeFeature == null) {
            Reticle reticle = undoStack.currentState.reticle;
            if (reticle != null) {
                reticle.selected = true;
                // Place a point at the current reticle
                drawGestureListener.handleSingleTap(null);
            }
        }

        if (undoStack.currentState.activeFeature != null) {
            // Feature identification on the map is switched on only around the query for features
            // under the reticle, and switched back off straight after.
            if (!cancelled && panel.currentlySelectedFeature instanceof GeoPackageRoutePointFeature) {
                MapPanel.getDisplayedMapPanel().setDisableFeatureIdentifiability(false);

                final GeoPackageRoutePointFeature routePoint = (GeoPackageRoutePointFeature) panel.currentlySelectedFeature;
                GeoPackageRoutePointFeature mergePoint = null;
                List<DisplayableFeature> feats = panel.drawCanvasHost.getDrawCanvasFeatureAt(Double.valueOf(undoStack.currentState.reticle.getScreenPoint().getX()).floatValue(), Double.valueOf(undoStack.currentState.reticle.getScreenPoint().getY()).floatValue());

                MapPanel.getDisplayedMapPanel().setDisableFeatureIdentifiability(true);

                // Route points with the same raw id as the edited one are skipped. The first
                // different route point under the reticle opens a yes/no prompt, and the method
                // returns at once; finalizing then happens from the callback, either after a merge
                // or after the usual validity check.
                if ((feats != null) && (feats.size() > 0)) {
                    for (DisplayableFeature f : feats) {
                        if (f instanceof GeoPackageRoutePointFeature) {
                            mergePoint = (GeoPackageRoutePointFeature) f;

                            if (!mergePoint.getRawId().equals(routePoint.getRawId())) {
                                final GeoPackageRoutePointFeature rpmp = mergePoint;
                                Display.showCallbackYesNoPrompt("Merge Route Points", "Would you like to merge route points?", "Yes", "No", new AlertDialogCallback() {
                                    @Override
                                    public final void onPrompt(boolean result) {
                                        boolean invalid = false;
                                        if (result) {
                                            // Merge route
                                            GeoPackageRouteKeeper.mergeRoutePoint(routePoint, rpmp);
                                            // After a merge the feature is finalized as cancelled
                                            // and valid, so while editing the host's cancel-edit
                                            // call is the one made.
                                            finalizeFeature(true, false);
                                        } else {
                                            if (srs != null && !srs.isValidGeometry(undoStack.currentState.activeFeature.getGeometry())) {
                                                invalid = true;
                                            }
                                            finalizeFeature(cancelled, invalid);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
            }

            // An invalid geometry is still handed to the host by finalizeFeature, but the drawing
            // state is then left in place rather than cleared.
            if (srs != null && !srs.isValidGeometry(undoStack.currentState.activeFeature.getGeometry())) {
                invalid = true;
            }
            finalizeFeature(cancelled, invalid);
        }
    }

    /**
     * Every undo state except the bottom one is discarded. That bottom state holds what startEdit
     * loaded, and the session finishes as cancelled from a clone of it.
     */
    final void cancelEditing() {
        DrawCanvasUndoStack undoStack = this.undoStack;

        // Roll back to the initial state
        while (undoStack.undoStack.size() > 1) {
            undoStack.undoStack.pop();
        }
        undoStack.currentState = undoStack.undoStack.peek().cloneState();

        finishDrawing(true);
    }

    /**
     * Finalizes the active feature as neither cancelled nor invalid.
     */
    protected final void finalizeFeature() {
        finalizeFeature(false, false);
    }

    /**
     * Does nothing when there are no points. Otherwise a new feature is added to the host, and an
     * edited one is reported as edited or, if cancelled, as a cancelled edit. Only a valid result
     * then clears the stack, leaves draw mode and deselects.
     */
    private void finalizeFeature(boolean cancelled, boolean invalid) {
        synchronized (undoStack) {
            if (undoStack.currentState.points.size() > 0) {
                if (panel.drawCanvasHost != null) {
                    if (!panel.currentlyEditing) {
                        panel.drawCanvasHost.addDrawCanvasFeature(undoStack.currentState.activeFeature);
                        panel.handleOnAdd();
                    } else {
                        // Consider cancelled!
                        if (cancelled) {
                            panel.drawCanvasHost.cancelEditDrawCanvasFeature(undoStack.currentState.activeFeature);
                        } else {
                            panel.drawCanvasHost.editDrawCanvasFeature(undoStack.currentState.activeFeature);
                        }
                    }
                }

                if (!invalid) {
                    clearSelectedFeature();

                    // We are done, remove all references to draw tools
                    panel.setNoDrawMode();
                    panel.handleOnDeselect();

                    invalidate();
                }
            }
        }
    }

    /**
     * Empties the undo state, leaves editing mode and drops the snap highlight, so the next frame
     * no longer shows it.
     */
    public final void clearSelectedFeature() {
        undoStack.clearStack();

        panel.currentlyEditing = false;
        currentSnapFeature = null;
    }

    public final void reset() {
        clearSelectedFeature();
    }

    /**
     * The next draw allocates a fresh buffer at the canvas size.
     */
    public final void clearBuffer() {
        buffer = null;
    }

    public final DrawCanvasFeature getActiveFeature() {
        return undoStack.currentState.activeFeature;
    }

    public final void setActiveFeature(DrawCanvasFeature activeFeature) {
        undoStack.setActiveFeature(activeFeature);
    }

    /**
     * Returns the current state's list itself, so changes to the result go straight into that
     * state.
     */
    public final List<Point> getPoints() {
        return undoStack.currentState.points;
    }

    /**
     * Redraws through the subclass, then tells the panel an edit happened.
     */
    public final void invalidate() {
        _invalidate();
        panel.handleOnEdit();
    }

    public abstract void _invalidate();

    /**
     * Undo and redo are both blocked while the host forbids drawing.
     */
    final boolean canUndo() {
        return undoStack.canUndo() && wasPermittedToDraw;
    }

    /**
     * Marking the restored reticle with undoRedo lets draw() zoom the map to it when it lands in
     * the edge band with KEEP_RETICLE_ON_SCREEN on; redo does the same.
     */
    final void undo() {
        this.undoStack.undo();
        if (undoStack.currentState.reticle != null) {
            undoStack.currentState.reticle.undoRedo = true;
        }
        postInvalidate();
    }

    final boolean canRedo() {
        return this.undoStack.canRedo() && wasPermittedToDraw;
    }

    final void redo() {
        this.undoStack.redo();
        if (undoStack.currentState.reticle != null) {
            undoStack.currentState.reticle.undoRedo = true;
        }
        postInvalidate();
    }

    /**
     * Only the redo stack is emptied; the undo states and the current state stay as they are.
     */
    final void clearRedo() {
        undoStack.redoStack.clear();
    }

    public abstract Object getView();

    public abstract void destroy();

    public abstract void postInvalidate();

    /**
     * Deletion needs a selected edit point and enough vertices left afterwards: a ring needs more
     * than 3 and a line more than 2. Other geometries never allow it. The ring test comes first,
     * so a geometry that passes both instanceof tests gets the ring limit.
     */
    final boolean canDeleteNode() {
        boolean enabled = false;

        if (wasPermittedToDraw && undoStack.currentState.activeFeature != null && undoStack.currentState.editPointFeature != null && undoStack.currentState.points != null) {
            Geometry geom = undoStack.currentState.activeFeature.getGeometry();

            if (geom instanceof LinearRing) {
                if (undoStack.currentState.points.size() > 3) {
                    enabled = true;
                }
            } else if (geom instanceof LineString) {
                if (undoStack.currentState.points.size() > 2) {
                    enabled = true;
                }
            }
        }

        return enabled;
    }

    final void deleteNode() {

        synchronized (undoStack) {

            // getIndex() returns an int, so this is List.remove(int index) rather than remove(Object).
            undoStack.currentState.points.remove(undoStack.currentState.editPointFeature.getIndex());
            // The edit point and selection are cleared before the push, so the new undo state
            // refers to no removed vertex.
            undoStack.setEditPointFeature(null);
            undoStack.setSelectedIndex(-1);

            undoStack.pushState();

        }
        postInvalidate();
    }

    /**
     * Point and None modes can finish at once, unless the host requires snapping and nothing is
     * snapped. Otherwise the number of points needed depends on geometry or mode: 2 for circles,
     * buffered points, boxes and text, 3 for regions, 2 for paths, and 1 for anything else. For
     * example, a Region with 2 points cannot finish yet.
     */
    final boolean canFinish() {
        boolean enabled = false;

        if (wasPermittedToDraw) {
            if (panel.drawMode == DrawCanvasPanel.DrawMode.Point || panel.drawMode == DrawCanvasPanel.DrawMode.None) {

                if (snapRequired()) {
                    if (currentSnapFeature != null) {
                        enabled = true;
                    }
                } else {
                    enabled = true;
                }

            } else if (undoStack.currentState.activeFeature != null && undoStack.currentState.points != null && !undoStack.currentState.points.isEmpty()) {
                Geometry geom = undoStack.currentState.activeFeature.getGeometry();

                if (geom instanceof Circle || panel.drawMode == DrawCanvasPanel.DrawMode.Circle || panel.drawMode == DrawCanvasPanel.DrawMode.BufferedPoint
                        || geom instanceof Envelope || panel.drawMode == DrawCanvasPanel.DrawMode.Box
                        || panel.drawMode == DrawCanvasPanel.DrawMode.Text) {
                    if (undoStack.currentState.points.size() > 1) {
                        enabled = true;
                    }
                } else if (geom instanceof LinearRing || panel.drawMode == DrawCanvasPanel.DrawMode.Region) {
                    if (undoStack.currentState.points.size() > 2) {
                        enabled = true;
                    }
                } else if (geom instanceof LineString || panel.drawMode == DrawCanvasPanel.DrawMode.Path) {
                    if (undoStack.currentState.points.size() > 1) {
                        enabled = true;
                    }
                } else {
                    enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Snapping applies only when the host implements SnappingDrawCanvasHost and reports that
     * snapping is required.
     */
    private boolean snapRequired() {
        return (panel.drawCanvasHost instanceof SnappingDrawCanvasHost) && ((SnappingDrawCanvasHost) panel.drawCanvasHost).isSnappingRequired();
    }

    /**
     * Script entry point; the boolean from startEdit is dropped, so callers cannot tell whether
     * editing began.
     */
    @ScriptCallable
    public void editFeature(DisplayableFeature f) {
        drawGestureListener.startEdit(f);
    }

    @ScriptCallable
    public void setSrs(SRS srs) {
        this.srs = srs;
    }

    /**
     * Used to ensure a valid edit point before tracking changes to the undo stack.
     *
     * @param isDragAction true to require that a drag is in progress
     * @return true if the state should be pushed.
     */
    private boolean shouldPushState(boolean isDragAction) {
        // By Java precedence this reads: no edit point was just selected, and either an edit point
        // is set, or (this is not a drag action or a drag happened) with a non-empty point list.
        // For example, a drag release with no edit point and no movement returns false.
        return !justSelectedEditPoint
                && (undoStack.currentState.editPointFeature != null
                    || (!isDragAction || isDragging)
                    && undoStack.currentState.points != null
                    && !undoStack.currentState.points.isEmpty());
    }

    /**
     * Copies all important states from another canvas view.
     *
     * This includes stack states, reticles and styles.
     */
    protected final void copyFrom(DrawCanvasView view) {
        currentSnapFeature = view.currentSnapFeature;
        snapFeatureStyle = view.snapFeatureStyle;
        undoStack = new DrawCanvasUndoStack(view, this);
        srs = view.srs;
    }

    /**
     * Used to create a duplicate reticle with the stored states.
     *
     * @param fromReticle the reticle to copy all states from
     * @return a new copied reticle
     */
    final Reticle createClonedReticle(Reticle fromReticle) {
        // The copy constructor assigns the other reticle's geo point and paints by reference, so
        // the two reticles share them.
        return new Reticle(fromReticle);
    }

    /**
     * Turns gestures into reticle moves and point edits. draw() and the methods here set its
     * panning and draggingReticle flags, and the next up event consumes them.
     */
    final class DrawGestureListener extends GestureListener {

        Point startPoint;

        boolean panning = false;
        boolean draggingReticle = false;

        @Override
        public final boolean onTouchEvent(MotionEvent e) {

            // On action 1 (up) or 7, a pending pan or reticle drag is closed with one undo push.
            // This happens before the base class dispatches the gesture.
            if (e.getAction() == 1
                    || e.getAction() == 7) {

                Reticle reticle = undoStack.currentState.reticle;
                if (reticle != null && reticle.selected) {
                    // A finished pan deselects the reticle and needs a real drag to push a state;
                    // draggingReticle uses shouldPushState(false), which needs no drag.
                    if (panning) {
                        reticle.selected = false;
                        panning = false;
                        if (shouldPushState(true))
                            undoStack.pushState();
                    }
                }
                if (reticle != null) {
                    if (draggingReticle) {
                        draggingReticle = false;
                        if (shouldPushState(false))
                            undoStack.pushState();
                    }
                }
            }

            return super.onTouchEvent(e);
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            // Every down event resets the tap and drag flags. The reticle is hit-tested first and
            // wins over any edit point under the finger.
            startPoint = new Point(SRS.SCREEN_PIXELS, e.getX(), e.getY());
            justSelectedEditPoint = false;
            isDragging = false;

            Reticle reticle = undoStack.currentState.reticle;
            if (reticle != null && reticle.attemptSelect((int) startPoint.getX(), (int) startPoint.getY())) {

                // In Point mode a hit on the reticle counts as an edit-point selection, so its
                // release pushes no state.
                if (undoStack.currentState.activeFeature!= null
                        && undoStack.currentState.activeFeature.getDrawMode().equals(DrawCanvasPanel.DrawMode.Point)) {
                    justSelectedEditPoint = true;
                }

                return true;
            }

            // Select edit point for dragging
            List<EditPointFeature> editPointFeatures = null;
            if (undoStack.currentState.activeFeature != null) {
                editPointFeatures = undoStack.currentState.activeFeature.getEditPointFeatures(undoStack.currentState.selectedIndex);
            }

            if (editPointFeatures != null) {
                // Among edit points whose touch bounds contain the touch, the one whose bounds
                // centre is nearest wins. On equal distances the earlier one is kept, because the
                // comparison is strict.
                double minDistance = Double.MAX_VALUE;
                double curDistance;
                EditPointFeature minEditPointFeature = null;

                for (EditPointFeature editPointFeature : editPointFeatures) {
                    Envelope touchBounds = editPointFeature.getTouchBounds();

                    if (touchBounds.contains(startPoint)) {
                        curDistance = LinearInterpolation.distance(startPoint, touchBounds.getCentroid());

                        if (minEditPointFeature == null || curDistance < minDistance) {
                            minDistance = curDistance;
                            minEditPointFeature = editPointFeature;
                        }
                    }
                }

                if (minEditPointFeature != null) {
                    return selectFeature(minEditPointFeature, reticle);
                }
            }

            return false;
        }

        /**
         * Makes the given edit point current: puts it in the stack, selects its index, moves the
         * reticle onto it and grabs the reticle there. Returns false only for a null edit point.
         */
        private boolean selectFeature(EditPointFeature editPointFeature, Reticle reticle) {
            if (editPointFeature != null) {
                undoStack.setEditPointFeature(editPointFeature);

                // An artificial edit point has its display point inserted into the point list at
                // its index, which shifts the later points up by one before the index is selected.
                if (editPointFeature.isArtificial()) {
                    undoStack.currentState.points.add(editPointFeature.getIndex(), editPointFeature.getPoint().displayPoint);
                }

                undoStack.setSelectedIndex(editPointFeature.getIndex());

                // An edit started without a reticle gets one at screen (0,0), which is moved onto
                // the edit point straight away.
                if (reticle == null) {
                    reticle = new Reticle(0,0);
                    undoStack.setReticle(reticle);
                }

                reticle.setGeoPosition(editPointFeature.getPoint().displayPoint.getX(), editPointFeature.getPoint().displayPoint.getY());
                Point screenPoint = (Point) panel.drawCanvasConverter.convertToScreen(editPointFeature.getPoint().displayPoint);
                // Selecting at the point's own screen position leaves the grab offsets at zero.
                // The selected index set above keeps isDisplayed true, so this select succeeds
                // even once drawMode becomes None.
                reticle.attemptSelect((int) screenPoint.getX(), (int) screenPoint.getY());

                // With the mode at None, addPoint adds nothing, so later gestures act only on the
                // selected edit point.
                panel.drawMode = DrawCanvasPanel.DrawMode.None;

                justSelectedEditPoint = true;
                invalidate();

                return true;
            }

            return false;
        }

        /**
         * Only a selected reticle is moved, and only while a draw mode is set or a feature is
         * active. The None check compares the enum's string form with getDrawMode().
         */
        @Override
        public final boolean onScroll(MotionEvent e2, float x, float y) {

            Point touchPoint = new Point(SRS.SCREEN_PIXELS, e2.getX(), e2.getY());

            if (!DrawCanvasPanel.DrawMode.None.toString().equals(panel.getDrawMode()) || undoStack.currentState.activeFeature != null) {
                Reticle reticle = undoStack.currentState.reticle;

                if (reticle != null && reticle.selected) {
                    isDragging = true;
                    // adjustPosition subtracts the grab offsets stored by attemptSelect, so the
                    // reticle keeps its distance from the finger.
                    reticle.adjustPosition((int) touchPoint.getX(), (int) touchPoint.getY());
                    manageReticle(reticle);

                    return true;
                }
            }

            return false;
        }



        /**
         * Applies a reticle move: first snaps it to a host feature when snapping is required, then
         * moves the selected edit point, or else adds or moves the trailing point, and finally
         * invalidates.
         */
        public final void manageReticle(Reticle reticle) {
            if (snapRequired()) {
                Point screenPoint = reticle.getScreenPoint();

                boolean fireEvent = false;
                DisplayableFeature snapFeature = ((SnappingDrawCanvasHost) panel.drawCanvasHost).getSnapFeatureAt((float) screenPoint.getX(), (float) screenPoint.getY());

                // The event fires only when snapping turns on or off, that is, when exactly one of
                // the old and new snap features is null. Moving from one snap feature to another
                // fires nothing.
                if ((currentSnapFeature != null || snapFeature != null) && (currentSnapFeature == null || snapFeature == null)) {
                    fireEvent = true;
                }

                currentSnapFeature = snapFeature;

                // Do reticle position changes here
                if (currentSnapFeature != null) {
                    // The snap point is converted into the displayed map's SRS when its own SRS
                    // differs, and only then does the reticle take its coordinates.
                    Point snappedPoint = ((SnappingDrawCanvasHost) panel.drawCanvasHost).getSnapPoint(currentSnapFeature, reticle.geoPoint);

                    if (snappedPoint != null) {
                        if (MapPanel.getDisplayedMapPanel() != null) {
                            SRS srs = MapPanel.getDisplayedMapPanel().getSrs();
                            if (!srs.equals(snappedPoint.getSrs())) {
                                snappedPoint = (Point) Converter.convert(snappedPoint, srs);
                            }
                        }

                        reticle.setGeoPosition(snappedPoint.getX(), snappedPoint.getY());
                    }
                }

                if (fireEvent) {
                    EventManager.getInstance().fireEvent(new UndoStackChanged());
                }
            }

            EditPointFeature editPointFeature = undoStack.currentState.editPointFeature;

            if (editPointFeature != null) {
                // Move the edit point
                synchronized (undoStack) {
                    // The edit point's originalPoint takes the reticle's coordinates under the
                    // lock. Clearing justSelectedEditPoint afterwards lets the next release push
                    // the move.
                    editPointFeature.getPoint().originalPoint.setX(reticle.geoPoint.getX());
                    editPointFeature.getPoint().originalPoint.setY(reticle.geoPoint.getY());
                }

                justSelectedEditPoint = false;
            } else {
                synchronized (undoStack) {
                    List<Point> points = undoStack.currentState.points;

                    // With an empty list nothing is added, so the first point of a shape comes
                    // from a tap, not a drag. The first drag step appends a point and sets
                    // scrollPointAdded, and later steps move that last point. In Free mode every
                    // step appends instead, so the path follows the finger.
                    if (points.size() > 0) {
                        if(undoStack.currentState.scrollPointAdded && !panel.drawMode.equals(DrawCanvasPanel.DrawMode.Free)) {
                            Point pt = points.get(points.size() - 1);
                            pt.setX(reticle.geoPoint.getX());
                            pt.setY(reticle.geoPoint.getY());
                        } else {
                            addPoint(reticle.geoPoint);
                            undoStack.setSelectedIndex(points.size() - 1);
                            undoStack.setScrollPointAdded(true);
                        }
                    }
                }
            }

            invalidate();
        }

        /**
         * Appends a clone, because geoPoint is changed in place by later reticle moves. Modes not
         * listed, such as Point and None, add nothing, and each add clears the selected index.
         */
        private void addPoint(Point pt) {
            if (panel.drawMode.equals(DrawCanvasPanel.DrawMode.Path)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Region)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Box)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Free)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Text)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Circle)
                    || panel.drawMode.equals(DrawCanvasPanel.DrawMode.BufferedPoint)) {
                synchronized (undoStack) {
                    undoStack.currentState.points.add((Point)pt.clone());
                    undoStack.setSelectedIndex(-1);
                }
            }
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            return handleSingleTap(e);
        }

        /**
         * Public so that finishDrawing can call it with a null event. A tap with the reticle
         * selected commits: it creates the active feature if needed, then acts by case. A tap with
         * the reticle unselected moves the reticle to the tap.
         */
        public final boolean handleSingleTap(MotionEvent e) {
            Reticle reticle = undoStack.currentState.reticle;

            if (reticle != null && reticle.selected) {
                synchronized (undoStack) {
                    reticle = undoStack.currentState.reticle;

                    if (undoStack.currentState.activeFeature == null) {
                        undoStack.setActiveFeature(new DrawCanvasFeature(panel.drawMode, panel.defaultStyle));
                    }
                }
                boolean pushState = true;

                // With an edit point selected, a later tap deselects it. The tap that selected it
                // is ignored here, so the edit point stays selected.
                if (undoStack.currentState.editPointFeature != null) {
                    if (!justSelectedEditPoint) {
                        undoStack.setEditPointFeature(null);
                        undoStack.setSelectedIndex(-1);
                    }
                } else if (panel.drawMode.equals(DrawCanvasPanel.DrawMode.Point)) {
                    // In Point mode, if snapping is required but nothing is snapped, the tap
                    // places nothing and pushes nothing.
                    if (snapRequired() && currentSnapFeature == null) {
                        pushState = false;
                    } else {
                        List<Point> points = undoStack.currentState.points;

                    synchronized (undoStack) {
                        // The point list is replaced by the single point under the reticle,
                        // converted to native coordinates.
                        points.clear();
                        points.add((Point) panel.drawCanvasConverter.convertToNative(reticle.geoPoint));
                    }
                        undoStack.currentState.activeFeature.setPoints(points);

                        // An invalid point shows an alert and returns before setNoDrawMode, which
                        // leaves draw mode on and pushes no state.
                        if (srs != null && !srs.isValidGeometry(undoStack.currentState.activeFeature.getGeometry())) {
                            Display.showAlert("InvalidGeometryAlert");
                            return false;
                        }

                        panel.setNoDrawMode();
                    }
                } else {
                    // In other modes the reticle is released. With no drag point, the tap adds the
                    // reticle's position, unless that equals the last point; a duplicate adds and
                    // pushes nothing.
                    reticle.selected = false;

                    if (!undoStack.currentState.scrollPointAdded) {
                        if (!undoStack.currentState.points.isEmpty() && undoStack.currentState.points.get(undoStack.currentState.points.size() - 1).equals(reticle.geoPoint)) {

                            pushState = false;

                        } else {
                            addPoint(reticle.geoPoint);
                        }

                    } else {
                        // After a drag the dragged point already exists, so the tap only ends the
                        // drag. Box, text, circle and buffered-point shapes are complete after one
                        // drag and leave draw mode.
                        undoStack.setScrollPointAdded(false);
                        undoStack.setSelectedIndex(-1);

                        // If we are in box drawing mode or text mode, then unselect it all!
                        if (panel.drawMode.equals(DrawCanvasPanel.DrawMode.Box)
                                || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Text)
                                || panel.drawMode.equals(DrawCanvasPanel.DrawMode.Circle)
                                || panel.drawMode.equals(DrawCanvasPanel.DrawMode.BufferedPoint)) {
                            panel.drawMode = DrawCanvasPanel.DrawMode.None;
                        }
                    }
                }

                // No state is pushed right after an edit point was selected or after a drag, since
                // those paths push their own.
                if (pushState && !justSelectedEditPoint && !isDragging)
                    undoStack.pushState();
                invalidate();

                return true;
            } else if (reticle != null && e != null) {
                reticle.adjustPosition((int) e.getX(), (int) e.getY());
                manageReticle(reticle);

                if (shouldPushState(false))
                    undoStack.pushState();

                invalidate();

                return true;
            }

            return false;
        }

        /**
         * Starts only when no draw mode is active or an edit is already running, and a host
         * exists. The host removes the feature and returns its draw-canvas form. A null result
         * means nothing is edited and false is returned, though currentlySelectedFeature has
         * already been set.
         */
        final boolean startEdit(DisplayableFeature f) {
            if ((panel.drawMode.equals(DrawCanvasPanel.DrawMode.None) || panel.currentlyEditing) && panel.drawCanvasHost != null) {
                panel.currentlySelectedFeature = f;

                DrawCanvasFeature dcf = panel.currentlySelectedFeature == null ? null : panel.drawCanvasHost.removeDrawCanvasFeature(panel.currentlySelectedFeature);

                if (dcf != null) {

                    BufferedGeometry geom = dcf.getBufferedGeometry();

                    // The buffered geometry is stored back in native coordinates, and g is a
                    // second conversion of that result used to seed the points.
                    geom.geometry = panel.drawCanvasConverter.convertToNative(geom.getGeometry());

                    synchronized (undoStack) {
                        panel.currentlyEditing = true;

                        MapPanel.getDisplayedMapPanel().hideMapControls();

                        Geometry g = panel.drawCanvasConverter.convertToNative(geom.getGeometry());

                        // Editing starts from a cleared stack whose bottom state gets the feature
                        // and its points, with a clone as the current state, so cancelEditing can
                        // return here.
                        undoStack.clearStack();
                        undoStack.undoStack.peek().activeFeature = dcf;

                        List<Point> points = undoStack.undoStack.peek().points;

                        if (g instanceof Point) {
                            points.add((Point) g);
                        } else if (g instanceof Envelope) {
                            Envelope env = (Envelope) g;
                            points.add(new Point(env.getSrs(), env.getMinX(), env.getMinY()));
                            points.add(new Point(env.getSrs(), env.getMaxX(), env.getMaxY()));
                        } else if (g instanceof Circle) {
                            Circle circle = (Circle) g;
                            Point point = circle.getCentroid();
                            points.add(new Point(circle.getSrs(), point.getX(), point.getY()));
                            points.add(new Point(circle.getSrs(), circle.getEnvelope().getMaxX(), point.getY()));
                        } else if (g instanceof LineString) {
                            points.addAll(((LineString) g).getPoints());
                        } else if (g instanceof Polygon) {
                            points.addAll(((Polygon) g).getPoints());
                        } else if (g instanceof MultiGeometry) {
                            points.addAll(((MultiGeometry) g).getPointList());
                        }
                        undoStack.currentState = undoStack.undoStack.peek().cloneState();
                        panel.handleOnSelect();


                        // Automatically select edit point in point model
                        if (g instanceof Point) {
                            // A point feature has its first edit point selected straight away. The
                            // undo stack is then rebuilt to hold only this selected state, with a
                            // clone as the current state.
                            selectFeature(undoStack.currentState.activeFeature.getEditPointFeatures(undoStack.currentState.selectedIndex).get(0), null);

                            // Do not allow an undo to get back to the point
                            undoStack.undoStack.clear();
                            undoStack.undoStack.push(undoStack.currentState);
                            undoStack.currentState = undoStack.currentState.cloneState();
                        }
                    }

                    // For a GeoPackage feature the host is told the feature's layer. On a layer
                    // whose meaning is route_points, snapping is limited to the matching routes
                    // layer's type; on any other layer, snapping by type is cleared.
                    if (panel.currentlySelectedFeature != null && panel.currentlySelectedFeature instanceof GeoPackageFeature) {
                        GeoPackageFeatureLayer featureLayer = ((GeoPackageFeature) panel.currentlySelectedFeature).getGeoPackageFeatureLayer();
                        GeoPackageDrawCanvasHost.getInstance().setSelectedFeatureLayer(featureLayer);
                        if ("route_points".equals(featureLayer.getMeaning())) {
                            String nativeIdentifier = GeoPackageRouteKeeper.getRoutesLayer(featureLayer).getNativeIdentifier();
                            GeoPackageDrawCanvasHost.getInstance().setSnapToFeatureType(nativeIdentifier);
                        } else {
                            GeoPackageDrawCanvasHost.getInstance().setSnapToFeatureType(null);
                        }
                    }

                    invalidate();
                    return true;
                }
            }
            return false;
        }

        /**
         * Acts only when not editing, with no draw mode set and with a host.
         */
        @Override
        public final void onLongPress(MotionEvent e) {
            if (!panel.currentlyEditing && (panel.drawMode.equals(DrawCanvasPanel.DrawMode.None) || panel.currentlyEditing) && panel.drawCanvasHost != null) {
                List<DisplayableFeature> features = panel.drawCanvasHost.getDrawCanvasFeatureAt(e.getX(), e.getY());

                if (features != null) {
                    ListIterator<DisplayableFeature> it = features.listIterator();
                    while (it.hasNext()) {
                        DisplayableFeature f = it.next();
                        // Route points that are a start or an end are removed from the candidates,
                        // so a long press never edits them.
                        if (f instanceof GeoPackageRoutePointFeature && ((GeoPackageRoutePointFeature) f).isStartOrEnd()) {
                            it.remove();
                        }
                    }
                }

                if (features != null && features.size() > 0) {
                    List<DisplayableFeature> points = new ArrayList<>();
                    List<DisplayableFeature> nonPoints = new ArrayList<>();

                    // Point features are placed before all others in the candidate order.
                    for (DisplayableFeature feature : features) {
                        if (feature.getBufferedGeometry() != null && feature.getBufferedGeometry().getGeometry() instanceof Point) {
                            points.add(feature);
                        } else {
                            nonPoints.add(feature);
                        }
                    }

                    points.addAll(nonPoints);

                    // Cycle between features stacked on top of each other
                    boolean picked = false;
                    int index = 0;
                    // With nothing selected, the first candidate is picked; if the selected
                    // feature is in the list, the one after it is picked. For [A,B,C]: nothing
                    // selected gives A and B gives C, while C (which has no successor) or a
                    // feature not in the list falls back to A.
                    for (DisplayableFeature f : points) {
                        if (panel.currentlySelectedFeature == null) {
                            panel.currentlySelectedFeature = f;
                            picked = true;
                        } else if (panel.currentlySelectedFeature.equals(f)) {
                            if (points.size() > index + 1) {
                                panel.currentlySelectedFeature = points.get(index + 1);
                                picked = true;
                            }
                        }
                        if (picked) {
                            break;
                        }
                        index++;
                    }

                    if (!picked) {
                        panel.currentlySelectedFeature = points.get(0);
                    }
                } else {
                    // A press on empty space clears the selection, and startEdit(null) then
                    // returns false without editing.
                    panel.currentlySelectedFeature = null;
                }
                startEdit(panel.currentlySelectedFeature);
            }
        }

        /**
         * Double taps are left unconsumed.
         */
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }


    /**
     * Crosshair state: a position in native coordinates plus grab offsets. The screen position is
     * always derived through the panel's converter, so the reticle follows map moves.
     */
    final class Reticle {

        /**
         * Half-width of the square touch target, 40 dips converted to pixels; draw() derives all
         * reticle sizes from it.
         */
        final int RADIUS = GraphicsFactory.convertDipsToPixels(40);
        private final double SELECT_BUFFER_TOP_SIDES = 4.0;
        private final double SELECT_BUFFER_BOTTOM = 5.5;
        private final double PULL_BUFFER = 1.5;
        private final double DRAG_SPEED_RATIO = 3.5;

        /**
         * Native-coordinate position. setGeoPosition changes it in place, while adjustPosition
         * replaces it with a new point.
         */
        Point geoPoint;
        /**
         * Offset between the grab point and the reticle centre, recorded by attemptSelect and
         * zeroed by setPosition.
         */
        private int xOffset;
        private int yOffset;
        Paint redPaint;
        Paint blackPaint;
        /**
         * True while the reticle is grabbed; it gates drags and taps and picks the edge-band size
         * in draw().
         */
        boolean selected = false;
        /**
         * Set by undo and redo, and cleared by draw() once the edge check has run.
         */
        boolean undoRedo = false;

        /**
         * Both paints stroke, at widths of 3 and 2 dips.
         */
        public Reticle(int x, int y) {
            setPosition(x, y);

            // Paints
            redPaint = GraphicsFactory.createPaint();
            redPaint.setAntiAlias(true);
            redPaint.setDither(true);
            redPaint.setStrokeWidth(GraphicsFactory.convertDipsToPixels(3));
            redPaint.setColor(-65536);
            redPaint.setStyle(Paint.Style.STROKE);

            blackPaint = GraphicsFactory.createPaint();
            blackPaint.setAntiAlias(true);
            blackPaint.setDither(true);
            blackPaint.setStrokeWidth(GraphicsFactory.convertDipsToPixels(2));
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Bare constructor used only by clone(), which fills in the fields itself.
         */
        private Reticle() {
        }

        /**
         * Fields are assigned by reference, so both reticles share one geoPoint, and
         * setGeoPosition on either moves both.
         */
        public Reticle(Reticle sourceReticle) {
            this.geoPoint = sourceReticle.geoPoint;
            this.xOffset = sourceReticle.xOffset;
            this.yOffset = sourceReticle.yOffset;
            this.redPaint = sourceReticle.redPaint;
            this.blackPaint = sourceReticle.blackPaint;
            this.selected = sourceReticle.selected;
            this.undoRedo = sourceReticle.undoRedo;
        }

        /**
         * Changes the existing point in place, so anything sharing geoPoint sees the change.
         */
        public final void setGeoPosition(double x, double y) {
            geoPoint.setX(x);
            geoPoint.setY(y);
        }

        /**
         * Absolute placement: the offsets are zeroed, so x,y become the reticle centre.
         */
        final void setPosition(int x, int y) {
            xOffset = 0;
            yOffset = 0;
            adjustPosition(x, y);
        }

        /**
         * x,y is a touch position. Subtracting the grab offsets gives the centre, which is
         * converted from screen pixels to native coordinates; for example, offsets (20,-20) and a
         * touch at (600,600) place the centre at (580,620).
         */
        public final void adjustPosition(int x, int y) {
            x -= xOffset;
            y -= yOffset;

            geoPoint = (Point) panel.drawCanvasConverter.convertToNative(new Point(SRS.SCREEN_PIXELS, x, y));
        }

        /**
         * Hit test on a square of side 2*RADIUS around the screen position. A hit records the grab
         * offsets, while a miss or a hidden reticle deselects. For example, a reticle at (500,500)
         * with RADIUS 120 and a touch at (520,480) is selected with offsets (20,-20).
         */
        public final boolean attemptSelect(int x, int y) {
            if (isDisplayed()) {
                Point screenPoint = (Point) panel.drawCanvasConverter.convertToScreen(geoPoint);

                if (x <= (screenPoint.getX() + RADIUS) && x >= (screenPoint.getX() - RADIUS) && y <= (screenPoint.getY() + RADIUS) && y >= (screenPoint.getY() - RADIUS)) {
                    selected = true;
                    xOffset = (int) (x - screenPoint.getX());
                    yOffset = (int) (y - screenPoint.getY());
                } else {
                    selected = false;
                }
            } else {
                selected = false;
            }

            return selected;
        }

        public final Point getScreenPoint() {
            return (Point) panel.drawCanvasConverter.convertToScreen(geoPoint);
        }

        /**
         * Shown in any draw mode, or in None mode while an active feature has a selected index.
         */
        public final boolean isDisplayed() {
            return !panel.drawMode.equals(DrawCanvasPanel.DrawMode.None) ||
                    (undoStack.currentState.activeFeature != null && undoStack.currentState.selectedIndex >= 0);
        }

        /**
         * Clones all visually important points.
         *
         * @return copy of reticle with a cloned geo point
         */
        public final Reticle clone() {
            // The geo point is cloned while the paints are shared; undoRedo keeps its default of
            // false in the copy.
            Reticle cloneReticle = new Reticle();
            cloneReticle.geoPoint = (Point) geoPoint.clone();
            cloneReticle.xOffset = xOffset;
            cloneReticle.yOffset = yOffset;
            cloneReticle.redPaint = redPaint;
            cloneReticle.blackPaint = blackPaint;
            cloneReticle.selected = selected;

            return cloneReticle;
        }
    }
}
