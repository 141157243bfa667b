/*
 * Draws map features onto a canvas by turning each feature's geometry into pixel paths and
 * painting strokes, fills, images, line patterns and text as its Style says. drawFeature picks and
 * merges the style, clips the bounds from getFeatureBounds to the view, and passes each piece to
 * renderGeometry. renderGeometry projects the piece into the shared pixelPoints field, which
 * getPath, drawGeometry and the line-pattern methods then read. Labels and collision-tested point
 * symbols are returned as deferred features, which the caller later passes to renderDeferredLabels
 * and renderDeferredPoints so that overlapping items are skipped. getFeatureBounds also caches
 * converted bounds on cacheable FastRenderFeature objects, keyed by viewport scale and SRS.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.graphics.RectF;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * An instance holds reusable Paint objects and the pixelPoints scratch state, so its methods work
 * on one projected geometry at a time. Each projection replaces pixelPoints, and the path and
 * drawing helpers read whatever was projected last, so the order of calls inside renderGeometry
 * matters.
 */
public class FeatureRenderer {

    /**
     * Used to warn about geometry types that projectGeometry cannot handle and to log stroke
     * colours that fail to parse.
     */
    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * The number of (logical) pixels around a point geometry. A point is rendered as a cross centred at the point
     */
    public static final int POINT_BUFFER_PIXELS = GraphicsFactory.convertDipsToPixels(15);
    /**
     * 15 degrees
     */
    private static final double WIGGLY_THRESHOLD = Math.toRadians(15);
    /**
     * Cleared at the start of each drawFeature and filled with the pieces of the feature bounds
     * that fall inside the view; as a Set it renders equal pieces only once.
     */
    private final Set<Geometry> geomsToRender = new HashSet<>();
    /**
     * Scratch projection of the geometry being drawn, replaced by renderGeometry and
     * createDeferredPoints before each projection. projectGeometry writes polygon holes into it,
     * so it must already be sized for the current geometry.
     */
    private ProjectedGeometry pixelPoints = null;
    /**
     * setPaintValues resets and refills strokePaint and fillPaint before each use, so no colour,
     * width or dash carries over from one geometry to the next.
     */
    private final Paint strokePaint;
    private final Paint fillPaint;
    /**
     * Shared by every bitmap draw; each caller sets its alpha just before drawing, because the
     * previous alpha is still on it.
     */
    private final Paint bitmapPaint;
    private final Paint orientationPaint;

    public FeatureRenderer() {
        strokePaint = GraphicsFactory.createPaint();
        fillPaint = GraphicsFactory.createPaint();
        bitmapPaint = GraphicsFactory.createPaint();
        // Filtering is on and anti-aliasing off, so stretched or rotated bitmaps are smoothed by
        // bitmap filtering rather than edge anti-aliasing.
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(true);

        orientationPaint = GraphicsFactory.createPaint();
        orientationPaint.setAntiAlias(true);
        orientationPaint.setDither(false);
    }

    /**
     * Draws a feature with its own style at full opacity
     *
     * @param mapView            The map view being drawn on
     * @param proj               The current map projection
     * @param canvas             The canvas to render onto
     * @param feature            The feature object we are rendering
     * @param translation        The canvas translation point
     * @param globalStyle        A style parameter that overrides all others
     * @param viewEnvelope       The current map envelope
     */
    public final DeferredFeatureResponse drawFeature(MapView mapView, MapViewport proj, Canvas canvas,
                                                     Feature feature, Point translation, Style globalStyle, Envelope viewEnvelope) {
        // Delegates with style level 0 (the feature's own style), alpha 255, GeoImage drawing off
        // and collision deferral off, so point symbols are drawn at once and not returned as
        // deferred points.
        return drawFeature(mapView, proj, canvas, feature, 0, translation, globalStyle, 255, false, viewEnvelope, false);
    }

    /**
     * Draws a feature at the given style level
     *
     * @param mapView                The map view being drawn on
     * @param proj                   The current map projection
     * @param canvas                 The canvas to render onto
     * @param feature                The feature object we are rendering
     * @param styleLevel             A 0 draws the feature's ordinary style. A level lower than 0 draws the global style
     *                               given by globalStyle. A level higher than 0 draws the n'th sub-style where n is level - 1
     * @param translation            The canvas translation point
     * @param globalStyle            A style parameter that overrides all others
     * @param alpha                  The base opacity to render at. For example, child geometries are drawn at the same alpha as
     *                               top-level ones.
     * @param drawGeoImages          Whether to render <code>GeoImage</code>
     * @param viewEnvelope           The current map envelope or null
     * @param supportsCollisionTest  Whether point features may be deferred for collision detection
     */
    public final DeferredFeatureResponse drawFeature(MapView mapView, MapViewport proj, Canvas canvas, Feature feature, int styleLevel,
                                                     Point translation, Style globalStyle, final int alpha, boolean drawGeoImages, Envelope viewEnvelope, boolean supportsCollisionTest) {
        // Invalidating the map view on every draw of an animating feature requests another frame,
        // so the animation keeps running as long as isAnimationRequired stays set.
        if (feature instanceof AnimationFeature && ((AnimationFeature) feature).isAnimationRequired) {
            mapView.invalidate();
        }

        // Both lists stay null unless the level-0 pass below creates them, so callers must accept
        // a response that holds null lists.
        List<DeferredFeature> deferredLabels = null;
        List<DeferredFeature> deferredPoints = null;

        Style thisStyle;
        // Example: styleLevel 2 selects sub-style index 1, level 0 the feature's own style, and
        // any negative level uses globalStyle directly without merging.
        if (styleLevel == 0) {
            thisStyle = feature.getStyle();
        } else if (styleLevel < 0) {
            thisStyle = globalStyle;
        } else {
            thisStyle = feature.getStyle().getSubStyle(styleLevel - 1);
        }
        // For levels 0 and above, a new Style is built by merging globalStyle and then the chosen
        // style into it. The merge therefore happens on a new object and not on either source.
        if (null != thisStyle && styleLevel >= 0) {
            Style mergeStyle = new Style();
            mergeStyle.merge(globalStyle);
            mergeStyle.merge(thisStyle);
            thisStyle = mergeStyle;
        }

        // A feature without a buffered geometry skips all drawing and gets a response with two
        // null lists.
        if (null != feature && null != feature.getBufferedGeometry() && null != feature.getBufferedGeometry().getGeometry()) {
            // Render the base feature.
            final Geometry featureBounds = getFeatureBounds(proj, feature, false, false);

            geomsToRender.clear();

            // With a view envelope and no line pattern, only the parts of the bounds inside the
            // view are drawn; intersect adds those parts to geomsToRender. With a line pattern, or
            // with no envelope, the whole geometry is kept.
            if (null != viewEnvelope && thisStyle.getLinePattern() == null) {
                // The SRS check compares references, so an envelope whose SRS object is a
                // different instance is always converted into the feature's SRS.
                final Envelope viewEnvelopeInFeatureSrs = (viewEnvelope.getSrs() == featureBounds.getSrs()) ? viewEnvelope : (Envelope) Converter.convert(viewEnvelope, featureBounds.getSrs());
                viewEnvelopeInFeatureSrs.intersect(featureBounds, geomsToRender);
            } else {
                geomsToRender.add(featureBounds);
            }

            // Returns null, not an empty response, when nothing of the feature is visible; callers
            // must tell these two results apart.
            if (geomsToRender.isEmpty()) {
                return null;
            }

            // Collects the pixel paths of every rendered piece; they are used later as the lines
            // that line-placed labels follow.
            List<Path> alongPaths = new ArrayList<>(1);
            List<Path> thesePaths;
            for (final Geometry geom : geomsToRender) {
                thesePaths = renderGeometry(geom, proj, canvas, feature, translation, alpha, drawGeoImages, thisStyle, supportsCollisionTest);
                // Only the level-0 pass keeps its paths, so sub-style and global-style passes
                // never create labels. A null result, for example from an image outside its level
                // of detail, adds nothing.
                if (null != thesePaths && styleLevel == 0) {
                    alongPaths.addAll(thesePaths);
                }
            }

            // Text features are drawn straight away rather than deferred, and only when their
            // geometry is a LinearRing; the text is laid out inside the ring's bounding box.
            if (feature instanceof TextFeature) {
                final String text = ((TextFeature) feature).getText();
                if (null != text) {
                    if (feature.getBufferedGeometry().getGeometry() instanceof LinearRing) {
                        // The bounds are fetched again here, possibly from the cache, to get the
                        // ring's envelope in viewport coordinates.
                        final Envelope env = getFeatureBounds(proj, feature, false, false).getEnvelope();

                        double minX;
                        double minY;
                        double maxX;
                        double maxY;

                        // Both envelope corners are projected to pixels. The projected corners may
                        // come out swapped because the pixel Y axis can run opposite to the map's
                        // Y axis.
                        if (null != proj) {
                            final net.dorroria.ccps.obj.panel.map.geometry.Point pt1 = new net.dorroria.ccps.obj.panel.map.geometry.Point(env.getSrs(),
                                    env.getMinX(), env.getMinY());
                            final net.dorroria.ccps.obj.panel.map.geometry.Point pt2 = new net.dorroria.ccps.obj.panel.map.geometry.Point(env.getSrs(),
                                    env.getMaxX(), env.getMaxY());
                            final Point topLeft = proj.toPixels(pt1);
                            final Point bottomRight = proj.toPixels(pt2);

                            // Order the corners whichever way the Y axis runs
                            minX = Math.min(topLeft.getX(), bottomRight.getX());
                            minY = Math.min(topLeft.getY(), bottomRight.getY());
                            maxX = Math.max(topLeft.getX(), bottomRight.getX());
                            maxY = Math.max(topLeft.getY(), bottomRight.getY());
                        } else {
                            // Without a viewport, the envelope coordinates are used directly as
                            // pixel coordinates.
                            minX = env.getMinX();
                            minY = env.getMinY();
                            maxX = env.getMaxX();
                            maxY = env.getMaxY();
                        }

                        final RectF bounds = GraphicsFactory.createRectF(minX, minY, maxX, maxY);
                        // The style's stroke weight, when present, becomes the text paint's stroke
                        // width on top of the text settings from getTextPaint.
                        Paint paint = getTextPaint(thisStyle, alpha, false, feature);
                        if (thisStyle.getStrokeWeight() != null) {
                            paint.setStrokeWidth(thisStyle.getStrokeWeight().floatValue());
                        }

                        // The canvas places the text inside the pixel box using the style's
                        // horizontal and vertical alignment.
                        canvas.drawText(text, bounds, thisStyle.getHAlign(), thisStyle.getVAlign(), paint);
                    }
                }
            }

            // Deferred labels and points are created only on the level-0 pass, so each feature
            // produces them once however many sub-styles it draws.
            if (styleLevel == 0) {
                if (feature instanceof GeoPackageFeature) {
                    // Only GeoPackage features whose own style has a label expression get labels;
                    // the expression is evaluated against the feature's attributes.
                    if (null != feature.getStyle().getLabelExpression()) {
                        deferredLabels = new ArrayList<>();
                        List<? extends DeferredFeature> newLabels;
                        // One batch of labels is made for each rendered path, so a multi-geometry
                        // can get labels along each of its parts.
                        for (Path along : alongPaths) {
                            newLabels = createDeferredLabels(proj, canvas, alpha, (GeoPackageFeature) feature, feature.getStyle(), along);
                            if (newLabels != null) {
                                ((ArrayList<DeferredFeature>) deferredLabels).addAll(newLabels);
                            }
                        }
                    }
                }
                // Deferral applies only when the feature's style opts in to collision detection
                // and the geometry is a single Point; renderGeometry uses the same test to skip
                // drawing such points directly.
                final boolean supportsCollisionTestForStyleThisLevel = feature.getStyle() != null && feature.getStyle().supportsCollisionDetection
                        && feature.getBufferedGeometry() != null && feature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point;
                // Both the caller's flag and the style's flag must be set; otherwise the point was
                // already drawn by renderGeometry.
                if (supportsCollisionTest && supportsCollisionTestForStyleThisLevel) {
                    deferredPoints = new ArrayList<>();
                    List<? extends DeferredFeature> newPoints;
                    for (Path along : alongPaths) {
                        // The deferred point is built from the whole feature and not from the
                        // path, and the call runs once for each entry in alongPaths.
                        newPoints = createDeferredPoints(proj, alpha, feature, feature.getStyle());
                        if (newPoints != null) {
                            ((ArrayList<DeferredFeature>) deferredPoints).addAll(newPoints);
                        }
                    }
                }
            }
        }

        // The response carries whatever lists were built; the caller passes them on to
        // renderDeferredLabels and renderDeferredPoints.
        return new DeferredFeatureResponse(deferredLabels, deferredPoints);
    }

    /**
     * Builds at most one SimpleDeferredPoint for the feature and overwrites pixelPoints with the
     * feature's projection. It returns null when the style image is outside its level of detail or
     * its bitmap is not loaded yet; the load callback then redraws the map.
     */
    private List<? extends DeferredFeature> createDeferredPoints(final MapViewport proj, final int alpha, final Feature feature, final Style style) {
        final Geometry geom = feature.getBufferedGeometry().getGeometry();
        // A ring or polygon shell gets one extra slot for the closing pixel that projectPath
        // appends; a numHoles of -1 means no hole arrays are allocated.
        int numPoints = 0;
        int numHoles = -1;
        if (geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
            numPoints = 1;
        } else if (geom instanceof LinearRing) {
            numPoints = ((LinearRing) geom).getPoints().size() + 1; // Connect the last
        } else if (geom instanceof LineString) {
            numPoints = ((LineString) geom).getPoints().size();
        } else if (geom instanceof Polygon) {
            numPoints = ((Polygon) geom).getShell().getPoints().size() + 1; // Connect the last
            numHoles = ((Polygon) geom).getHoles().size();
        }

        pixelPoints = new FeatureRenderer.ProjectedGeometry(numPoints, numHoles);

        // The projected count can be lower than the array size, because projectPath drops
        // consecutive points that land on the same pixel.
        pixelPoints.figurePointsLength = projectGeometry(proj, geom, pixelPoints.figurePoints);
        Rect destRect = null;
        // The pixel bounding box is built only for more than one pixel. It starts inverted, at max
        // and min integers, so the first point sets every side. Example: (5,8) then (2,10) gives
        // left 2, top 8, right 5, bottom 10.
        if (pixelPoints.figurePointsLength > 1) {
            destRect = GraphicsFactory.createRect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            for (int i = 0; i < pixelPoints.figurePointsLength; ++i) {
                final Point pixPoint = pixelPoints.figurePoints[i];
                int left = destRect.left();
                int right = destRect.right();
                int top = destRect.top();
                int bottom = destRect.bottom();
                if (pixPoint.getX() < left) {
                    left = pixPoint.getX();
                }
                if (pixPoint.getX() > right) {
                    right = pixPoint.getX();
                }
                if (pixPoint.getY() < top) {
                    top = pixPoint.getY();
                }
                if (pixPoint.getY() > bottom) {
                    bottom = pixPoint.getY();
                }
                destRect.set(left, top, right, bottom);
            }
        }

        Image curImage = style.getImage();
        Bitmap cachedBitmap;

        List<? extends DeferredFeature> deferredPoints = null;

        // With an image the point is deferred as a bitmap; otherwise it is deferred with a stroke
        // paint from the style.
        if (curImage != null) {
            Integer pixels = null;
            if (destRect != null) {
                // Stores the width squared, so the square root below gives the width back: a
                // 40-pixel-wide box gives 1600 and then 40, which is compared with the image's
                // level-of-detail limits. A single point leaves pixels null and skips both checks.
                pixels = destRect.width() * destRect.width();
            }
            if (pixels != null) {
                // Returns null, meaning no deferred point, when the box width is below the image's
                // minimum or above its maximum level-of-detail pixels.
                if (curImage.getMinLodPixels() != null) {
                    // Below the image's minimum level of detail
                    if ((int) Math.sqrt(pixels) < curImage.getMinLodPixels()) {
                        return null;
                    }
                }
                if (curImage.getMaxLodPixels() != null) {
                    // Above the image's maximum level of detail
                    if ((int) Math.sqrt(pixels) > curImage.getMaxLodPixels()) {
                        return null;
                    }
                }
            }

            // The options ask for a cached bitmap at the requested pixel size, with no automatic
            // dip conversion or scaling except the style's image scale.
            final Image.BitmapRetrievalOptions opts = new Image.BitmapRetrievalOptions();
            opts.useCache = true;
            opts.pixels = pixels;
            opts.alwaysConvertDipsToPixels = false;
            opts.autoScale = false;
            opts.scaleFactor = style.getImageScale();
            // May return null while the image is still loading. The callback then posts a map
            // invalidation to the UI thread so the next redraw finds the bitmap.
            cachedBitmap = style.getImage().getBitmap(new Image.BitmapCallback() {
                public final void bitmapRetrieved(final Bitmap bitmap) {
                    ThreadDispatcher.runOnUiThread(new Runnable() {
                        public final void run() {
                            if (null != bitmap && null != MapPanel.getDisplayedMapPanel() && null != MapPanel.getDisplayedMapPanel().getCurrentMapView()) {
                                MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                            }
                        }
                    });
                }
            }, opts);

            if (cachedBitmap != null) {
                // The hotspot defaults to the bitmap centre when the image gives no explicit
                // hotspot.
                final Point hotspot = getHotSpot(curImage, cachedBitmap);

                // The image scale is applied only to explicit hotspot coordinates. Example:
                // hotspot x 10 with scale 1.5 becomes 15, while a default centre hotspot is left
                // unscaled.
                if (null != style.getImageScale()) {
                    if (null != curImage.getHotSpotX()) {
                        hotspot.setX((int) (hotspot.getX() * style.getImageScale()));
                    }
                    if (null != curImage.getHotSpotY()) {
                        hotspot.setY((int) (hotspot.getY() * style.getImageScale()));
                    }
                }

                Paint paint = GraphicsFactory.createPaint();
                if (null != style.getImageOpacity()) {
                    // Combines the base alpha with the image opacity. Example: alpha 255 and
                    // opacity 0.4 give 1.0 × 0.4 × 255 = 102.
                    paint.setAlpha((int) ((alpha * 1.0 / 255.0) * style.getImageOpacity() * 255.0));
                } else {
                    paint.setAlpha(alpha);
                }
                paint.setFilterBitmap(true);
                // The first projected pixel is the anchor; for a Point geometry it is the only
                // one.
                final Point anchorPoint = pixelPoints.figurePoints[0];
                // The random UUID serves as the final tiebreaker when renderDeferredPoints sorts
                // points of equal priority.
                final SimpleDeferredPoint deferredPoint = new SimpleDeferredPoint(UUID.randomUUID().toString(), style, cachedBitmap, feature,
                        paint, anchorPoint, hotspot);
                deferredPoints = Arrays.asList(deferredPoint);
            }
        } else {
            // Without an image, the deferred point keeps only the stroke paint from
            // setPaintValues, and the anchor is passed in the hotspot position too.
            final Point anchorPoint = pixelPoints.figurePoints[0];
            Paint stroke = GraphicsFactory.createPaint();
            Paint fill = GraphicsFactory.createPaint();
            setPaintValues(stroke, fill, style, alpha);
            final SimpleDeferredPoint deferredPoint = new SimpleDeferredPoint(UUID.randomUUID().toString(), style,
                    null, feature, stroke, anchorPoint, anchorPoint);
            deferredPoints = Arrays.asList(deferredPoint);
        }

        return deferredPoints;
    }

    /**
     * Creates the deferred labels of a feature from its style's label expression.
     *
     * @param proj                   The current map projection
     * @param canvas                 The canvas to render onto
     * @param alpha                  The base opacity to render at.
     * @param feature                The feature object we are rendering
     * @param thisStyle              The style holding the label expression and text settings
     * @param alongPath              The rendered path to place line labels along
     */
    private static List<? extends DeferredFeature> createDeferredLabels(final MapViewport proj, final Canvas canvas, final int alpha, final GeoPackageFeature feature, final Style thisStyle,
                                                                       final Path alongPath) {
        final List<DeferredFeature> deferredLabels;
        // The label text comes from the style's label expression; a null or empty result makes the
        // method return null, so the feature gets no labels.
        final String text = evaluateExpression(thisStyle.getLabelExpression(), feature, thisStyle);

        if (null != text && !text.isEmpty()) {
            // Only a placement of exactly "line" places the text along the path; any other value,
            // including null, anchors the text at a point.
            boolean linePlacement = "line".equals(thisStyle.getTextPlacement());
            final Paint paint = getTextPaint(thisStyle, alpha, linePlacement, feature);
            final float textWidth = canvas.measureText(text, paint);
            final int roundedTextWidth = Math.round(textWidth);
            // The wrap width is in dips and is converted to pixels; a missing or zero wrap width
            // falls back to the measured text width.
            int width = GraphicsFactory.convertDipsToPixels(thisStyle.getWrapWidth() != null && thisStyle.getWrapWidth().doubleValue() != 0.0 ? Math.round((float) thisStyle.getWrapWidth().doubleValue()) : roundedTextWidth);
            // Caps the width at the text's own width. Example: text 120 pixels wide with a
            // 200-pixel wrap width uses 120, so the wrapper keeps it on one line.
            if (width > roundedTextWidth) { // No need for wrapping
                width = roundedTextWidth;
            }
            // The offsets default to 0 and apply only to point placement below; line placement
            // ignores them.
            final int dx = (thisStyle.getDeltaX() == null) ? 0 : thisStyle.getDeltaX();
            final int dy = (thisStyle.getDeltaY() == null) ? 0 : thisStyle.getDeltaY();

            if (linePlacement) {
                // Null when the style has no halo colour; otherwise a round-capped stroke paint
                // drawn behind line labels.
                final Paint backgroundPaint = getTextBackgroundPaint(thisStyle, feature);
                float spacing;
                // Spacing is the path distance between labels, 400 pixels by default; the first
                // label starts half a spacing from the path's start.
                if (thisStyle.getTextSpacing() == null) {
                    spacing = 400f; // Default spacing
                } else {
                    spacing = (float) thisStyle.getTextSpacing().doubleValue();
                }
                final float totalPathLength = alongPath.getLength();
                float currentPos = spacing / 2f;
                // Capacity hint: a 1000-pixel path with 100-pixel text and 400 spacing reserves
                // round(1000 / 500) = 2 slots.
                deferredLabels = new ArrayList<>(Math.round(totalPathLength / (textWidth + spacing)));
                // Places a label only if it fits with half a spacing left after it. Example:
                // length 1000, text 100, spacing 400: labels at 200–300 (500 ≤ 1000) and 700–800
                // (1000 ≤ 1000), then 1200 stops the loop.
                while (currentPos + textWidth + (spacing / 2f) <= totalPathLength) {
                    final float textEnd = currentPos + textWidth;
                    final float[] startPoint = new float[2];
                    final float[] oneThirdPoint = new float[2];
                    final float[] twoThirdsPoint = new float[2];
                    final float[] endPoint = new float[2];
                    alongPath.getPos(currentPos, startPoint);
                    // Samples the path at the start, the thirds and the end of the text span to
                    // measure how much the direction turns under the label.
                    alongPath.getPos(currentPos + (textEnd - currentPos) / 3f, oneThirdPoint);
                    alongPath.getPos(currentPos + 2f * (textEnd - currentPos) / 3f, twoThirdsPoint);
                    final double firstAngle = Math.atan2(oneThirdPoint[1] - startPoint[1], oneThirdPoint[0] - startPoint[0]);
                    final double secondAngle = Math.atan2(twoThirdsPoint[1] - oneThirdPoint[1], twoThirdsPoint[0] - oneThirdPoint[0]);
                    // A turn of more than 15 degrees between successive thirds marks the stretch
                    // as wiggly; the last third is measured only if the first two pass.
                    boolean wiggly = Math.abs(secondAngle - firstAngle) > WIGGLY_THRESHOLD;
                    if (!wiggly) {
                        alongPath.getPos(textEnd, endPoint);
                        final double lastAngle = Math.atan2(endPoint[1] - twoThirdsPoint[1], endPoint[0] - twoThirdsPoint[0]);
                        wiggly = Math.abs(lastAngle - secondAngle) > WIGGLY_THRESHOLD;
                    }
                    // On a wiggly stretch, the position moves by one spacing only, not by text
                    // width plus spacing, so the next attempt is closer than a normal label gap.
                    if (wiggly) {
                        currentPos += spacing;
                        continue;
                    }
                    final Path labelPath = GraphicsFactory.createPath();
                    // Copies the text span of the path into labelPath; if getSegment returns false
                    // no label is added, but the position still moves on.
                    if (alongPath.getSegment(currentPos, currentPos + textWidth, labelPath)) {
                        deferredLabels.add(new PathDeferredLabel(labelPath, paint, backgroundPaint, text));
                    }
                    currentPos += textWidth + spacing;
                }
            } else {
                net.dorroria.ccps.obj.panel.map.geometry.Point pt;
                // A LineString label anchors at its first vertex; any other geometry uses the
                // centroid of the buffered geometry.
                if (feature.getGeometry() instanceof LineString) {
                    final LineString lineString = (LineString) feature.getGeometry();
                    pt = lineString.getPoints().iterator().next();
                } else {
                    Geometry geometry = null;
                    if (feature.getBufferedGeometry() != null) {
                        geometry = feature.getBufferedGeometry().getGeometry();
                    }
                    if (geometry != null) {
                        pt = geometry.getCentroid();
                    } else {
                        pt = null;
                    }
                }

                double minX;
                double minY;
                // With a viewport, the anchor is projected to pixels; without one, its coordinates
                // are used as pixels directly.
                if (null != proj) {
                    final Point pixel = proj.toPixels(pt);
                    minX = pixel.getX();
                    minY = pixel.getY();
                } else {
                    minX = pt.getX();
                    minY = pt.getY();
                }

                float xTranslate = (float) minX + dx;
                float yTranslate = (float) minY + dy;
                // TextWrapper breaks the text to fit within width; its maxWidth is the widest
                // resulting line, which drives the alignment below.
                TextWrapper wrapper = new TextWrapper(text, paint, canvas, width);
                String wrappedText = wrapper.toString();

                int wrappedWidth = Math.round(wrapper.maxWidth);
                // Horizontal alignment moves the start left from the anchor. Example: a
                // 90-pixel-wide block with CENTER shifts by 90 / 2 = 45 (integer division); RIGHT
                // shifts by 90.
                if (thisStyle.getHAlign() == Paint.Align.CENTER) {
                    xTranslate -= wrappedWidth / 2;
                } else if (thisStyle.getHAlign() == Paint.Align.RIGHT) {
                    xTranslate -= wrappedWidth;
                }

                // Vertical alignment uses the canvas's height of the wrapped block: CENTER moves
                // up by half of it and BOTTOM by all of it.
                if (thisStyle.getVAlign() == Paint.Align.CENTER) {
                    yTranslate -= (float) (canvas.getTextHeight(wrappedText, wrappedWidth, paint) / 2);
                } else if (thisStyle.getVAlign() == Paint.Align.BOTTOM) {
                    yTranslate -= (float) (canvas.getTextHeight(wrappedText, wrappedWidth, paint));
                }

                // The width passed on is the wrapped width plus six times the halo radius, or plus
                // 6 without one. Example: halo radius 2 and width 90 give 102.
                deferredLabels = Arrays.asList(new SimpleDeferredLabel(wrappedText, paint,
                        (null != thisStyle.getHaloRadius() ? thisStyle.getHaloRadius().intValue() * 6 : 6) + wrappedWidth,
                        thisStyle.getHAlign(),
                        xTranslate,
                        yTranslate));
            }
        } else {
            deferredLabels = null;
        }
        return deferredLabels;
    }

    /**
     * Sorts the given list in place, so it must be non-null and modifiable. Labels are then drawn
     * greedily: each one is skipped if it overlaps a label already drawn, so larger text wins a
     * contested spot.
     */
    public final void renderDeferredLabels(final Canvas canvas,
                                           final List<? extends DeferredFeature> deferredLabels) {
        if (!deferredLabels.isEmpty()) {
            // Orders by text size, largest first; a label with no paint counts as size 0 and sorts
            // last.
            Collections.sort(deferredLabels, new Comparator() {
                @Override
                public final int compare(final Object o1, final Object o2) {
                    final DeferredFeature lp1 = (DeferredFeature) o1;
                    final DeferredFeature lp2 = (DeferredFeature) o2;

                    final Paint p1 = lp1.getPaint();
                    final float f1 = p1 == null ? 0.0f : p1.getTextSize();
                    final Paint p2 = lp2.getPaint();
                    final float f2 = p2 == null ? 0.0f : p2.getTextSize();

                    // Render larger fonts first
                    return (int) Math.signum(f2 - f1);
                }
            });
            // Only the bounds of labels actually drawn are kept for the overlap tests; null
            // entries are skipped.
            final List<RectF> previouslyDrawn = new ArrayList<RectF>(Math.max(deferredLabels.size() / 2, 2));
            for (final DeferredFeature deferredLabel : deferredLabels) {
                if (null != deferredLabel && !deferredLabel.intersectsAnyOf(previouslyDrawn, canvas)) {
                    deferredLabel.render(canvas);
                    previouslyDrawn.add(deferredLabel.getBoundingRect());
                }
            }
        }
    }

    /**
     * Sorts the list in place by priority, then draws each point. At larger scales it skips points
     * that overlap ones already drawn; at small scales it draws every point without testing.
     */
    public final void renderDeferredPoints(final MapViewport proj, final Canvas canvas,
                                           final List<? extends DeferredFeature> deferredPoints) {
        if (!deferredPoints.isEmpty()) {
            Collections.sort(deferredPoints, new Comparator() {
                @Override
                public final int compare(final Object o1, final Object o2) {
                    final DeferredFeature lp1 = (DeferredFeature) o1;
                    final DeferredFeature lp2 = (DeferredFeature) o2;

                    int result;
                    // Points with no priority sort after all points that have one.
                    if (lp1.getPriority() == null) {
                        if (lp2.getPriority() != null) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    } else {
                        if (lp2.getPriority() == null) {
                            result = -1;
                        } else {
                            // Ascending priority, so lower values are drawn first and claim their
                            // space before higher values are tested against them.
                            result = lp1.getPriority().compareTo(lp2.getPriority()); // Higher numerical priority is rendered last
                        }
                    }

                    // Equal priorities fall back to comparing ids, which gives a consistent order
                    // within one sort.
                    if (result == 0) {
                        result = lp1.getId().compareTo(lp2.getId());
                    }
                    return result;
                }
            });
        }

        final List<RectF> previouslyDrawn = new ArrayList<>(Math.max(deferredPoints.size() / 2, 2));
        for (final DeferredFeature deferredPoint : deferredPoints) {
            if (null != deferredPoint) {
                // The preferred scales are fetched for every point and must have at least one
                // entry; the first entry is the reference scale.
                final double[] scales = proj.getPreferredMapScales();
                final double minScale = scales[0];
                // Example: with a first preferred scale of 1000, any scale below 2000 draws every
                // point and records no bounds, so no overlap test happens.
                if (proj.getScale() < minScale * 2) { // No collision detection below twice the smallest preferred scale
                    deferredPoint.render(canvas);
                } else {
                    // Above the threshold, a point is drawn only if its bounds miss every point
                    // drawn before it; only drawn points are recorded.
                    if (!deferredPoint.intersectsAnyOf(previouslyDrawn, canvas)) {
                        deferredPoint.render(canvas);
                        previouslyDrawn.add(deferredPoint.getBoundingRect());
                    }
                }
            }
        }
    }

    /**
     * Builds label text from an expression with a small state machine: [name] inserts an
     * attribute, quoted text is copied, and fn( … ) applies lower or upper. Example: upper([name])
     * "x" with name "Oslo" and no text transform gives "OSLOx"; spaces outside quotes are dropped.
     */
    public static String evaluateExpression(String expr, GeoPackageFeature feature, Style thisStyle) {
        StringBuilder out = new StringBuilder();
        StringBuilder item = new StringBuilder();
        // The style's text transform acts as the outer function; it applies wherever no inner
        // function is open.
        String outerFunction = thisStyle.getTextTransform();
        String innerFunction = null;
        ParsingState state = ParsingState.PLAIN;
        char closingQuote = 0;
        // Only text in quotes and attribute values reach the output; other characters in PLAIN
        // state only change the state.
        for (char c : expr.toCharArray()) {
            switch (state) {
                case PLAIN:
                    if (c == '[') {
                        state = ParsingState.IN_ATTRIB;
                        item.setLength(0);
                    } else if (c == '"' || c == '\'') {
                        closingQuote = c;
                        state = ParsingState.IN_QUOTES;
                        item.setLength(0);
                    } else if (c == ')') {
                        innerFunction = null;
                    } else if (Character.isLetter(c)) {
                        state = ParsingState.IN_FUNCTION;
                        item.setLength(0);
                        item.append(c);
                    }
                    break;
                case IN_FUNCTION:
                    if (c == '(') {
                        innerFunction = item.toString();
                        item.setLength(0);
                        state = ParsingState.PLAIN;
                    } else {
                        item.append(c);
                    }
                    break;
                case IN_ATTRIB:
                    if (c == ']') {
                        // An attribute that getData returns null for adds nothing to the output.
                        String value = feature.getData(item.toString());
                        if (value != null) {
                            String function = innerFunction;
                            if (innerFunction == null) {
                                function = outerFunction;
                            }

                            // Case changes use the default locale; any other function name leaves
                            // the value unchanged.
                            if ("lower".equals(function)) {
                                value = value.toLowerCase(Locale.getDefault());
                            } else if ("upper".equals(function)) {
                                value = value.toUpperCase(Locale.getDefault());
                            }
                            out.append(value);
                        }
                        state = ParsingState.PLAIN;
                    } else {
                        item.append(c);
                    }
                    break;
                case IN_QUOTES:
                    // Quoted text is added only when the matching quote closes it; text in a quote
                    // or attribute left open at the end is not added.
                    if (c == closingQuote) {
                        out.append(item.toString());
                        state = ParsingState.PLAIN;
                    } else {
                        // Each quoted character is transformed as it is collected, using the inner
                        // function if one is open and otherwise the outer one.
                        String function = innerFunction;
                        if (innerFunction == null) {
                            function = outerFunction;
                        }

                        if ("lower".equals(function)) {
                            c = Character.toLowerCase(c);
                        } else if ("upper".equals(function)) {
                            c = Character.toUpperCase(c);
                        }
                        item.append(c);
                    }
                    break;
            }
        }
        // An empty expression, or one with only function names and spaces, gives an empty string.
        return out.toString();
    }

    /**
     * States of evaluateExpression: outside any token, inside [attribute], inside a quoted
     * literal, and reading a function name.
     */
    private enum ParsingState {PLAIN, IN_ATTRIB, IN_QUOTES, IN_FUNCTION}

    /**
     * If the geometry is a collection, render children with cumulative style information
     *
     * @param geom                   The geometry to render
     * @param proj                   The current map projection
     * @param canvas                 The canvas to render onto
     * @param feature                The feature object we are rendering
     * @param translation            The canvas translation point
     * @param alpha                  The base opacity to render at. For example, child geometries are drawn at the same alpha as
     *                               top-level ones.
     * @param drawGeoImages          Whether to render <code>GeoImage</code>
     * @param curStyle               The style to render at this level
     * @param supportsCollisionTest  Whether point features are left to be drawn as deferred points
     * @return The rendered paths, or null if the style's image is outside its level of detail
     */
    private List<Path> renderGeometry(Geometry geom, MapViewport proj, Canvas canvas, Feature feature, Point translation, int alpha, boolean drawGeoImages, Style curStyle, boolean supportsCollisionTest) {
        List<Path> paths;
        // A multi-geometry renders each child with the same style and alpha and concatenates their
        // paths; a child returning null contributes nothing.
        if (geom instanceof MultiGeometry) {
            paths = new ArrayList<>(((MultiGeometry) geom).getGeometries().size());
            List<Path> thesePaths;
            for (final Geometry _geom : ((MultiGeometry) geom).getGeometries()) {
                thesePaths = renderGeometry(_geom, proj, canvas, feature, translation, alpha, drawGeoImages, curStyle, supportsCollisionTest);
                if (null != thesePaths) {
                    paths.addAll(thesePaths);
                }
            }
            return paths;
        } else {
            // Sizes the projection as createDeferredPoints does. Only rings and polygons are
            // filled; a LineString or Point never gets a fill.
            int numPoints = 0;
            int numHoles = -1;
            boolean shouldFill = false;
            if (geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                numPoints = 1;
            } else if (geom instanceof LinearRing) {
                numPoints = ((LinearRing) geom).getPoints().size() + 1; // Connect the last
                shouldFill = true;
            } else if (geom instanceof LineString) {
                numPoints = ((LineString) geom).getPoints().size();
            } else if (geom instanceof Polygon) {
                numPoints = ((Polygon) geom).getShell().getPoints().size() + 1; // Connect the last
                numHoles = ((Polygon) geom).getHoles().size();
                shouldFill = true;
            }

            // Must be replaced before projectGeometry runs, because polygon holes are written into
            // this object.
            pixelPoints = new FeatureRenderer.ProjectedGeometry(numPoints, numHoles);

            pixelPoints.figurePointsLength = projectGeometry(proj, geom, pixelPoints.figurePoints);
            boolean drawFeature = true;
            // A single projected pixel is treated as a point; if its buffered geometry has a
            // positive buffer, a circle of that radius is drawn.
            if (pixelPoints.figurePointsLength == 1) {
                final Point anchorPoint = pixelPoints.figurePoints[0];
                BufferedGeometry bufferedGeometry = feature.getBufferedGeometry();
                float radius = 0;
                // For screen or image pixel SRSs the buffer is already in pixels; otherwise it is
                // map distance divided by the density-adjusted scale, for example 100 / 10 = 10
                // pixels.
                if (null != bufferedGeometry.getGeometry().getSrs() && (bufferedGeometry.getGeometry().getSrs().equals(SRS.SCREEN_PIXELS) || bufferedGeometry.getGeometry().getSrs().equals(SRS.IMAGE_PIXELS))) {
                    radius = (float) bufferedGeometry.buffer;
                } else {
                    double buffer = bufferedGeometry.buffer;
                    if (buffer > 0) {
                        radius = (float) (buffer / proj.getDensityAdjustedScale());
                    }
                }

                if (radius > 0.0f) {
                    // The circle's fill is drawn only if the style gives a visible fill alpha, and
                    // its outline only for a positive stroke width.
                    setPaintValues(strokePaint, fillPaint, curStyle, alpha);
                    if (null != fillPaint && fillPaint.getAlpha() > 0) {
                        canvas.drawCircle(anchorPoint.getX(), anchorPoint.getY(), radius, fillPaint);
                    }
                    if (null != strokePaint && strokePaint.getStrokeWidth() > 0.0f) {
                        canvas.drawCircle(anchorPoint.getX(), anchorPoint.getY(), radius, strokePaint);
                    }
                }
            }

            Rect destRect = null;
            Bitmap cachedBitmap = null;
            Point[] figurePoints = pixelPoints.figurePoints;
            boolean imageStylesApplied = false;
            // Runs once unless the image is not loaded and the feature has a different fallback
            // style; then it repeats with that style.
            while (!imageStylesApplied) {
                // The image branch applies when the style has an image, unless this is a
                // collision-tested point, which is left for createDeferredPoints.
                if (curStyle != null && curStyle.getImage() != null && !(curStyle.supportsCollisionDetection && supportsCollisionTest && geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point)) {
                    destRect = null;
                    // The pixel box of the geometry sets both the level-of-detail test and the
                    // rectangle the image is stretched into.
                    if (pixelPoints.figurePointsLength > 1) {
                        destRect = GraphicsFactory.createRect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        for (int i = 0; i < pixelPoints.figurePointsLength; ++i) {
                            final Point pixPoint = figurePoints[i];
                            int left = destRect.left();
                            int right = destRect.right();
                            int top = destRect.top();
                            int bottom = destRect.bottom();
                            if (pixPoint.getX() < left) {
                                left = pixPoint.getX();
                            }
                            if (pixPoint.getX() > right) {
                                right = pixPoint.getX();
                            }
                            if (pixPoint.getY() < top) {
                                top = pixPoint.getY();
                            }
                            if (pixPoint.getY() > bottom) {
                                bottom = pixPoint.getY();
                            }
                            destRect.set(left, top, right, bottom);
                        }
                    }

                    Image curImage = curStyle.getImage();
                    Integer pixels = null;
                    if (destRect != null) {
                        // The width squared is stored, so the square roots below compare the box
                        // width with the image's limits.
                        pixels = destRect.width() * destRect.width();
                    }
                    // Outside the image's level of detail, the whole geometry is skipped: null is
                    // returned and no stroke or fill is drawn.
                    if (pixels != null) {
                        if (curImage.getMinLodPixels() != null) {
                            // Below the image's minimum level of detail
                            if ((int) Math.sqrt(pixels) < curImage.getMinLodPixels()) {
                                return null;
                            }
                        }
                        if (curImage.getMaxLodPixels() != null) {
                            // Above the image's maximum level of detail
                            if ((int) Math.sqrt(pixels) > curImage.getMaxLodPixels()) {
                                return null;
                            }
                        }
                    }

                    // Same retrieval options as in createDeferredPoints; a null bitmap means it is
                    // still loading and the callback redraws the map later.
                    final Image.BitmapRetrievalOptions opts = new Image.BitmapRetrievalOptions();
                    opts.useCache = true;
                    opts.pixels = pixels;
                    opts.alwaysConvertDipsToPixels = false;
                    opts.autoScale = false;
                    opts.scaleFactor = curStyle.getImageScale();
                    cachedBitmap = curImage.getBitmap(new Image.BitmapCallback() {
                        public final void bitmapRetrieved(final Bitmap bitmap) {
                            ThreadDispatcher.runOnUiThread(new Runnable() {
                                public final void run() {
                                    if (null != bitmap && null != MapPanel.getDisplayedMapPanel() && null != MapPanel.getDisplayedMapPanel().getCurrentMapView()) {
                                        MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                                    }
                                }
                            });
                        }
                    }, opts);

                    if (cachedBitmap != null) {
                        // A single pixel gets the image instead of the cross and returns at once,
                        // so no stroke, fill or line pattern is drawn for it.
                        if (pixelPoints.figurePointsLength == 1) {
                            final Point anchorPoint = figurePoints[0];
                            final Path path = renderFeatureImage(curStyle, curImage, cachedBitmap, feature, canvas, alpha, anchorPoint, translation);
                            return Arrays.asList(path);
                        }

                        // Draw the image clipped to the geometry's path
                        if (drawGeoImages) {
                            // A GeoImageFeature can decline being drawn as a stretched image even
                            // when the caller asked for GeoImages.
                            if (feature instanceof GeoImageFeature) {
                                drawGeoImages = ((GeoImageFeature) feature).shouldDrawGeoImage();
                            }
                        }
                        // Clips to the geometry's path, stretches the bitmap over the pixel box,
                        // and then turns off the fill so it does not cover the image.
                        if (drawGeoImages) {
                            canvas.save();
                            canvas.clipPath(getPath(translation));
                            bitmapPaint.setAlpha(alpha);
                            canvas.drawBitmap(cachedBitmap, null, destRect, bitmapPaint);
                            canvas.restore();
                            shouldFill = false;
                        }
                    } else {
                        // With no bitmap yet, a different fallback style is tried; if none exists,
                        // drawing goes on with the current style and no image.
                        Style fallbackStyle = feature.getFallbackStyle();
                        if (null != fallbackStyle && fallbackStyle != curStyle) {
                            curStyle = fallbackStyle;
                            continue; // Retry with the fallback style
                        }
                    }
                    // Without a bitmap, drawing falls through to the ordinary path with the
                    // current style.
                    imageStylesApplied = true;
                    // Fall through to path drawing, also when there is no bitmap yet
                } else { // Regular geometry style rendering
                    imageStylesApplied = true;
                    // A collision-tested point is not drawn here; createDeferredPoints renders it
                    // later as a deferred point.
                    if (curStyle != null && curStyle.supportsCollisionDetection && supportsCollisionTest && geom instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                        drawFeature = false; // Drawn later as a deferred point
                    }
                }
            }

            // Render ordinary path
            final Path figurePath = getPath(translation);
            // The path is built even when drawing is skipped, so the deferred point case still
            // returns its path.
            if (drawFeature) {
                setPaintValues(strokePaint, fillPaint, curStyle, alpha);
                // setPaintValues leaves the fill alpha at 0 when the style has no fill colour or
                // pattern, so the fill draw is skipped then.
                if (null != fillPaint && fillPaint.getAlpha() > 0 && shouldFill) {
                    this.drawGeometry(fillPaint, canvas, translation, figurePath);
                }
                // With no marker pattern, the line-pattern image is tiled along the path;
                // otherwise it is stamped as separate markers at the pattern's intervals.
                if (null != curStyle && null != curStyle.getLinePattern()) {
                    if (null == curStyle.markerPattern || curStyle.markerPattern.length == 0) {
                        geom.isCCW();
                        drawLinePattern(curStyle.getLinePattern(), canvas, alpha, curStyle.linePatternOffset);
                    } else {
                        geom.isCCW();
                        drawIntervalLinePattern(curStyle.getLinePattern(), canvas, alpha, curStyle.linePatternOffset, curStyle.markerPattern);
                    }
                }
                if (null != strokePaint && strokePaint.getStrokeWidth() > 0.0f) {
                    // For an inner stroke, the path clips the canvas and the width doubles.
                    // Example: weight 4 becomes 8, centred on the edge, leaving 4 pixels visible
                    // inside.
                    if (null != curStyle && curStyle.renderStrokeInside) {
                        canvas.save();
                        canvas.clipPath(getPath(translation));
                        strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 2.0f);
                    }
                    this.drawGeometry(strokePaint, canvas, translation, figurePath);
                    if (null != curStyle && curStyle.renderStrokeInside) {
                        canvas.restore();
                    }
                }
                // A polygon or LineString with a loaded image also gets the image at its centroid
                // or first vertex, drawn over the stroke.
                if (null != curStyle && curStyle.getImage() != null && (geom instanceof Polygon || geom instanceof LineString) && cachedBitmap != null) {
                    // pixelPoints is swapped for a one-point projection while the image is placed,
                    // then restored, because the image helper reads the field through getPath.
                    FeatureRenderer.ProjectedGeometry savedPixelPoints = pixelPoints;
                    pixelPoints = new FeatureRenderer.ProjectedGeometry(1, 0);
                    if (geom instanceof LineString) {
                        this.projectGeometry(proj, ((LineString) geom).getPoints().iterator().next(), pixelPoints.figurePoints);
                    } else {
                        this.projectGeometry(proj, geom.getCentroid(), pixelPoints.figurePoints);
                    }
                    final Point anchorPoint = pixelPoints.figurePoints[0];
                    this.renderFeatureImage(curStyle, curStyle.getImage(), cachedBitmap, feature, canvas, alpha, anchorPoint, translation);
                    pixelPoints = savedPixelPoints;
                }
            }

            // A non-multi geometry returns exactly one path, which drawFeature may use for label
            // placement.
            paths = Arrays.asList(figurePath);
        }

        return paths;
    }

    private Path renderFeatureImage(final Style curStyle, final Image curImage, final Bitmap cachedBitmap, final Feature feature, final Canvas canvas, final int alpha,
                                    final Point anchorPoint, final Point translation) {
        // Places the bitmap so that its density-scaled hotspot lands on the anchor plus
        // translation. The method returns the path of whatever pixelPoints holds now.
        final Point hotspot = getHotSpot(curImage, cachedBitmap);

        if (null != curStyle.getImageOpacity()) {
            bitmapPaint.setAlpha((int) ((alpha * 1.0 / 255.0) * curStyle.getImageOpacity() * 255.0));
        } else {
            bitmapPaint.setAlpha(alpha);
        }

        // Example: hotspot (16,32), density 2, anchor (100,200), no translation: top-left at (100
        // − 32, 200 − 64) = (68,136).
        final float density = GraphicsFactory.getDisplayMetrics().density;
        final float hotspotX = (hotspot.getX() * density);
        final float hotspotY = (hotspot.getY() * density);
        final float xTranslate = anchorPoint.getX() -
                hotspotX + translation.getX();
        final float yTranslate = anchorPoint.getY() -
                hotspotY + translation.getY();

        // Rotation applies only when the style's rotation string is non-empty; the per-feature
        // value comes from getRotation.
        if (null != curStyle && null != curStyle.rotation && !curStyle.rotation.equals("")) {
            String rotation = curStyle.getRotation(feature);
            float rotationDegrees = 0;
            try {
                // A value that fails to parse leaves the rotation at 0 degrees.
                rotationDegrees = Float.parseFloat(rotation);
            } catch (Throwable t) {
            }
            // The matrix scales by density, rotates about the scaled hotspot, then translates, so
            // the hotspot stays fixed on the anchor while rotating.
            final Matrix matrix = GraphicsFactory.createMatrix();
            matrix.postScale(density, density);
            matrix.postRotate(rotationDegrees, hotspotX, hotspotY);
            matrix.postTranslate(xTranslate, yTranslate);
            canvas.drawBitmap(cachedBitmap, matrix, bitmapPaint);
        } else {
            // Without rotation, the whole bitmap is stretched into a rectangle the size of the
            // bitmap times density, starting at the computed top-left.
            final Rect srcRect = GraphicsFactory.createRect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
            final int width = (int) (cachedBitmap.getWidth() * density);
            final int height = (int) (cachedBitmap.getHeight() * density);
            final RectF dstRect = GraphicsFactory.createRectF(xTranslate, yTranslate, width + xTranslate, height + yTranslate);
            canvas.drawBitmap(cachedBitmap, srcRect, dstRect, bitmapPaint);
        }
        return getPath(translation);
    }

    /**
     * Builds a fill paint for label text. Colour, opacity, size and font come from the style;
     * values that fail to parse are ignored, leaving the paint's own defaults.
     */
    private static Paint getTextPaint(final Style style, final int alpha, final boolean linePlacement, final Feature feature) {
        final Paint paint = GraphicsFactory.createPaint();
        paint.setStyle(Paint.Style.FILL);
        if (style.getTextColor() != null) {
            String textColor = style.getTextColor(feature);
            if (null != textColor) {
                try {
                    paint.setColor(Color.parseColor(textColor));
                } catch (Throwable t) { // Catch invalid colours
                }
            }
        }

        // Text opacity scales the base alpha directly. Example: alpha 255 and opacity 0.5 give
        // (int) 127.5 = 127.
        if (style.getTextOpacity() != null) {
            paint.setAlpha((int) (alpha * style.getTextOpacity()));
        }

        // Font sizes are clamped to 9–20. Example: "24" becomes 20 and "6" becomes 9; when the
        // style has no font size, 14 is used.
        if (style.getFontSize() != null){
            String fontSize = style.getFontSize(feature);
            if (null != fontSize) {
                try {
                    paint.setTextSize((float) Math.max(9, Math.min(20, Double.parseDouble(fontSize))));
                } catch (Throwable t) { // Catch invalid token
                }
            }
        } else {
            paint.setTextSize(14);
        }

        if (null != style.getFontFamily()) {
            paint.setFontFamily(style.getFontFamily());
        }

        // The halo is drawn as a shadow layer only for point labels; line labels use the separate
        // background paint.
        if (!linePlacement && null != style.getHaloColour() && null != style.getHaloRadius()) {
            paint.setShadowLayer((float) (double) style.getHaloRadius(), 0, 0, Color.parseColor(style.getHaloColour()));
        }

        return paint;
    }

    /**
     * Returns null when the style has no halo colour. Otherwise it returns a round-capped stroke
     * paint whose width follows the clamped font size, converted from dips.
     */
    private static Paint getTextBackgroundPaint(final Style style, final GeoPackageFeature feature) {
        final Paint paint;
        if (null == style.getHaloColour()) {
            paint = null;
        } else {
            paint = GraphicsFactory.createPaint();
            paint.setStyle(Paint.Style.STROKE);
            if (style.getFontSize() != null){
                String fontSize = style.getFontSize(feature);
                if (null != fontSize) {
                    try {
                        paint.setStrokeWidth((float) GraphicsFactory.convertDipsToPixels(Math.max(9.0, Math.min(20.0, Double.parseDouble(fontSize)))));
                    } catch (Throwable t) { // Catch invalid token
                    }
                }
            } else {
                // With no font size in the style, the halo stroke is 14 pixels, without the dip
                // conversion the style's size goes through.
                paint.setStrokeWidth(14);
            }
            paint.setStrokeCap(Paint.Cap.ROUND);
            try {
                paint.setColor(Color.parseColor(style.getHaloColour()));
            } catch (Throwable t) { // Catch invalid colours
            }
        }

        return paint;
    }

    /**
     * Fills points with pixel coordinates and returns how many it wrote. For polygons it also
     * fills pixelPoints' hole arrays, so pixelPoints must already be sized for this geometry.
     */
    private int projectGeometry(final MapViewport proj, final Geometry geomToProject, final Point[] points) {
        if (null != geomToProject) {
            if (geomToProject instanceof net.dorroria.ccps.obj.panel.map.geometry.Point) {
                final net.dorroria.ccps.obj.panel.map.geometry.Point point = (net.dorroria.ccps.obj.panel.map.geometry.Point) geomToProject;
                points[0] = projectPoint(proj, point);
                return 1;
            } else if (geomToProject instanceof LinearRing) {
                final LinearRing linearRing = (LinearRing) geomToProject;
                return projectPath(proj, linearRing.getPoints(), true, points);
            } else if (geomToProject instanceof LineString) {
                final LineString lineString = (LineString) geomToProject;
                return projectPath(proj, lineString.getPoints(), false, points);
            } else if (geomToProject instanceof Polygon) {
                final Polygon polygon = (Polygon) geomToProject;
                final int pathLength = projectPath(proj, polygon.getShell().getPoints(), true, points);
                int i = 0;
                for (final Geometry hole : polygon.getHoles()) {
                    // Each hole array gets one slot more than the hole's points, for the closing
                    // pixel projectPath adds.
                    pixelPoints.figureHoles[i] = new Point[((LinearRing) hole).getPoints().size() + 1]; // Room for the hole's points and the closing point
                    final int holePathLength = projectGeometry(proj, hole, pixelPoints.figureHoles[i]);
                    pixelPoints.figureHoleLengths[i] = holePathLength;
                    ++i;
                }
                return pathLength;
            } else {
                // Other geometry types are logged and project no points, so nothing is drawn for
                // them.
                LOG.warn(FeaturesOverlay.class, "No handler for geometry type " + geomToProject.getClass().getName() + ". Will not project.");
            }
        }
        return 0;
    }

    /**
     * Projects a point list into pixelPoints, dropping consecutive points on the same pixel.
     * Example: (1,1),(1,1),(2,3) stores 2 pixels, and a ring then appends the first for 3.
     */
    private static int projectPath(final MapViewport proj, final List<net.dorroria.ccps.obj.panel.map.geometry.Point> points, final boolean connectLastToFirst, final Point[] pixelPoints) {
        if (null != points) {
            int i = 0;
            Point firstPoint = null;
            for (final net.dorroria.ccps.obj.panel.map.geometry.Point point : points) {
                final Point pixel = projectPoint(proj, point);
                // The first point is always stored; each later point is stored only when its pixel
                // differs from the last one stored.
                if (i == 0 || pixelPoints[i - 1].getX() != pixel.getX() || pixelPoints[i - 1].getY() != pixel.getY()) {
                    pixelPoints[i++] = pixel;
                }
                if (firstPoint == null) {
                    firstPoint = pixel;
                }
            }
            // A ring is closed by repeating its first pixel, but only when at least two distinct
            // pixels were stored.
            if (i > 1 && connectLastToFirst) {
                pixelPoints[i++] = firstPoint; // Complete the ring
            }
            return i;
        }
        return 0;
    }

    /**
     * Truncates screen-pixel coordinates to int. A missing viewport also makes coordinates count
     * as pixels; any other point goes through the viewport's projection.
     */
    private static Point projectPoint(final MapViewport proj, final net.dorroria.ccps.obj.panel.map.geometry.Point point) {
        final Point pixel;
        // By Java precedence this reads (SRS is screen pixels) OR (no viewport).
        if (point.getSrs() != null && point.getSrs().equals(SRS.SCREEN_PIXELS) || null == proj) {
            pixel = GraphicsFactory.createPoint((int) point.getX(), (int) point.getY());
        } else {
            pixel = proj.toPixels(point);
        }
        return pixel;
    }

    /**
     * Resets both paints and sets them from the style, scaling every alpha by the base alpha. With
     * no style, a 3-pixel stroke in opaque red is used.
     */
    private void setPaintValues(final Paint strokePaint, final Paint fillPaint, final Style curStyle, final int alpha) {
        final double globalOpacity = ((double) alpha) / 255.0;

        strokePaint.reset();
        fillPaint.reset();
        // The fill starts invisible, so only a style with a fill colour or pattern makes it
        // drawable.
        fillPaint.setAlpha(0);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setDither(true);
        if (null != curStyle) {
            if (null != curStyle.getStrokeColor()) {
                try {
                    strokePaint.setColor(Color.parseColor(curStyle.getStrokeColor()));
                } catch (final Throwable t) {
                    LOG.error(FeatureRenderer.class, "Invalid Color : " + curStyle.getStrokeColor(), t);
                    strokePaint.setColor(0xFF000000); // Opaque black
                }
            }

            double strokeOpacity = curStyle.getStrokeOpacity() != null ? curStyle.getStrokeOpacity() : 1.0;
            // The final stroke alpha is colour alpha × base opacity × stroke opacity. Example:
            // opaque colour, alpha 255, opacity 0.5 give (int) 127.5 = 127.
            strokePaint.setAlpha((int) (strokePaint.getAlpha() * globalOpacity * strokeOpacity));
            if (curStyle.getStrokeWeight() != null) {
                strokePaint.setStrokeWidth((float) curStyle.getStrokeWeight().doubleValue());
            }
            if (curStyle.getDashPattern() != null) {
                strokePaint.setDashPattern(curStyle.getDashPattern());
            }
            if (curStyle.getStrokeJoin() != null) {
                if ("miter".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.MITER);
                } else if ("round".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.ROUND);
                } else if ("bevel".equals(curStyle.getStrokeJoin())) {
                    strokePaint.setStrokeJoin(Paint.Join.BEVEL);
                }
            }
            if (curStyle.getStrokeCap() != null) {
                if ("butt".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.BUTT);
                } else if ("round".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                } else if ("square".equals(curStyle.getStrokeCap())) {
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                }
            }
            // A fill pattern alone still enables the fill at full alpha before opacity, even
            // without a fill colour.
            if (curStyle.getFillColor() != null || curStyle.getFillPattern() != null) {
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setDither(true);
                fillPaint.setAlpha(255);
                if (curStyle.getFillColor() != null) {
                    fillPaint.setColor(Color.parseColor(curStyle.getFillColor()));
                }
                final double fillOpacity = curStyle.getFillOpacity() != null ? curStyle.getFillOpacity() : 1.0;
                // Fill alpha follows the same product as the stroke: colour alpha × base opacity ×
                // fill opacity.
                fillPaint.setAlpha((int) (fillPaint.getAlpha() * globalOpacity * fillOpacity));
                if (null != curStyle.getFillPattern()) {
                    // The pattern bitmap may be missing while it loads; the callback invalidates
                    // the map so a later redraw applies the shader.
                    final Bitmap bmp = curStyle.getFillPattern().getBitmap(new Image.BitmapCallback() {
                        public final void bitmapRetrieved(Bitmap bitmap) {
                            if (null != MapPanel.getDisplayedMapPanel() && null != MapPanel.getDisplayedMapPanel().getCurrentMapView()) {
                                MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                            }
                        }
                    });
                    if (null != bmp) {
                        fillPaint.setBitmapShader(bmp, null != curStyle.getFillColor() ? Color.parseColor(curStyle.getFillColor()) : null);
                    }
                }
            }
        } else {
            strokePaint.setColor(0xFFFF0000); // Opaque red
            strokePaint.setStrokeWidth(3.0f);
        }
    }

    /**
     * Old-style line pattern feature.
     */
    @Deprecated
    private void drawLinePattern(final Image img, Canvas canvas, int alpha, final Integer offset) {
        // Tiles the pattern image along the projected path in pixelPoints, rotating each piece to
        // its segment. The doubled-size copy is recycled at the end.
        Bitmap bmp = img.getBitmap(new Image.BitmapCallback() {
            public final void bitmapRetrieved(Bitmap bitmap) {
                if (null != MapPanel.getDisplayedMapPanel() && null != MapPanel.getDisplayedMapPanel().getCurrentMapView()) {
                    MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                }
            }
        });
        if (null != bmp) {
            // The pattern is drawn at twice the image's pixel size.
            bmp = GraphicsFactory.createScaledBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, true);
            Point[] pixelPts = pixelPoints.figurePoints;
            final int bmpWidth = bmp.getWidth();
            // bmpCursor records how far into the bitmap the last piece ended, so the pattern
            // continues across vertices instead of restarting.
            double bmpCursor = 0.0;
            Point previous = null;
            Point pixPoint;
            for (int i = 0; i < pixelPoints.figurePointsLength; ++i) {
                pixPoint = pixelPts[i];
                if (previous != null) {
                    double pathCursor = 0;
                    final double segLength = FeatureRenderer.segmentLength(previous, pixPoint);
                    final float angle = calculateAngle(previous, pixPoint);
                    while (true) {
                        // Each piece is as long as the shorter of the segment remainder and the
                        // bitmap remainder. Example: bitmap width 20 on a 50-pixel segment draws
                        // 20, 20 and 10, leaving bmpCursor at 10 for the next segment.
                        final double pixels = Math.min(segLength - pathCursor, bmpWidth - bmpCursor);
                        if (pixels <= 0.0) {
                            break;
                        }
                        final PointD interp = interpolate(previous, pixPoint, segLength, pathCursor);
                        canvas.save();
                        // The offset moves the piece across the segment, along the direction at
                        // angle − 90 degrees, scaled by the offset in pixels.
                        canvas.translate((float) interp.x + -1.0f * (float) (Math.cos(Math.toRadians(angle - 90)) * (null != offset ? offset.floatValue() : 0)),
                                (float) interp.y + -1.0f * (float) (Math.sin(Math.toRadians(angle - 90)) * (null != offset ? offset.floatValue() : 0)));
                        final Rect src = GraphicsFactory.createRect((int) Math.round(bmpCursor), 0,
                                (int) Math.round(bmpCursor + pixels), bmp.getHeight());
                        // The destination is vertically centred on the line, from −height/2 to
                        // +height/2 after the rotation.
                        final RectF dst = GraphicsFactory.createRectF(0, -(bmp.getHeight() / 2f), pixels, bmp.getHeight() / 2f);
                        canvas.rotate(angle);
                        bitmapPaint.setAlpha(alpha);
                        canvas.drawBitmap(bmp, src, dst, bitmapPaint);
                        canvas.restore();
                        pathCursor += pixels;
                        // Wraps the bitmap cursor back to 0 once a full tile width is used.
                        bmpCursor = (bmpCursor + pixels) % bmpWidth;
                        if (pixels <= 0.0 || pathCursor >= segLength) {
                            break;
                        }
                    }
                }
                previous = pixPoint;
            }
            bmp.recycle();
        }
    }

    /**
     * Draws the line pattern image as markers at the given intervals along the path.
     *
     * @param img       The marker image
     * @param canvas    The canvas to render onto
     * @param alpha     The opacity to render at
     * @param _offset   The marker offset perpendicular to the path, or null for none
     * @param intervals The distances between successive markers, used in turn
     */
    private void drawIntervalLinePattern(final Image img, Canvas canvas, int alpha, final Integer _offset, final float[] intervals) {
        // Stamps the marker image along the projected path in pixelPoints, cycling through the
        // interval list for the gaps between markers. The distance since the last marker carries
        // across vertices.
        Bitmap bmp = img.getBitmap(new Image.BitmapCallback() {
            public final void bitmapRetrieved(Bitmap bitmap) {
                if (null != MapPanel.getDisplayedMapPanel() && null != MapPanel.getDisplayedMapPanel().getCurrentMapView()) {
                    MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                }
            }
        });
        if (null != bmp) {
            Point[] pixelPts = pixelPoints.figurePoints;
            Point previous = null;
            double intervalCursor = 0.0;

            int intervalIdx = 0;
            // The interval list must have at least one entry; renderGeometry calls this only when
            // the marker pattern is non-empty.
            float interval = intervals[intervalIdx];

            Point pixPoint;
            for (int i = 0; i < pixelPoints.figurePointsLength; ++i) {
                pixPoint = pixelPts[i];
                if (previous != null) {
                    double segmentCursor = 0;
                    final double segLength = FeatureRenderer.segmentLength(previous, pixPoint);
                    final float angle = calculateAngle(previous, pixPoint);
                    while (true) {
                        final double segRemaining = segLength - segmentCursor;
                        // If the next marker is past the end of this segment, the remaining length
                        // is added to the distance so far and the next segment continues it.
                        if (intervalCursor + segRemaining < interval) { // No markers in this segment
                            intervalCursor += segRemaining;
                            break;
                        }
                        // Example: intervals [10, 30] on a 25-pixel segment: a marker at 10, then
                        // the remaining 15 is under 30 and carries over, so the next marker comes
                        // 15 pixels into the next segment.
                        final double pixelsToTravel = interval - intervalCursor;
                        segmentCursor += pixelsToTravel; // Next marker will be drawn if the segment continues
                        final PointD interp = interpolate(previous, pixPoint, segLength, segmentCursor);

                        // Render the marker
                        canvas.save();
                        canvas.translate((float) interp.x + -1.0f * (float) (Math.cos(Math.toRadians(angle - 90)) * (null != _offset ? _offset.floatValue() : 0)),
                                (float) interp.y + -1.0f * (float) (Math.sin(Math.toRadians(angle - 90)) * (null != _offset ? _offset.floatValue() : 0)));
                        final Rect src = GraphicsFactory.createRect(0, 0, bmp.getWidth(), bmp.getHeight());
                        final RectF dst = GraphicsFactory.createRectF(-(bmp.getWidth() / 2f), -(bmp.getHeight() / 2f), (bmp.getWidth() / 2f), bmp.getHeight() / 2f);
                        canvas.rotate(angle);
                        bitmapPaint.setAlpha(alpha);
                        canvas.drawBitmap(bmp, src, dst, bitmapPaint);
                        canvas.restore();

                        // Update the cursors and continue
                        intervalCursor = 0;
                        // Moves to the next interval, wrapping around the list, after each marker.
                        interval = intervals[++intervalIdx % intervals.length];
                        if (segmentCursor >= segLength) {
                            break;
                        }
                    }
                }
                previous = pixPoint;
            }
        }
    }

    /**
     * Direction from one pixel to the next in degrees, measured in canvas coordinates, so with Y
     * downwards positive angles turn clockwise on screen.
     */
    private static float calculateAngle(final Point fromPt, final Point toPt) {
        return (float) Math.toDegrees(Math.atan2(toPt.getY() - fromPt.getY(), toPt.getX() - fromPt.getX()));
    }

    /**
     * Linear position at distance partial along the segment; the fraction partial / totalLength
     * runs from 0 at fromPt to 1 at toPt.
     */
    private static PointD interpolate(final Point fromPt, final Point toPt, final double totalLength, final double partial) {
        double fraction = partial / totalLength;
        double x = fromPt.getX() + fraction * (toPt.getX() - fromPt.getX());
        double y = fromPt.getY() + fraction * (toPt.getY() - fromPt.getY());
        return new PointD(x, y);
    }

    /**
     * Euclidean pixel distance, computed with int arithmetic before the square root.
     */
    private static double segmentLength(final Point fromPt, final Point toPt) {
        return Math.sqrt((fromPt.getX() - toPt.getX()) * (fromPt.getX() - toPt.getX()) + (fromPt.getY() - toPt.getY()) * (fromPt.getY() - toPt.getY()));
    }

    /**
     * A geometry projected into a one-slot array, as a Point always is, is drawn as an X of two
     * diagonals reaching POINT_BUFFER_PIXELS each way; anything else draws the given path.
     */
    private void drawGeometry(final Paint paint, final Canvas canvas, final Point translation, final Path figurePath) {
        Point[] pixelPts = pixelPoints.figurePoints;
        if (pixelPts.length == 1) { // Draw a cross
            final Point anchorPoint = pixelPts[0];
            canvas.drawLine(anchorPoint.getX() - POINT_BUFFER_PIXELS + translation.getX(), anchorPoint.getY() - POINT_BUFFER_PIXELS + translation.getY(),
                    anchorPoint.getX() + POINT_BUFFER_PIXELS + translation.getX(), anchorPoint.getY() + POINT_BUFFER_PIXELS + translation.getY(), paint);
            canvas.drawLine(anchorPoint.getX() - POINT_BUFFER_PIXELS + translation.getX(), anchorPoint.getY() + POINT_BUFFER_PIXELS + translation.getY(),
                    anchorPoint.getX() + POINT_BUFFER_PIXELS + translation.getX(), anchorPoint.getY() - POINT_BUFFER_PIXELS + translation.getY(), paint);
        } else {
            canvas.drawPath(figurePath, paint);
        }
    }

    /**
     * Builds an even-odd path from pixelPoints, shifted by translation, so hole subpaths cut out
     * of the shell. Returns null when no points were projected.
     */
    private Path getPath(final Point translation) {
        Point pixPoint;

        Path path = null;
        Point[] pixelPts = pixelPoints.figurePoints;
        for (int i = 0; i < pixelPoints.figurePointsLength; ++i) {
            if (null == path) {
                path = GraphicsFactory.createPath();
                // The reservation is only a capacity hint: the shell points plus one, plus ten per
                // hole.
                path.incReserve(pixelPoints.figurePointsLength + 1 + pixelPoints.getNumHoles() * 10); // Sized to avoid reallocation
                path.setFillType(Path.FillType.EVEN_ODD);
                pixPoint = pixelPts[i];
                path.moveTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
            } else {
                pixPoint = pixelPts[i];
                path.lineTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
            }
        }
        if (null == path) {
            return null;
        }
        // The path is closed only when its last pixel equals its first, as for projected rings;
        // open lines stay open.
        if (pixelPoints.figurePointsLength > 1 && pixelPts[0].equals(pixelPts[pixelPoints.figurePointsLength - 1])) {
            path.close();
        }

        // Each hole becomes its own subpath, closed the same way when its ends match.
        for (int j = 0, numHoles = pixelPoints.getNumHoles(); j < numHoles; ++j) {
            final Point[] holePoints = pixelPoints.figureHoles[j];
            for (int i = 0; i < pixelPoints.figureHoleLengths[j]; ++i) {
                pixPoint = holePoints[i];
                if (i == 0) {
                    path.moveTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
                } else {
                    path.lineTo(pixPoint.getX() + translation.getX(), pixPoint.getY() + translation.getY());
                }
            }
            if (pixelPoints.figureHoleLengths[j] > 1 && holePoints[0].equals(holePoints[pixelPoints.figureHoleLengths[j] - 1])) {
                path.close();
            }
        }
        return path;
    }

    /**
     * Uses the image's hotspot when set, else the bitmap centre: a 32×48 bitmap gives (16,24).
     */
    private static Point getHotSpot(final Image curImage, final Bitmap bitmap) {
        final int hotspotX = null != curImage.getHotSpotX() ? curImage.getHotSpotX() : bitmap.getWidth() / 2;
        final int hotspotY = null != curImage.getHotSpotY() ? curImage.getHotSpotY() : bitmap.getHeight() / 2;
        return GraphicsFactory.createPoint(hotspotX, hotspotY);
    }

    /**
     * Gets a feature's geometry in the viewport's SRS. For cacheable fast-render features the result is cached
     * together with the viewport's scale and SRS
     *
     * @param viewport       The map viewport
     * @param feature        The geographic feature
     * @param addImageBounds Whether to add pixel width to the geometry
     * @return The bounds geometry of the feature
     */
    public static Geometry getFeatureBounds(final MapViewport viewport, final Feature feature, final boolean addImageBounds) {
        // Delegates with quick set to false, so bounds are always computed when no valid cache
        // exists.
        return FeatureRenderer.getFeatureBounds(viewport, feature, addImageBounds, false);
    }

    /**
     * Gets a feature's geometry in the viewport's SRS. For cacheable fast-render features the result is cached
     * together with the viewport's scale and SRS
     *
     * @param viewport       The map viewport
     * @param feature        The geographic feature
     * @param addImageBounds Whether to add pixel width to the geometry
     * @param quick          Whether to return only valid cached bounds, and null otherwise
     * @return The bounds geometry of the feature
     */
    public static Geometry getFeatureBounds(final MapViewport viewport, final Feature feature, final boolean addImageBounds, final boolean quick) {
        Geometry newBounds = null;
        // For a cacheable fast-render feature, the cached bounds are reused only if scale and SRS
        // still match the viewport; otherwise the stale slot is cleared.
        if (feature instanceof FastRenderFeature && ((FastRenderFeature) feature).isCacheable()) {
            final FastRenderFeature fastFeature = (FastRenderFeature) feature;
            final double scale = viewport.getScale();
            final SRS srs = viewport.getSrs();
            newBounds = addImageBounds ? fastFeature.cachedFeatureBoundsWithImageBounds : fastFeature.cachedFeatureBounds;
            // Scales within 1e-8 of each other count as equal.
            if (newBounds == null || fastFeature.srs == null || !(Math.abs(fastFeature.scale - scale) < 0.00000001) || !fastFeature.srs.equals(srs)) {
                if (addImageBounds) {
                    fastFeature.cachedFeatureBoundsWithImageBounds = null;
                } else {
                    fastFeature.cachedFeatureBounds = null;
                }
            } else { // Cached bounds are still valid
                return newBounds;
            }
        }
        // A quick call returns null whenever nothing valid is cached, including for every feature
        // that is not a cacheable FastRenderFeature.
        if (quick) {
            return null;
        }
        Geometry bounds = null;
        if (null != feature.getBufferedGeometry()) {
            bounds = feature.getBufferedGeometry().getGeometry();
        }
        if (bounds != null) {
            // For a Point styled with an image, the bounds are widened to the area the image
            // covers around its hotspot, turned back into map coordinates as an envelope.
            if (!quick && addImageBounds && bounds instanceof net.dorroria.ccps.obj.panel.map.geometry.Point && null != feature.getStyle() && null != feature.getStyle().getImage()) {
                final Bitmap bitmap = feature.getStyle().getImage().getBitmap(null, null, null, false);
                if (null != bitmap) {
                    final Point pixPoint = viewport.toPixels((net.dorroria.ccps.obj.panel.map.geometry.Point) bounds);
                    final Point hotspot = FeatureRenderer.getHotSpot(feature.getStyle().getImage(), bitmap);
                    int leftBuffer = hotspot.getX();
                    int rightBuffer = bitmap.getWidth() - hotspot.getX();
                    int topBuffer = hotspot.getY();
                    int bottomBuffer = bitmap.getHeight() - hotspot.getY();

                    final float density = GraphicsFactory.getDisplayMetrics().density;
                    // Int buffers are multiplied by the float density and truncated. Example: 16
                    // at density 1.5 becomes 24.
                    leftBuffer *= density;
                    rightBuffer *= density;
                    topBuffer *= density;
                    bottomBuffer *= density;

                    // Converts the image corners from pixels back to viewport coordinates; the min
                    // and max below order them whatever direction the axes run.
                    final PointD pt1 = viewport.fromPixels(pixPoint.getX() - leftBuffer, pixPoint.getY() - topBuffer, null); // Buffer from hotspot
                    final PointD pt2 = viewport.fromPixels(pixPoint.getX() + rightBuffer, pixPoint.getY() + bottomBuffer, null); // Buffer from hotspot

                    // Order the corners whichever way the axes run
                    final double minX = Math.min(pt1.x, pt2.x);
                    final double minY = Math.min(pt1.y, pt2.y);
                    final double maxX = Math.max(pt1.x, pt2.x);
                    final double maxY = Math.max(pt1.y, pt2.y);
                    bounds = new Envelope(viewport.getSrs(), minX, minY, maxX, maxY);

                } else {
                    bounds = (Geometry) bounds.clone();
                }
            } else {
                Interpolation interpolation = null;
                final boolean shouldCopy;
                // Points, missing viewports and geometries without an SRS are only cloned, with no
                // conversion.
                if (bounds instanceof net.dorroria.ccps.obj.panel.map.geometry.Point || viewport == null || bounds.getSrs() == null) {
                    shouldCopy = false;
                } else {
                    if (feature instanceof ProvidesCustomInterpolationMethod) {
                        shouldCopy = true;
                        interpolation = ((ProvidesCustomInterpolationMethod) feature).customInterpolationMethod();
                    } else if (viewport.getSrs().equals(bounds.getSrs())) { // Same SRS should only need a copy
                        shouldCopy = false;
                    } else {
                        shouldCopy = true;
                        // EPSG:4326 geometries get geodesic interpolation on WGS84 before
                        // conversion; any other SRS gets linear interpolation.
                        if (bounds.getSrs().equals(SRS.EPSG4326)) { // Apply specific geodesic interpolation as a default
                            interpolation = new GeodesicInterpolation(CommonEllipsoids.WGS84);
                        } else { // Apply linear interpolation for any other SRS
                            interpolation = new LinearInterpolation();
                        }
                    }
                }
                // Interpolation runs first and the result is then converted into the viewport SRS;
                // a null custom interpolation falls back to a plain clone.
                if (shouldCopy && interpolation != null) {
                    bounds = interpolation.apply(bounds);
                    bounds = Converter.convert(bounds, viewport.getSrs());
                } else {
                    bounds = (Geometry) bounds.clone(); // Work on a copy
                }
            }
            newBounds = bounds;
        } else {
            newBounds = null;
        }

        // Any FastRenderFeature stores the result and the current scale and SRS, whether or not it
        // is cacheable.
        if (feature instanceof FastRenderFeature) {
            final FastRenderFeature fastFeature = (FastRenderFeature) feature;
            final double scale = viewport.getScale();
            final SRS srs = viewport.getSrs();
            // For an imaged Point, only the slot for the requested kind of bounds is filled,
            // because the two kinds differ.
            if (fastFeature.getBufferedGeometry() != null && fastFeature.getBufferedGeometry().getGeometry() != null
                    && fastFeature.getBufferedGeometry().getGeometry() instanceof net.dorroria.ccps.obj.panel.map.geometry.Point && null != fastFeature.getStyle() && null != fastFeature.getStyle().getImage()) {
                if (addImageBounds) {
                    fastFeature.cachedFeatureBoundsWithImageBounds = newBounds;
                } else {
                    fastFeature.cachedFeatureBounds = newBounds;
                }

            } else {
                // For other features the image bounds add nothing, so both cache slots get the
                // same geometry.
                fastFeature.cachedFeatureBoundsWithImageBounds = fastFeature.cachedFeatureBounds = newBounds;
            }
            fastFeature.scale = scale;
            fastFeature.srs = srs;
        }

        return newBounds;
    }

    /**
     * Pixel projection of one geometry: the shell or line points with their used count, plus
     * per-hole pixel arrays and counts for polygons.
     */
    private static final class ProjectedGeometry {
        Point[] figurePoints;
        int figurePointsLength;
        Point[][] figureHoles;
        int[] figureHoleLengths;

        public ProjectedGeometry(int numPoints, int numHoles) {
            this.figurePoints = new Point[numPoints];
            // The length starts at the array size and is replaced by the count projectGeometry
            // returns, which can be smaller.
            this.figurePointsLength = numPoints;
            // A negative hole count, used for anything that is not a polygon, leaves the hole
            // arrays null; getNumHoles then reports 0.
            this.figureHoles = numHoles < 0 ? null : new Point[numHoles][];
            this.figureHoleLengths = this.figureHoles != null ? new int[this.figureHoles.length] : null;
        }

        public final int getNumHoles() {
            return (figureHoles == null) ? 0 : figureHoles.length;
        }
    }
}
