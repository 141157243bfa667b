/*
 * Holds the visible map window: coordinate system, center in projection units, scale, a sorted
 * list of allowed scales, and the bounds of valid coordinates. Pixel-to-projection conversion is
 * left to subclasses through fromPixels and toPixels. Every center or scale change ends in
 * setScale, which clamps to the allowed scales, flags both conversion matrices dirty, runs the
 * map-region-changed script function, and reports the raw and ground-measured scale to the
 * listener. setSrs (or copy) must supply preferred scales before setScale is used, because
 * setScale reads preferredMapScales without a null check.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.Arrays;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;

/**
 * Defines the visible area of a MapView. The view is defined by three properties:
 * <p/>
 * The Center property is an x,y coordinate in the current coordinate system and defines the center of the view window.
 * SRS is the coordinate system of the Center property.
 * Scale defines the scale at which the screen is showing.
 * <p/>
 * Subclasses maintain two matrices; one that converts projection coordinates to view window pixels and one that converts
 * view window pixel coordinates to their corresponding projection coordinates.
 * <p/>
 * The matrices are marked dirty when the center or scale changes and are recalculated the next time they are needed.
 */
public abstract class MapViewport {
    /**
     * When the AllowOverzooming property is on, setSrs divides the first preferred scale by this
     * value, which allows zooming further in than the projection lists.
     */
    public static final double OVERZOOM_DENOMINATOR = GraphicsFactory.convertDipsToPixels(128.0);
    protected MapView mapView;
    protected SRS srs;
    protected double[] preferredMapScales;
    protected PointD center;             // x,y projection coordinate of the center of the view screen
    protected double scale;          // view screen scale (1:1,000,000 would be 1000000, 1:50,000 is 50000)
    protected boolean dirtyFromPixelMatrix; // if true fromPixelMatrix must be recalculated
    protected boolean dirtyToPixelMatrix; // if true toPixelMatrix must be recalculated
    /**
     * Envelope of valid projection coordinates, taken from the SRS projection info;
     * adjustMapScales caps scales with it and setSrs pulls the center back inside it.
     */
    private Envelope bounds;

    /**
     * Starts with SRS.NONE, the center at the origin and a scale of 100000, with both matrices
     * dirty; preferredMapScales and bounds stay null until setSrs, setBounds or copy fills them.
     */
    public MapViewport(MapView mapView) {
        this.mapView = mapView;
        srs = SRS.NONE;
        center = new PointD(0, 0);
        scale = 100000d;
        dirtyFromPixelMatrix = true;
        dirtyToPixelMatrix = true;
    }

    /**
     * The source must already have preferred scales and bounds. The scales array and bounds are
     * cloned so later sorting or capping here cannot alter the source, and the center is copied
     * field by field so this viewport keeps its own PointD; mapView, the listener and the script
     * function are not copied.
     */
    public final void copy(MapViewport newViewport) {
        srs = newViewport.srs;
        preferredMapScales = newViewport.preferredMapScales.clone();
        center.x = newViewport.center.x;
        center.y = newViewport.center.y;
        scale = newViewport.scale;
        dirtyFromPixelMatrix = true;
        dirtyToPixelMatrix = true;
        bounds = (Envelope) newViewport.bounds.clone();
    }

    public final MapView getMapView() {
        return mapView;
    }

    public final SRS getSrs() {
        return srs;
    }

    public final void setSrs(SRS srs) {
        SRS oldSrs = this.srs;
        this.srs = srs;
        // For a null SRS or the image-pixel SRS only the field changes; scales, bounds and center
        // are left as they were.
        if (srs == null || srs.equals(SRS.IMAGE_PIXELS)) {
            return;
        }
        SRS.ProjectionInfo info = srs.getProjectionInfo();
        if (info != null) {
            this.bounds = info.bounds;
            double[] scales = info.preferredScales;
            if (scales != null) {
                // The copy means sorting, capping and the division only affect this viewport, not
                // the array held by the projection info.
                scales = Arrays.copyOf(scales, scales.length);
                // For example, if OVERZOOM_DENOMINATOR were 128, a first scale of 12800 would
                // become 100; this happens before sorting, so the result lands wherever its size
                // puts it.
                if (PropertyManager.booleanValueForKey("AllowOverzooming", false)) {
                    scales[0] /= OVERZOOM_DENOMINATOR;
                }
                setPreferredMapScales(scales);
                // Capping runs after the new bounds are stored, so the largest allowed scale fits
                // the new projection's extent into the view.
                adjustMapScales();
            }
        }
        // On the first real SRS, or when the SRS is unchanged, the center is already in the right
        // units, so no conversion or reset is done.
        if (oldSrs == null || oldSrs.equals(SRS.NONE) || oldSrs.equals(srs)) {
            return;
        }
        center = Converter.convert(oldSrs, srs, center);

        // If the converted center falls outside the new bounds, the view jumps to the centroid and
        // the scale is set to the maximum double, which setScale then clamps down to the largest
        // preferred scale, zooming fully out.
        if (!bounds.contains(new Point(srs, center.x, center.y))) {
            Point centroid = bounds.getCentroid();
            center = new PointD(centroid.getX(), centroid.getY());
            this.scale = Double.MAX_VALUE;
        }
        // Setting the scale to zero first makes setScale's change test pass even when the value is
        // the same, so the matrices are flagged dirty after the center conversion and the scale is
        // clamped against the new list.
        double scale = this.scale;
        this.scale = 0;
        setScale(scale);
    }

    public final double[] getPreferredMapScales() {
        return preferredMapScales;
    }

    /**
     * The given array is stored and sorted ascending in place, so index 0 is the minimum and the
     * last entry the maximum that setScale clamps to.
     */
    public final void setPreferredMapScales(double[] preferredMapScales) {
        this.preferredMapScales = preferredMapScales;
        Arrays.sort(this.preferredMapScales);
    }

    /**
     * Skipped until the view has a positive size and a map SRS with scales.
     */
    public final void adjustMapScales() {
        if (srs == null
                || srs.equals(SRS.IMAGE_PIXELS)
                || srs.equals(SRS.SCREEN_PIXELS)
                || srs.equals(SRS.NONE)
                || preferredMapScales == null
                || mapView.getWidth() <= 0
                || mapView.getHeight() <= 0) {
            return;
        }

        // Units per pixel needed to fit the whole bounds; the larger axis wins. For example,
        // bounds 360 wide and 180 high in a 720 by 360 view give 0.5 on both axes. Capping every
        // entry at one value keeps the array sorted.
        double xScale = (bounds.getMaxX() - bounds.getMinX()) / mapView.getWidth();
        double yScale = (bounds.getMaxY() - bounds.getMinY()) / mapView.getHeight();
        double maxZoom = Math.max(xScale, yScale);
        maxZoom = adjustScaleFromDegrees(maxZoom);

        for (int i = 0; i < preferredMapScales.length; i++) {
            if (preferredMapScales[i] > maxZoom) {
                preferredMapScales[i] = maxZoom;
            }
        }
    }

    /**
     * Returns a copy, so callers cannot move the view without going through setCenter.
     */
    public final PointD getCenter() {
        return new PointD(center.x, center.y);
    }

    /**
     * The given PointD is stored as is, not copied; setScale is then run to re-clamp and notify
     * the scale listener.
     */
    public final void setCenter(PointD center) {
        this.center = center;
        markMatricesDirty();
        setScale(scale);
    }

    public final void setCenter(net.dorroria.ccps.graphics.Point center) {
        // Converts the pixel with the current matrix, writing into the existing center object,
        // then passes that same object through setCenter so the matrices are flagged dirty and the
        // listener is told.
        fromPixels(center, this.center);
        setCenter(this.center);
    }

    private FunctionBasedCallback scaleListener;

    /**
     * The listener must be non-null; it is called at once with the current scale and ground scale
     * so it starts in step.
     */
    public final void setScaleListener(FunctionBasedCallback listener) {
        this.scaleListener = listener;
        double scaleEMS = adjustedScale();
        this.scaleListener.finished(new Object[]{scale, scaleEMS});
    }

    public final double getScale() {
        return scale;
    }

    public final double getDensityAdjustedScale() {
        return GraphicsFactory.convertDipsToPixels(scale);
    }

    /**
     * Clamps to the sorted preferred scales. With [5000, 50000, 1000000], setScale(2000) stores
     * 5000 and setScale(3000000) stores 1000000. The test also fires when the stored scale is
     * already out of range after the scale list changed. The listener is notified even when
     * nothing changed.
     */
    public final void setScale(double scale) {
        double minScale = preferredMapScales[0];
        double maxScale = preferredMapScales[preferredMapScales.length - 1];
        if (this.scale != scale || this.scale < minScale || this.scale > maxScale) {
            this.scale = scale;
            if (this.scale < minScale) {
                this.scale = minScale;
            }
            if (this.scale > maxScale) {
                this.scale = maxScale;
            }
            markMatricesDirty();
        }
        if (scaleListener != null) {
            double ems = adjustedScale();
            scaleListener.finished(new Object[]{this.scale, ems});
        }
    }

    /**
     * Gets the scale measured on the ground around the center of the MapView display, averaged over a vertical and a
     * horizontal crosshair.
     */
    public final double adjustedScale() {
        // Pixels per centimetre at the display's horizontal density
        float dpcm = GraphicsFactory.getDisplayMetrics().xdpi / 2.54f;
        // Create a crosshair and measure the distance (geographically) of each arm
        net.dorroria.ccps.graphics.Point centerPixel = GraphicsFactory.createPoint();
        // May rebuild the to-pixel matrix if it is dirty.
        toPixels(center, centerPixel);
        // Each arm reaches one centimetre from the center; adding 0.5 before the int cast rounds
        // to the nearest pixel for non-negative values.
        net.dorroria.ccps.graphics.Point top = GraphicsFactory.createPoint(centerPixel.getX(), (int) (centerPixel.getY() - dpcm + 0.5f));
        net.dorroria.ccps.graphics.Point bot = GraphicsFactory.createPoint(centerPixel.getX(), (int) (centerPixel.getY() + dpcm + 0.5f));
        double vertScale = crosshairScale(top, bot);
        net.dorroria.ccps.graphics.Point left = GraphicsFactory.createPoint((int) (centerPixel.getX() - dpcm + 0.5f), centerPixel.getY());
        net.dorroria.ccps.graphics.Point rght = GraphicsFactory.createPoint((int) (centerPixel.getX() + dpcm + 0.5f), centerPixel.getY());
        double horzScale = crosshairScale(left, rght);
        return (vertScale + horzScale) / 2.0;
    }

    /**
     * Returns the geodesic distance between the given pixel points multiplied by 50.
     */
    private double crosshairScale(net.dorroria.ccps.graphics.Point p1, net.dorroria.ccps.graphics.Point p2) {
        // Pixel endpoints go to projection coordinates, then to EPSG:4326, where x is longitude
        // and y latitude; the Vincenty call takes latitude first. The pair spans 2 cm, so
        // multiplying the metres by 50 gives the ratio: if 2 cm covers 1000 m, the result is
        // 50000, meaning 1:50,000.
        PointD p1D = new PointD();
        fromPixels(p1, p1D);
        PointD p2D = new PointD();
        fromPixels(p2, p2D);
        p1D = Converter.convert(srs, SRS.EPSG4326, p1D);
        p2D = Converter.convert(srs, SRS.EPSG4326, p2D);
        return SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, p1D.y, p1D.x, p2D.y, p2D.x) * 50.0;
    }

    /**
     * Implementations write into destPoint, or create a new point when it is null, and return it.
     */
    public abstract PointD fromPixels(int x, int y, PointD destPoint);

    public abstract net.dorroria.ccps.graphics.Point toPixels(double x, double y, net.dorroria.ccps.graphics.Point destPoint);

    public final PointD fromPixels(net.dorroria.ccps.graphics.Point pixelPoint, PointD crsPoint) {
        return fromPixels(pixelPoint.getX(), pixelPoint.getY(), crsPoint);
    }

    public final net.dorroria.ccps.graphics.Point toPixels(PointD crsPoint, net.dorroria.ccps.graphics.Point pixelPoint) {
        return toPixels(crsPoint.x, crsPoint.y, pixelPoint);
    }

    /**
     * The geometry point is first converted into this viewport's SRS; a new pixel point is always
     * returned.
     */
    public final net.dorroria.ccps.graphics.Point toPixels(Point point) {
        Point srsPoint = (Point) Converter.convert(point, srs);
        return toPixels(srsPoint.getX(), srsPoint.getY(), null);
    }

    /**
     * Called on each center change and on each scale change, so the script function runs once per
     * such change.
     */
    private void markMatricesDirty() {
        dirtyFromPixelMatrix = true;
        dirtyToPixelMatrix = true;

        if (mapRegionChangedFunction != null) {
            Functions.callFunction(mapRegionChangedFunction);
        }
    }

    public final Envelope getBounds() {
        return bounds;
    }

    /**
     * Null restores the projection's own bounds, which requires the current SRS to have projection
     * info.
     */
    public final void setBounds(Envelope bounds) {
        if (bounds != null) {
            this.bounds = bounds;
        } else {
            this.bounds = srs.getProjectionInfo().bounds;
        }
    }

    private String mapRegionChangedFunction;

    public final void setMapRegionChangedFunction(String mapRegionChangedFunction) {
        this.mapRegionChangedFunction = mapRegionChangedFunction;
    }

    /**
     * Only the two geographic SRSs are affected: a degrees-per-pixel scale is multiplied by the
     * constant that adjustScaleFromMeters divides by, so the two methods undo each other.
     */
    public final double adjustScaleFromDegrees(double scale) {
        SRS srs = this.srs;
        if (srs.equals(SRS.EPSG4326) || srs.equals(SRS.EPSG4269))
            scale *= 111319.49079327355;
        return scale;
    }

    public final double adjustScaleFromMeters(double scale) {
        return adjustScaleFromMeters(scale, srs);
    }

    /**
     * Static so callers that only know an SRS can convert without a viewport.
     */
    public static double adjustScaleFromMeters(double scale, SRS srs) {
        if (srs.equals(SRS.EPSG4326) || srs.equals(SRS.EPSG4269))
            scale /= 111319.49079327355;
        return scale;
    }

    @Override
    public String toString() {
        return "MapViewport [center=" + center + ", scale=" + scale + ", bounds=" + bounds
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MapViewport other = (MapViewport) obj;
        if (bounds == null) {
            if (other.bounds != null)
                return false;
        } else if (!bounds.equals(other.bounds))
            return false;
        if (center == null) {
            if (other.center != null)
                return false;
        } else if (!center.equals(other.center))
            return false;
        if (Double.doubleToLongBits(scale) != Double.doubleToLongBits(other.scale))
            return false;
        if (srs == null) {
            if (other.srs != null)
                return false;
        } else if (!srs.equals(other.srs))
            return false;
        return true;
    }
}
