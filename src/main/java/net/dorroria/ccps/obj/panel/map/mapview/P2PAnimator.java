/*
 * Pans the map in a straight line from a start to an end center, with a duration of 200 passed to
 * Animator. Each step moves the viewport center to a linear blend of the two points and
 * invalidates the map. The finished step snaps exactly to the end point.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

// Animate map panning
final class P2PAnimator extends Animator {
    private PointD endPoint;
    private PointD startPoint;
    private MapView mapView;

    public P2PAnimator(MapView mapView, PointD startPoint, PointD endPoint) {
        super(200L);
        this.mapView = mapView;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    @Override
    public final void stepAnimation(double percentComplete) {
        if (isFinished()) {
            mapView.getViewport().setCenter(new PointD(endPoint.x, endPoint.y));
        } else {
            double xStep = (endPoint.x - startPoint.x) * percentComplete;
            double yStep = (endPoint.y - startPoint.y) * percentComplete;
            mapView.getViewport().setCenter(new PointD(startPoint.x + xStep, startPoint.y + yStep));
        }

        mapView.invalidateMap();
    }
}
