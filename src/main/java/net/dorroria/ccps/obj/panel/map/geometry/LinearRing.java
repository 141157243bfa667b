/*
 * Models a closed ring whose closing point is implied rather than stored: checkRepeatPoint drops a
 * trailing copy of the first point when points come in through the two-argument constructor or
 * setPoints, and again whenever getPointList is read. Because the stored list never repeats the
 * first point, getCentroid and contains wrap from the last index back to index 0 to reach the
 * closing edge. The centroid is a length-weighted average of edge midpoints, and containment is a
 * crossing count.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class LinearRing extends LineString {

    private static final long serialVersionUID = 5650909202836943546L;
    private static final Logger LOG = LoggerFactory.IMPL;

    public LinearRing() {
        super();
    }

    public LinearRing(SRS srs) {
        super(srs);
    }

    public LinearRing(SRS srs, List<Point> points) {
        super(srs, points);
        // This runs after the list is stored, so a list whose last point equals its first loses
        // that element in place, and the caller's list must then allow removal.
        checkRepeatPoint();
    }

    @Override
    public void setPoints(List<Point> points) {
        super.setPoints(points);
        checkRepeatPoint();
    }

    @Override
    public String toString() {
        return "LinearRing[SRS:" + srs + " POINTS:" + points + "]";
    }

    public Object clone() {
        // Make a deep copy
        LinearRing clone = new LinearRing(this.srs);
        if (points != null) {
            clone.points = new ArrayList<Point>();
            for (Point point : points) {
                clone.points.add((Point) point.clone());
            }
        }
        return clone;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        // An empty or missing list gives null rather than an exception, unlike LineString, and a
        // single point gives a copy of it carrying the ring's SRS.
        if (points == null || points.isEmpty()) {
            return null;
        } else if (points.size() == 1) {
            Point center = (Point) points.get(0).clone();
            center.setSrs(srs);
            return center;
        } else {
            double totalLength = 0;
            double centerX = 0;
            double centerY = 0;
            double averageX = 0;
            double averageY = 0;
            double distance = 0;
            double dX = 0;
            double dY = 0;
            Point point1;
            Point point2;
            // Each edge, including the closing edge from the last point back to index 0, adds its
            // length times its midpoint, and the sums are divided by the perimeter. For the square
            // (0,0),(2,0),(2,2),(0,2), every edge has length 2 and the midpoints are
            // (1,0),(2,1),(1,2),(0,1), so the result is (8/8, 8/8) = (1,1).
            for (int i = 0; i < points.size(); i++) {
                point1 = points.get(i);
                if (i == points.size() - 1) {
                    point2 = points.get(0);
                } else {
                    point2 = points.get(i + 1);
                }

                dX = point1.getX() - point2.getX();
                dY = point1.getY() - point2.getY();
                distance = Math.sqrt(dX * dX + dY * dY);
                totalLength += distance;

                averageX = (point1.getX() + point2.getX()) / 2;
                averageY = (point1.getY() + point2.getY()) / 2;

                centerX += distance * averageX;
                centerY += distance * averageY;
            }
            centerX /= totalLength;
            centerY /= totalLength;

            Point center = new Point(srs, centerX, centerY);
            return center;
        }
    }

    /**
     * Implements the Jordan Curve Theorem / Ray Casting Algorithm to determine
     * if a point is in the shape defined by the Points of the LinearRing.
     *
     * @param point The point to check for containment in the bounding LinearRing
     * @return True if the Point is contained within the defining LinearRing
     */
    @Override
    @ScriptCallable
    public boolean contains(Point point) {
        boolean odd = false;
        if (point != null) {
            double x = point.getX();
            double y = point.getY();
            Point jPoint;
            // Starting with the last point as the previous vertex makes the first pass test the
            // closing edge.
            jPoint = points.get(points.size() - 1);
            double iX;
            double iY;
            double jX;
            double jY;
            for (Point iPoint : points) {
                iX = iPoint.getX();
                iY = iPoint.getY();
                jX = jPoint.getX();
                jY = jPoint.getY();
                // The half-open test counts a vertex shared by two edges only once and skips
                // horizontal edges, which also keeps jY - iY from being zero in the division. For
                // (1,1) in the square above, only the edge from (2,0) to (2,2) crosses to the
                // right of the point, at x 2, so odd ends true.
                if ((iY <= y && y < jY) || (jY <= y && y < iY)) {
                    if (x < (jX - iX) * (y - jY) / (jY - iY) + jX) {
                        if (odd) {
                            odd = false;
                        } else {
                            odd = true;
                        }
                    }
                }
                jPoint = iPoint;
            }
        }
        return odd;
    }

    @Override
    public List<Point> getPointList() {
        checkRepeatPoint();
        return super.getPointList();
    }

    private void checkRepeatPoint() {
        // If the points repeat the starting point, get rid of it
        List<Point> points = getPoints();
        if (points != null && points.size() > 1) {
            // Only one trailing copy is removed, so [A,B,C,A] becomes [A,B,C]. Point equality here
            // includes the SRS.
            if (points.get(0).equals(points.get(points.size() - 1))) {
                getPoints().remove(getPoints().size() - 1);
            }
        }
    }

    @Override
    @ScriptCallable
    public boolean isClosed() {
        return true;
    }
}
