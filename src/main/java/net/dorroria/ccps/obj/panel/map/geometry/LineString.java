package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * LineString is a LinearString with never more than a single Part. LineStrings
 * can be open or closed and retain all their Points in the order in which they
 * were added.
 */
public class LineString extends Geometry {

    private static final long serialVersionUID = 8928433166121264811L;
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * This is null after the no-argument or SRS-only constructor until setPoints or addPoint
     * supplies a list.
     */
    protected List<Point> points;

    /**
     * Leaves both srs and type unset.
     */
    public LineString() {
        super();
    }

    public LineString(SRS srs) {
        this(srs, null);
    }

    public LineString(SRS srs, List<Point> points) {
        super(srs);
        // The list is kept by reference and not copied, so later changes the caller makes to it
        // show up here.
        this.points = points;
        type = GeometryType.LineString;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Point> getPointList() {
        return points;
    }

    /**
     * Null is rejected. The given list is kept by reference.
     */
    public void setPoints(List<Point> points) {
        if (points != null) {
            this.points = points;
        } else {
            throw new IllegalArgumentException("Cannot set points to null");
        }
    }

    /**
     * Convenience method for adding points individually. If a Point is added
     * without an SRS specified, it will adopt that of its parent Geometry.
     *
     * @param point
     */
    public final void addPoint(Point point) {
        if (points == null) {
            points = new ArrayList<Point>();
        }
        if (point != null) {
            // This changes the caller's Point, giving it this line's SRS. Null points are ignored.
            if (point.getSrs() == null || SRS.NONE.equals(point.getSrs())) {
                // This point is no particular SRS - copy other's
                point.setSrs(this.getSrs());
            }
            points.add(point);
        }
    }

    /**
     * Implements a variation of the Douglas-Peucker algorithm for reducing the
     * number of points in a line of a given tolerance.
     *
     * @param points    The points to be simplified
     * @param tolerance The tolerance to use for the simplification
     * @return The subset of points to retain
     */
    public static List<Point> douglasPeucker(List<Point> points, double tolerance) {
        // Lists of two or fewer points are returned as the same instance.
        if (points.size() > 2) {
            double maxDistance = 0;
            int maxIndex = 0;
            double distance;
            for (int i = 1; i < points.size() - 1; i++) {
                // Find the maximum distance from a point on this line
                Point curr = points.get(i);
                Point start = points.get(0);
                Point end = points.get(points.size() - 1);

                double dx = end.getX() - start.getX();
                double dy = end.getY() - start.getY();
                double length = Math.hypot(dx, dy);

                distance = (length == 0) ? Math.hypot(curr.getX() - start.getX(), curr.getY() - start.getY())
                        : Math.abs(dy * (curr.getX() - start.getX()) - dx * (curr.getY() - start.getY())) / length;
                if (distance > maxDistance) {
                    maxIndex = i;
                    maxDistance = distance;
                }
            }

            if (maxDistance >= tolerance) {
                // Split the set at the point of maximum distance and reevaluate
                // in turn, then join the sets
                if (points.size() <= 3) {
                    // Keep all points (plus start and end) when no middle points
                    // would be left
                    return points;
                }
                // Both halves include the point at maxIndex, so one copy must be dropped when they
                // are joined. Sublists are views of the input list.
                List<Point> newPointsStart = douglasPeucker(points.subList(0, maxIndex + 1), tolerance);
                List<Point> newPointsEnd = douglasPeucker(points.subList(maxIndex, points.size()), tolerance);
                List<Point> newPoints = new ArrayList<Point>();
                newPoints.addAll(newPointsStart);
                newPoints.remove(newPoints.size() - 1); // Don't repeat the midpoint
                newPoints.addAll(newPointsEnd);
                points = newPoints;
            } else {
                // Here when less than tolerance distance off the straight
                // line between first and last points
                List<Point> newPoints = new ArrayList<Point>();
                // The result is a new list holding only the two endpoints.
                newPoints.add(points.get(0));
                newPoints.add(points.get(points.size() - 1));
                points = newPoints;
            }
        }
        return points;
    }

    @Override
    public String toString() {
        return "LineString[SRS:" + srs + " POINTS:" + points + "]";
    }

    @Override
    @ScriptCallable
    public String toPresentationString() {
        // Output is Y before X for each point, with points separated by single spaces. Example:
        // x=2, y=1 gives "1.0,2.0".
        String ret = "";
        List<Point> points = getPoints();
        if (points != null) {
            for (Point point : points) {
                if (ret.length() > 0) {
                    ret += " ";
                }
                ret += Double.toString(point.getY()) + "," + Double.toString(point.getX());
            }
        }
        return ret;
    }

    @Override
    @ScriptCallable
    public String getType() {
        return "Line";
    }

    /**
     * Null entries are left out, so the copy can have fewer points than the original. A null list
     * stays null.
     */
    public Object clone() {
        // Make a deep copy
        LineString copy = new LineString(srs);
        if (points != null) {
            copy.points = new ArrayList<Point>();
            for (Point point : points) {
                if (point != null) {
                    copy.points.add((Point) point.clone());
                }
            }
        }
        return copy;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        // The result is the plain mean of the vertices, and null entries are skipped. Example:
        // (0,0),(2,0),(2,2) gives (4/3, 2/3). Throws rather than returning null.
        if (points == null || points.isEmpty()) {
            throw new IllegalStateException("Centroid is not defined for an empty LineString.");
        }
        Point center = new Point(srs);
        double centerX = 0;
        double centerY = 0;
        int centerCount = 0;
        for (Point point : points) {
            if (point != null) {
                centerX += point.getX();
                centerY += point.getY();
                ++centerCount;
            }
        }
        if (centerCount > 0) {
            centerX /= centerCount;
            centerY /= centerCount;

            center.setX(centerX);
            center.setY(centerY);
            return center;
        } else {
            throw new IllegalStateException("Centroid could not be computed for LineString with only null points.");
        }
    }

    /**
     * The runtime class must match exactly, so a LineString is never equal to a LinearRing. Point
     * lists are compared using Point.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass().toString().equals(this.getClass().toString())) {
            boolean eqSRS;
            boolean eqPoints;
            LineString compare = (LineString) obj;
            this.points = this.getPoints();
            if (this.srs == null) {
                eqSRS = (compare.srs == null);
            } else {
                eqSRS = this.srs.equals(compare.srs);
            }
            if (this.points == null) {
                eqPoints = (compare.points == null);
            } else {
                eqPoints = this.points.equals(compare.points);
            }
            return eqSRS && eqPoints;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal lines produce equal hashes.
        int hash = 1554;
        hash = hash + ((this.srs != null) ? this.srs.hashCode() : 0);
        this.points = this.getPoints();
        hash = hash * 37 + ((this.points != null) ? this.points.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean contains(Point point) {
        if (points != null) {
            for (Point linePoint : points) {
                if (linePoint.equals(point)) {
                    return true;
                }
            }
        }
        if (points != null && points.size() >= 2) {
            double interceptStart;

            Iterator<Point> pointIterator = points.iterator();
            Point start = pointIterator.next();
            Point end;

            while (pointIterator.hasNext()) {
                end = pointIterator.next();
                double cross = (end.getX() - start.getX()) * (point.getY() - start.getY())
                        - (end.getY() - start.getY()) * (point.getX() - start.getX());
                if (cross == 0
                        && point.getX() >= Math.min(start.getX(), end.getX())
                        && point.getX() <= Math.max(start.getX(), end.getX())
                        && point.getY() >= Math.min(start.getY(), end.getY())
                        && point.getY() <= Math.max(start.getY(), end.getY())) {
                    return true;
                }
                start = end;
            }
        }
        return false;
    }
}
