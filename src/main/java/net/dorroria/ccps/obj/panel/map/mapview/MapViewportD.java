/*
 * Converts between view pixels and projection coordinates with two affine matrices, which are
 * rebuilt lazily from the center, scale and view size whenever the base class has flagged them
 * dirty. Units per pixel come from adjustScaleFromMeters, so geographic SRSs work in degrees. For
 * every SRS except image pixels, y is negated, because projection y grows upward while screen y
 * grows downward. Two reusable two-element arrays carry each point through the matrix.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.math.MatrixD;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

public final class MapViewportD extends MapViewport implements Cloneable {
    private double fromPixelPoint[];
    private double toPixelPoint[];

    private MatrixD fromPixelMatrix;
    private MatrixD toPixelMatrix;

    public MapViewportD(MapView mapView) {
        super(mapView);
        this.mapView = mapView;
        fromPixelMatrix = new MatrixD();
        toPixelMatrix = new MatrixD();

        fromPixelPoint = new double[2];
        toPixelPoint = new double[2];
    }

    /**
     * Example for a non-image SRS: a view 800 by 600 with center (1000, 2000) and 10 units per
     * pixel gives offX 300 and offY 500. Pixel (400, 300) maps to ((400-300)*10, (300-500)*10) =
     * (1000, -2000), and negating y yields the center.
     */
    public final PointD fromPixels(int x, int y, PointD destPoint) {
        if (dirtyFromPixelMatrix == true) {
            double scale = adjustScaleFromMeters(this.scale);
            double offX = -(center.x / scale) + (mapView.getWidth() / 2);
            double offY;
            if (srs.equals(SRS.IMAGE_PIXELS)) {
                offY = -(center.y / scale) + (mapView.getHeight() / 2);
            } else {
                offY = center.y / scale + (mapView.getHeight() / 2);
            }
            fromPixelMatrix.setScale(scale, scale);
            fromPixelMatrix.preTranslate(-offX, -offY);
            dirtyFromPixelMatrix = false;
        }

        fromPixelPoint[0] = x;
        fromPixelPoint[1] = y;
        fromPixelMatrix.mapPoints(fromPixelPoint);


        if (destPoint == null) {
            if (srs.equals(SRS.IMAGE_PIXELS)) {
                destPoint = new PointD(fromPixelPoint[0], fromPixelPoint[1]);
            } else {
                destPoint = new PointD(fromPixelPoint[0], -fromPixelPoint[1]);
            }
        } else {
            destPoint.x = fromPixelPoint[0];
            if (srs.equals(SRS.IMAGE_PIXELS)) {
                destPoint.y = fromPixelPoint[1];
            } else {
                destPoint.y = -fromPixelPoint[1];
            }
        }

        return destPoint;
    }

    /**
     * Inverse of fromPixels: the point is scaled by 1/scale and then offset. With the example
     * numbers there, (1000, 2000) becomes (1000, -2000), then (100, -200), then (400, 300). The
     * int casts truncate toward zero.
     */
    public final Point toPixels(double x, double y, Point destPoint) {

        if (dirtyToPixelMatrix == true) {

            double scale = adjustScaleFromMeters(this.scale);
            double offX = -(center.x / scale) + (mapView.getWidth() / 2);
            double offY;
            
            if (srs.equals(SRS.IMAGE_PIXELS)) {
                offY = -(center.y / scale) + (mapView.getHeight() / 2);
            } else {
                offY = center.y / scale + (mapView.getHeight() / 2);
            }
            toPixelMatrix.setTranslate(offX, offY);
            toPixelMatrix.preScale(1 / scale, 1 / scale);
            dirtyToPixelMatrix = false;
        }

        toPixelPoint[0] = x;
        if (srs != null && srs.equals(SRS.IMAGE_PIXELS)) {
            toPixelPoint[1] = y;
        } else {
            toPixelPoint[1] = -y;
        }

        toPixelMatrix.mapPoints(toPixelPoint);

        if (destPoint == null) {
            destPoint = GraphicsFactory.createPoint((int) toPixelPoint[0], (int) toPixelPoint[1]);
        } else {
            destPoint.set((int) toPixelPoint[0], (int) toPixelPoint[1]);
        }
        return destPoint;
    }

    @Override
    public final Object clone() {
        // Builds a viewport on the same map view, then copies state through copy, which needs this
        // viewport's scales and bounds to be set.
        MapViewportD result = new MapViewportD(mapView);
        result.copy(this);
        return result;
    }
}
