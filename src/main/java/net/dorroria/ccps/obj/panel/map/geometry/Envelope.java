/*
 * Keeps an axis-aligned bounding box as four bounds on top of a Quadrilateral, and tests other
 * geometries against it for containment, overlap and clipping. Every method reads these bounds.
 * include and setPoints widen or reset them, while getPoints, getPointList and getCentroid build
 * corner points or a center from them on each call. Line work rests on two helper layers.
 * getIntersectionWithVertical, getIntersectionWithHorizontal and between find where a segment
 * crosses an edge line. linesIntersect and relativeCCW decide whether two segments touch.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

public class Envelope extends Quadrilateral {

    /**
     * UID.
     */
    private static final long serialVersionUID = -5229471030832195613L;

    /**
     * Used only by the constructor that swaps reversed bounds, to report the swap.
     */
    private static final Logger LOG = LoggerFactory.IMPL;

    /** minX */
    public double minX;

    /** minY */
    public double minY;

    /** maxX */
    public double maxX;

    /** maxY */
    public double maxY;

    /**
     * Constructor for Envelope.
     */
    protected Envelope() {
    }

    /**
     * Constructor for Envelope.
     *
     * @param srs SRS
     */
    public Envelope(SRS srs) {
        super(srs);
        this.srs = srs;
        // Starting from inverted extreme bounds means the first include replaces every bound,
        // because Math.max(-MAX_VALUE, x) is x and Math.min(MAX_VALUE, x) is x. Until then
        // getWidth returns -Double.MAX_VALUE - Double.MAX_VALUE, which overflows to negative
        // infinity, and getHeight does the same.
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    /**
     * Constructor for Envelope.
     *
     * @param srs SRS
     * @param ll  Point
     * @param ur  Point
     */
    public Envelope(SRS srs, Point ll, Point ur) {
        // Goes through the five-argument constructor, so corners given in the wrong order are
        // swapped there.
        this(srs, ll.getX(), ll.getY(), ur.getX(), ur.getY());
    }

    /**
     * Constructor for Envelope.
     *
     * @param srs  SRS
     * @param minX double
     * @param minY double
     * @param maxX double
     * @param maxY double
     */
    public Envelope(SRS srs, double minX, double minY, double maxX, double maxY) {
        super(srs);
        double temp;
        // Reversed bounds are swapped and logged, not rejected: minX = 5 with maxX = 2 becomes
        // minX = 2, maxX = 5. Equal bounds are kept and give a zero-width or zero-height box.
        if (minX > maxX) {
            temp = maxX;
            maxX = minX;
            minX = temp;
            LOG.warn(Envelope.class, "The minimum X value was greater than the maximum X "
                + "value, swapping values.");
        }
        if (minY > maxY) {
            temp = maxY;
            maxY = minY;
            minY = temp;
            LOG.warn(Envelope.class, "The minimum Y value was greater than the maximum Y "
                + "value, swapping values.");
        }
        this.srs = srs;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Include.
     *
     * @param geom Geometry
     */
    @ScriptCallable
    public final void include(Geometry geom) {
        // A null geometry changes nothing, not even the points list.
        if (geom != null) {
            // The first matching branch wins, so an object that is an instance of several listed
            // types takes the earliest one.
            if (geom instanceof Envelope) {
                final Envelope env = (Envelope) geom;
                maxX = Math.max(maxX, env.maxX);
                maxY = Math.max(maxY, env.maxY);
                minX = Math.min(minX, env.minX);
                minY = Math.min(minY, env.minY);
            } else if (geom instanceof Point) {
                include((Point) geom);
            } else if (geom instanceof LineString) {
                include((LineString) geom);
            } else if (geom instanceof Polygon) {
                final Polygon polygon = (Polygon) geom;
                // Only the shell widens the bounds; the holes are not read.
                if (polygon.getShell() != null) {
                    include(polygon.getShell());
                }
            } else if (geom instanceof Mesh) {
                final LinearRing perimeter = ((Mesh) geom).getPerimeter();
                if (perimeter != null) {
                    include(perimeter);
                }
            } else if (geom instanceof MultiGeometry) {
                // Each member is included recursively, and each recursive call also rebuilds the
                // points list.
                for (Geometry g : ((MultiGeometry) geom).geometries) {
                    include(g);
                }
            } else {
                // An unsupported type throws before this call changes any bound. Inside a
                // MultiGeometry, members visited before it stay included.
                throw new IllegalArgumentException("Class " + geom.getClass()
                    + " not supported.");
            }
            //reset the quad manually.
            final Point p0 = new Point(srs, minX, maxY);
            final Point p1 = new Point(srs, minX, minY);
            final Point p2 = new Point(srs, maxX, minY);
            final Point p3 = new Point(srs, maxX, maxY);
            points = new ArrayList<>();
            points.add(p0);
            points.add(p1);
            points.add(p2);
            points.add(p3);
            points.add(p0);
        }

    }

    /**
     * Include.
     *
     * @param point Point
     */
    private void include(Point point) {
        // Null points are skipped, so a line string holding null entries only widens by its real
        // points.
        if (point != null) {
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
        }
    }

    /**
     * Include.
     *
     * @param point PointD
     */
    @ScriptCallable
    public void include(PointD point) {
        // Script-facing variant that widens the bounds by a PointD; like include(Point), it leaves
        // the points list unchanged.
        if (point != null) {
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
        }
    }

    /**
     * Method getPointList.
     *
     * @return List&lt;Point&gt;
     */
    @Override
    public final List<Point> getPointList() {
        // Built fresh on each call, with four open corners in the order SW, NW, NE, SE. This is a
        // different order from getPoints.
        final List<Point> pointList = new ArrayList<>();
        pointList.add(new Point(srs, minX, minY));
        pointList.add(new Point(srs, minX, maxY));
        pointList.add(new Point(srs, maxX, maxY));
        pointList.add(new Point(srs, maxX, minY));
        return pointList;
    }

    /**
     * Include.
     *
     * @param linestring LineString
     */
    private void include(LineString linestring) {
        // A line string with a null point list leaves the bounds unchanged.
        if (linestring.getPoints() == null) {
            return;
        }
        for (Point point : linestring.getPoints()) {
            include(point);
        }
    }

    /**
     * Method getMinX.
     *
     * @return double
     */
    @ScriptCallable
    public double getMinX() {
        return minX;
    }

    /**
     * Method setMinX.
     *
     * @param minX double
     */
    public final void setMinX(double minX) {
        // Written as given, with no swap check; the constructor is the only place that swaps.
        this.minX = minX;
    }

    /**
     * Method getMinY.
     *
     * @return double
     */
    @ScriptCallable
    public double getMinY() {
        return minY;
    }

    /**
     * Method setMinY.
     *
     * @param minY double
     */
    public final void setMinY(double minY) {
        this.minY = minY;
    }

    /**
     * Method getMaxX.
     *
     * @return double
     */
    @ScriptCallable
    public double getMaxX() {
        return maxX;
    }

    /**
     * Method setMaxX.
     *
     * @param maxX double
     */
    public final void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    /**
     * Method getMaxY.
     *
     * @return double
     */
    @ScriptCallable
    public double getMaxY() {
        return maxY;
    }

    /**
     * Method setMaxY.
     *
     * @param maxY double
     */
    public final void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    /**
     * Method getWidth.
     *
     * @return double
     */
    public final double getWidth() {
        return (maxX - minX);
    }

    /**
     * Method getHeight.
     *
     * @return double
     */
    public final double getHeight() {
        return (maxY - minY);
    }

    /**
     * Method intersects.
     *
     * @param geom Geometry
     * @return boolean
     */
    public final boolean intersects(Geometry geom) {
        // Point and Envelope are decided by a bounds comparison alone; the line types test
        // vertices first and then edges.
        boolean intersects = false;
        if (geom instanceof Point) {
            final Point point = (Point) geom;
            if (contains(point)) {
                intersects = true;
            }
        } else if (geom instanceof Envelope) {
            final Envelope env = (Envelope) geom;
            // Edges are inclusive, so boxes that only share a border count. For example, x ranges
            // [0,1] and [1,2] meet at x = 1 and give true.
            if (!(minX > env.maxX || maxX < env.minX || minY > env.maxY || maxY < env.minY)) {
                intersects = true;
            }
        } else if (geom instanceof LinearRing) {
            final LinearRing ring = (LinearRing) geom;
            intersects = intersects(ring);
        } else if (geom instanceof LineString) {
            //If any point of the line string lies inside, it intersects.
            final LineString ls = (LineString) geom;
            // Fast path: a vertex of the line string inside the box is enough.
            for (Point p : ls.getPoints()) {
                if (this.contains(p)) {
                    return true;
                }
            }
            //Test whether any segment of the ls crosses an edge of this envelope.
            Double intersection;
            Point p1;
            Point p2;
            // Each segment is checked against the four edge lines, and the crossing value must
            // fall within that edge's span. Example with box [0,10]x[0,10] and segment
            // (-1,5)→(11,5): no vertex is inside, but at x = 0 the segment has y = 5, which lies
            // within [0,10], so the method returns true.
            for (int i = 0; i < ls.getPoints().size() - 1; i++) {
                p1 = ls.getPoints().get(i);
                p2 = ls.getPoints().get(i + 1);

                intersection = getIntersectionWithVertical(p1, p2, minX);
                if (intersection != null && between(intersection, minY, maxY)) {
                    return true;
                }

                intersection = getIntersectionWithVertical(p1, p2, maxX);
                if (intersection != null && between(intersection, minY, maxY)) {
                    return true;
                }

                intersection = getIntersectionWithHorizontal(p1, p2, minY);
                if (intersection != null && between(intersection, minX, maxX)) {
                    return true;
                }

                intersection = getIntersectionWithHorizontal(p1, p2, maxY);
                if (intersection != null && between(intersection, minX, maxX)) {
                    return true;
                }
            }
        } else if (geom instanceof Polygon) {
            final Polygon polygon = (Polygon) geom;
            // A polygon is tested through its shell only.
            intersects = intersects(polygon.getShell());
        } else if (geom instanceof MultiGeometry) {
            intersects = intersects((MultiGeometry) geom);
        } else {
            // A null geom matches no branch and reaches this line, where geom.getClass() throws
            // NullPointerException.
            throw new IllegalArgumentException("Class " + geom.getClass()
                + " not supported.");
        }

        return intersects;
    }

    /**
     * Method intersects.
     *
     * @param multiGeom MultiGeometry
     * @return boolean
     */
    private boolean intersects(MultiGeometry multiGeom) {
        boolean intersects = false;
        for (Geometry geom : multiGeom.geometries) {
            // Any Throwable from a member ends the scan. The result is then false, because no
            // earlier member matched.
            try {
                if (intersects(geom)) {
                    intersects = true;
                    break;
                }
            } catch (Throwable parmE) {
                // stop checking on the first failure
                break;
            }
        }
        return intersects;
    }

    /**
     * Method intersects.
     *
     * @param ring LinearRing
     * @return boolean
     */
    private boolean intersects(LinearRing ring) {
        // Three stages, each able to return early: a box corner inside the ring, then a ring
        // vertex inside the box, then a ring edge crossing a box edge.
        for (Point point : getPoints()) {
            if (ring.contains(point)) {
                return true;
            }
        }
        for (Point p : ring.getPoints()) {
            if (this.contains(p)) {
                return true;
            }
        }
        final List<Point> ringGeometry = ring.getPoints();
        Point p1;
        Point p2;
        // The modulo joins the last vertex back to the first. If the list already repeats its
        // first point at its end, that extra segment has zero length.
        for (int count = 0; count < ringGeometry.size(); count++) {
            p1 = ringGeometry.get(count);
            p2 = ringGeometry.get((count + 1) % ringGeometry.size());
            // The corners are rebuilt on each pass, in the SRS of the current ring vertex.
            final Point sw = new Point(p1.getSrs(), this.minX, this.minY);
            final Point nw = new Point(p1.getSrs(), this.minX, this.maxY);
            final Point ne = new Point(p1.getSrs(), this.maxX, this.maxY);
            final Point se = new Point(p1.getSrs(), this.maxX, this.minY);
            if (linesIntersect(p1, p2, sw, nw)) {
                return true;
            } else if (linesIntersect(p1, p2, nw, ne)) {
                return true;
            } else if (linesIntersect(p1, p2, ne, se)) {
                return true;
            } else if (linesIntersect(p1, p2, se, sw)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method linesIntersect.
     *
     * @param p1 Point
     * @param p2 Point
     * @param p3 Point
     * @param p4 Point
     * @return boolean
     */
    private static boolean linesIntersect(Point p1, Point p2, Point p3, Point p4) {
        int en1;
        int en2;

        en1 = relativeCCW(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());

        en2 = relativeCCW(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p4.getX(), p4.getY());

        // A product ≤ 0 means p3 and p4 lie on opposite sides of line p1p2, or one of them touches
        // it; the same test is then run the other way round. Example with (0,0)→(2,2) against
        // (0,2)→(2,0): relativeCCW gives -1 and 1, product -1, and the second test also gives -1,
        // so the segments intersect.
        if (en1 * en2 <= 0) {

            en1 = relativeCCW(p3.getX(), p3.getY(), p4.getX(), p4.getY(), p1.getX(), p1.getY());

            en2 = relativeCCW(p3.getX(), p3.getY(), p4.getX(), p4.getY(), p2.getX(), p2.getY());

            if (en1 * en2 <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method relativeCCW.
     *
     * @param X1 double
     * @param Y1 double
     * @param X2 double
     * @param Y2 double
     * @param PX double
     * @param PY double
     * @return int
     */
    private static int relativeCCW(double X1, double Y1, double X2, double Y2, double PX, double PY) {
        // Computes the sign of the cross product of the segment direction (c1, c2) and the vector
        // from the start to P (c3, c4). A zero cross product means P is collinear with the
        // segment.
        final double c1 = X2 - X1;
        final double c2 = Y2 - Y1;

        final double c3 = PX - X1;
        final double c4 = PY - Y1;

        double a = c3 * c2 - c4 * c1;

        // For a collinear P, a dot product decides the result. A point before the start gives -1,
        // a point past the end gives 1, and a point on the segment gives 0. Traced on (0,0)→(2,0):
        // P = (-1,0) gives -2, so -1. P = (3,0) gives 6, then 2, so 1. P = (1,0) gives 2, then -2,
        // which is clamped to 0.
        if (a == (double) 0) {
            a = c3 * c1 + c4 * c2;
            if (a > 0) {
                a = (c3 - c1) * c1 + (c4 - c2) * c2;
                if (a < 0) {
                    a = 0.0;
                }
            }
        }
        return (a < 0) ? -1 : ((a > 0) ? 1 : 0);
    }

    /**
     * Method intersect.
     *
     * @param geom Geometry
     * @param out  Set&lt;Geometry&gt;
     * @return Set&lt;Geometry&gt;
     */
    @Override
    public final Set<Geometry> intersect(Geometry geom, Set<Geometry> out) {
        // These types are added unchanged, without any clipping or containment check.
        if (geom instanceof Envelope || geom instanceof Point || geom instanceof LinearRing) {
            out.add(geom);
        } else if (geom instanceof LineString) {
            // Walks the vertices and tracks in inline whether the previous vertex was inside,
            // cutting the line into inside pieces. Example with box [0,10]² and
            // (-5,5),(5,5),(15,5): the first vertex is outside. Entering adds crossing (0,5) and
            // then (5,5). Leaving adds (10,5) and emits the piece (0,5),(5,5),(10,5).
            final LineString ls = (LineString) geom;
            final List<Point> lineStringList = new ArrayList<>();
            boolean inline = false;
            Point p0 = null;
            for (Point p : ls.getPoints()) {
                if (p0 == null) {
                    // The first vertex only sets the starting state; a first vertex inside opens a
                    // piece.
                    inline = contains(p);
                    if (inline) {
                        lineStringList.add(p);
                    }
                } else if (inline) {
                    // On leaving, the exit crossing closes the piece. A copy is stored because the
                    // working list is cleared for reuse.
                    if (!contains(p)) {
                        for (Point point : intersection(p0, p)) {
                            lineStringList.add(point);
                        }
                        if (!lineStringList.isEmpty()) {
                            final LineString lineString = new LineString(ls.getSrs());
                            lineString.setPoints(new ArrayList<>(lineStringList));
                            out.add(lineString);
                            lineStringList.clear();
                        }
                        inline = false;
                    } else {
                        lineStringList.add(p);
                    }
                } else {
                    // On entering, a new piece starts with the entry crossing, followed by the
                    // inside vertex.
                    if (contains(p)) {
                        for (Point point : intersection(p0, p)) {
                            lineStringList.add(point);
                        }
                        lineStringList.add(p);
                        inline = true;
                    } else {
                        // With both ends outside, a segment that cuts through the box yields a
                        // piece made only of its crossings.
                        final List<Point> inters = intersection(p0, p);
                        if (inters.size() > 0) {
                            final LineString lineString = new LineString(ls.getSrs());
                            lineString.setPoints(inters);
                            out.add(lineString);
                        }
                    }
                }
                p0 = p;
            }
            // A piece still open when the vertices run out is emitted last. The working list
            // itself is handed over here, since it is not reused.
            if (!lineStringList.isEmpty()) {
                final LineString lineString = new LineString(ls.getSrs());
                lineString.setPoints(lineStringList);
                out.add(lineString);
            }
        } else if (geom instanceof Polygon
            || geom instanceof MultiGeometry
            || geom instanceof Mesh) {
            //Area geometries are passed through without clipping.
            out.add(geom);
        } else {
            throw new IllegalArgumentException("Class " + geom.getClass()
                + " not supported.");
        }
        return out;
    }

    /**
     * Method intersection.
     *
     * @param p0 Point
     * @param p1 Point
     * @return List&lt;Point&gt;
     */
    private List<Point> intersection(Point p0, Point p1) {
        Double temp;
        final Set<Point> intersections = new HashSet<>();
        final List<Point> completeIntersections;
        // When both ends are inside, no edge is crossed and the list is empty.
        if (contains(p0) && contains(p1)) {
            //Both points are inside, so no edge is crossed
            completeIntersections = new ArrayList<>();
        } else {
            // Each edge line gives at most one candidate, and a candidate counts only if it falls
            // within that edge's span.
            temp = getIntersectionWithVertical(p0, p1, this.minX);
            if (temp != null && between(temp, this.minY, this.maxY)) {
                final Point intersection = new Point(getSrs());
                intersection.setX(this.minX);
                intersection.setY(temp);
                intersections.add(intersection);
            }

            temp = getIntersectionWithVertical(p0, p1, this.maxX);
            if (temp != null && between(temp, this.minY, this.maxY)) {
                final Point intersection = new Point(getSrs());
                intersection.setX(this.maxX);
                intersection.setY(temp);
                intersections.add(intersection);
            }

            temp = getIntersectionWithHorizontal(p0, p1, this.minY);
            if (temp != null && between(temp, this.minX, this.maxX)) {
                final Point intersection = new Point(getSrs());
                intersection.setX(temp);
                intersection.setY(this.minY);
                intersections.add(intersection);
            }

            temp = getIntersectionWithHorizontal(p0, p1, this.maxY);
            if (temp != null && between(temp, this.minX, this.maxX)) {
                final Point intersection = new Point(getSrs());
                intersection.setX(temp);
                intersection.setY(this.maxY);
                intersections.add(intersection);
            }

            if (intersections.size() == 0) {
                //Nothing is included
                completeIntersections = new ArrayList<>();
            } else if (intersections.size() == 1) {
                //A single edge crossing.
                completeIntersections = new ArrayList<>();
                completeIntersections.addAll(intersections);
            } else if (intersections.size() == 2) {
                //The line is partially included; order the crossings by distance from p0.
                final Point[] arr = intersections.toArray(new Point[2]);
                final double distance1 =
                    (arr[0].x - p0.x) * (arr[0].x - p0.x) +
                        (arr[0].y - p0.y) * (arr[0].y - p0.y);
                final double distance2 =
                    (arr[1].x - p0.x) * (arr[1].x - p0.x) +
                        (arr[1].y - p0.y) * (arr[1].y - p0.y);
                if (distance1 < distance2) {
                    completeIntersections = new ArrayList<>();
                    completeIntersections.add(arr[0]);
                    completeIntersections.add(arr[1]);
                } else {
                    completeIntersections = new ArrayList<>();
                    completeIntersections.add(arr[1]);
                    completeIntersections.add(arr[0]);
                }
            } else {
                // A straight segment meeting more than two edge positions aborts the clip with
                // this exception.
                final String message =
                    "A line segment intersected an envelope more then twice: "
                        + "p1:" + p0 + " p2:" + p1 + " envelope:" + this;
                throw new RuntimeException(message);
            }

        }
        return completeIntersections;
    }

    /**
     * Method between.
     *
     * @param test   double
     * @param bound1 double
     * @param bound2 double
     * @return boolean
     */
    private static boolean between(double test, double bound1, double bound2) {
        // The test is inclusive and the bounds may come in either order: between(5, 10, 0) is
        // true.
        return (test <= bound1 && test >= bound2) || (test >= bound1 && test <= bound2);
    }

    /**
     * Method getIntersectionWithVertical.
     *
     * @param p0   Point
     * @param p1   Point
     * @param xLoc double
     * @return Double
     */
    private static Double getIntersectionWithVertical(Point p0, Point p1, double xLoc) {
        Double r;

        final double newX0 = p0.x;
        final double newX1 = p1.x;

        // Null means both ends lie strictly on one side of the line x = xLoc. Otherwise the result
        // is the line through p0 and p1 evaluated at xLoc. Example: (2,3)→(4,7) at xLoc = 3 gives
        // slope 2 and y = 5.
        if ((newX0 < xLoc && newX1 < xLoc) || (newX0 > xLoc && newX1 > xLoc)) {
            r = null;
        } else {

            final double newY0 = p0.y;
            final double newY1 = p1.y;

            // A segment lying along x = xLoc divides by zero. The infinite or NaN slope times 0
            // gives NaN, which fails between, so an edge the segment runs along reports no
            // crossing.
            final double slope = (newY1 - newY0) / (newX1 - newX0);

            final double yIntercept = slope * (xLoc - newX0) + newY0;

            r = yIntercept;
        }

        return r;
    }

    /**
     * Method getIntersectionWithHorizontal.
     *
     * @param p0   Point
     * @param p1   Point
     * @param yLoc double
     * @return Double
     */
    private static Double getIntersectionWithHorizontal(Point p0, Point p1, double yLoc) {
        Double r;

        final double newY0 = p0.y;
        final double newY1 = p1.y;

        // Same rule as the vertical case with the axes swapped. Example: (2,3)→(4,7) at yLoc = 5
        // gives slope 0.5 and x = 3.
        if ((newY0 < yLoc && newY1 < yLoc) || (newY0 > yLoc && newY1 > yLoc)) {
            r = null;
        } else {

            final double newX0 = p0.x;
            final double newX1 = p1.x;

            final double slope = (newX1 - newX0) / (newY1 - newY0);

            final double xIntercept = slope * (yLoc - newY0) + newX0;

            r = xIntercept;
        }
        return r;
    }

    /**
     * Method contains.
     *
     * @param point Point
     * @return boolean
     */
    @Override
    public boolean contains(Point point) {
        // Points on the border count as inside.
        return !(point.x > maxX) && !(point.x < minX) && !(point.y > maxY) && !(point.y < minY);
    }

    /**
     * Method contains.
     *
     * @param geom Geometry
     * @return boolean
     */
    public final boolean contains(Geometry geom) {
        // Point and LineString are tested vertex by vertex. Because the box is convex, all
        // vertices inside means all segments inside.
        boolean valid = false;
        if (geom instanceof Point) {
            valid = contains((Point) geom);
        } else if (geom instanceof LineString) {
            final LineString ls = (LineString) geom;
            final List<Point> points = ls.getPoints();
            if (points != null && !points.isEmpty()) {
                // One vertex outside ends the test with false; a null or empty point list also
                // gives false.
                for (Point point : ls.getPoints()) {
                    if (contains(point)) {
                        continue;
                    }

                    //A point is out.
                    valid = false;
                    return valid;
                }
                valid = true;
            } else {
                //It is an empty line string, so it is always false.
                return valid;
            }
        } else if (geom instanceof Polygon) {
            final Polygon p = (Polygon) geom;
            // The shell must be contained, and then each hole is tested through this same method.
            if (!contains(p.getShell())) {
                return valid;
            }
            final Collection<Geometry> holes = p.getHoles();
            if (holes != null && !holes.isEmpty()) {
                for (Geometry hole : holes) {
                    if (contains(hole)) {
                        continue;
                    }
                    //A hole is outside
                    valid = false;
                    return valid;
                }
                valid = true;
            } else {
                valid = true;
            }
        } else {
            // Any other type, and null, gives true here.
            valid = true;
        }
        return valid;
    }

    /**
     * Method toString.
     *
     * @return String
     */
    @Override
    public String toString() {
        return "Envelope[SRS:" + srs + " MaxX:" + maxX + " MaxY:" + maxY +
            " MinX:" + minX + " MinY:" + minY + "]";
    }

    /**
     * Method clone.
     *
     * @return Object
     */
    @Override
    public Object clone() {
        // Copies the four bounds onto a fresh envelope that shares the same SRS reference; the
        // points list is not copied.
        final Envelope env = new Envelope(srs);
        env.maxX = this.maxX;
        env.maxY = this.maxY;
        env.minX = this.minX;
        env.minY = this.minY;
        return env;
    }

    /**
     * Method getCentroid.
     *
     * @return Point
     */
    @Override
    @ScriptCallable
    public Point getCentroid() {
        // The midpoint of each axis: bounds [0,10] x [2,6] give (5,4).
        final double width = this.maxX - this.minX;
        final double height = this.maxY - this.minY;
        return new Point(srs, this.minX + width / 2d, this.minY + height / 2d);
    }

    /**
     * Method getPoints.
     *
     * @return List&lt;Point&gt;
     */
    @Override
    public final List<Point> getPoints() {
        // Built from the bounds on every call as NW, SW, SE, NE, without repeating the first
        // corner, so edits to the returned list do not reach the envelope.
        final List<Point> l = new ArrayList<>();
        l.add(new Point(srs, minX, maxY));
        l.add(new Point(srs, minX, minY));
        l.add(new Point(srs, maxX, minY));
        l.add(new Point(srs, maxX, maxY));
        return l;
    }

    /**
     * Method setPoints.
     *
     * @param points List&lt;Point&gt;
     */
    @Override
    public final void setPoints(List<Point> points) {
        // The first point seeds all four bounds and later points only widen them, so old bounds
        // are discarded. An empty list leaves the bounds unchanged, the list itself is not stored,
        // and a null list throws NullPointerException at the loop.
        boolean preset = false;
        for (Point p : points) {
            if (!preset) {
                preset = true;
                minX = p.x;
                maxX = p.x;
                minY = p.y;
                maxY = p.y;
            } else {
                include(p);
            }
        }
    }

    /**
     * Method equals.
     *
     * @param object the equals object of this object.
     * @return boolean true if the objects represent the same portion of the surface of the earth, false otherwise.
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (object instanceof Envelope) {
            final Envelope envelope = (Envelope) object;
            // The SRS values must both be null or be equal.
            if (envelope.getSrs() == null ? srs == null : (srs != null && envelope.getSrs().equals(srs))) {
                // Each bound may differ by less than an absolute 1e-10.
                if ((Math.abs(envelope.maxX - maxX) < 1.0E-10)
                    && (Math.abs(envelope.maxY - maxY) < 1.0E-10)
                    && (Math.abs(envelope.minX - minX) < 1.0E-10)
                    && (Math.abs(envelope.minY - minY) < 1.0E-10)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method hashCode.
     *
     * @return int
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = 17;
        // Only the SRS is hashed: equals compares the bounds within a tolerance, so envelopes that
        // it finds equal may have slightly different bounds.
        if (srs != null) {
            result = 31 * result + srs.hashCode();
        }
        return result;
    }
}
