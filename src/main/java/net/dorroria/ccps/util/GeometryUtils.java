/*
 * Static geometry helpers, most exposed to scripts through @ScriptCallable: building EPSG:4326
 * points and envelopes, type tests, WKT output, circle detection and measurement. Metric lengths
 * come from measureDistanceBetweenPointsInMeters, which converts points to EPSG:4326 and sums
 * Vincenty distances on the WGS84 ellipsoid. The line-measuring methods first densify EPSG:4326
 * lines with geodesic interpolation, then sum those distances. Snapping and along-line positions
 * rely on _projectPoint, which finds the nearest point of one segment in planar coordinate units
 * and returns it through a three-slot array. getClosestVertex combines these to pick a sharp
 * vertex near a point, or near a position along a route.
 */
package net.dorroria.ccps.util;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;

import org.json.JSONException;

public class GeometryUtils {

    /**
     * True only when the geometry's envelope reaches or passes every edge of its SRS projection
     * bounds; a null geometry or envelope gives false.
     */
    @ScriptCallable
    public static Boolean isGeometryWorldExtents(Geometry geometry) {
        if (null != geometry) {
            Envelope env = geometry.getEnvelope();
            if (null != env) {
                Envelope projBounds = geometry.getSrs().getProjectionInfo().bounds;
                return (env.getMaxX() >= projBounds.maxX && env.getMinX() <= projBounds.minX &&
                        env.getMaxY() >= projBounds.maxY && env.getMinY() <= projBounds.minY) ?
                        true : false;
            }
        }
        return false;
    }

    @ScriptCallable
    public static Envelope createNewEnvelope() {
        return new Envelope(SRS.EPSG4326);
    }

    @ScriptCallable
    public static Point createNewPointFromDecimal(Number lat, Number lon) {
        // Point takes x before y, so longitude is passed first and latitude second.
        return new Point(SRS.EPSG4326, lon.doubleValue(), lat.doubleValue());
    }

    /**
     * The sign comes from the degree values only; minutes and seconds are added as magnitudes and
     * may be null, in which case they count as zero.
     */
    @ScriptCallable
    public static Point createNewPointFromDMS(Number latDegNum, Number latMinNum, Number latSecNum,
                                              Number lonDegNum, Number lonMinNum, Number lonSecNum) {
        int latDeg = latDegNum.intValue();
        // latDir is +1 or -1, and 1 when degrees are zero; multiplying turns latDeg into its
        // absolute value.
        int latDir = latDeg != 0 ? latDeg / Math.abs(latDeg) : 1;
        latDeg *= latDir;

        int latMin = 0;
        double latSec = 0;
        if (latMinNum != null)
            latMin = latMinNum.intValue();
        if (latSecNum != null)
            latSec = latSecNum.doubleValue();

        int lonDeg = lonDegNum.intValue();
        int lonDir = lonDeg != 0 ? lonDeg / Math.abs(lonDeg) : 1;
        lonDeg *= lonDir;

        int lonMin = 0;
        double lonSec = 0;
        if (lonMinNum != null)
            lonMin = lonMinNum.intValue();
        if (lonSecNum != null)
            lonSec = lonSecNum.doubleValue();

        // For -12° 30' 0", latDir is -1 and latDeg is 12, so lat = -(12 + 1800/3600) = -12.5.
        double lat = latDir * (latDeg + (latMin * 60 + latSec) / 3600.0);
        double lon = lonDir * (lonDeg + (lonMin * 60 + lonSec) / 3600.0);

        return new Point(SRS.EPSG4326, lon, lat);
    }

    @ScriptCallable
    public static boolean isPoint(Geometry geom) {
        return (geom != null) && (geom instanceof Point);
    }

    @ScriptCallable
    public static boolean isLine(Geometry geom) {
        // A closed LineString, such as a ring, is not counted as a line.
        return (geom != null) &&
                (geom instanceof LineString) &&
                (!geom.isClosed());
    }

    /**
     * A final point equal to the first is not counted, so five points closing back on the first
     * give 4; null gives 0.
     */
    public static int countPoints(List<net.dorroria.ccps.obj.panel.map.geometry.Point> points) {
        int count = 0;

        if (points != null) {
            count = points.size();
            if ((points.size() > 1) && (points.get(0).equals(points.get(points.size() - 1)))) {
                count -= 1;
            }
        }

        return count;
    }

    @ScriptCallable
    public static String asWKTString(Geometry geometry) {
        // A null geometry, or any RuntimeException from conversion or encoding, yields null
        // instead of a string.
        try {
            if (geometry == null) {
                return null;
            }

            // Output is always in EPSG:4326 coordinates, so other SRSs are converted first.
            if (!SRS.EPSG4326.equals(geometry.getSrs())) {
                geometry = Converter.convert(geometry, SRS.EPSG4326);
            }

            WKTEncoder wktEncoder = new WKTEncoder(geometry);
            return wktEncoder.asWKT();

        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A Circle is returned as is. A closed shape of at least 20 points counts as a circle when
     * each vertex's ground distance from the centroid is within 0.01 m of the first vertex's
     * distance; a new Circle is then built from the same point list. Anything else gives null.
     */
    @ScriptCallable
    public static Circle getCircleIfCircle(Geometry geom) {
        if (geom instanceof Circle) {
            return (Circle) geom;
        } else if (geom.isClosed() && geom.getPointList().size() >= 20) {
            double maxDifference = 0.01;
            boolean isCircle = true;

            Point centroid = geom.getCentroid();
            // Reference radius in meters: the repeated centroid adds a zero-length leg, so this is
            // the distance from the centroid to the first vertex.
            double radius = GeometryUtils.measureDistanceBetweenPointsInMeters(centroid, centroid, geom.getPointList().get(0));
            for (int i = 1; i < geom.getPointList().size(); i++) {
                double measuredRadius = GeometryUtils.measureDistanceBetweenPointsInMeters(centroid, geom.getPointList().get(i));
                if (Math.abs(radius - measuredRadius) > maxDifference) {
                    isCircle = false;
                    break;
                }
            }
            if (isCircle) {
                return new Circle(geom.getSrs(), geom.getPointList());
            }
        }
        return null;
    }

    public static double measureDistanceBetweenPointsInMeters(List<Point> points) {
        return measureDistanceBetweenPointsInMeters(points.toArray(new Point[0]));
    }

    /**
     * Converts each point to EPSG:4326 (y latitude, x longitude) and sums WGS84 Vincenty distances
     * between consecutive points. Null, empty or one-point input gives 0.
     */
    public static double measureDistanceBetweenPointsInMeters(Point... points) {
        if (points == null || points.length <= 0) {
            return 0D;
        }
        Point lastPoint = null;
        double total = 0;
        for (Point curPoint : points) {
            if (lastPoint != null) {
                Point geoP2 = (Point) Converter.convert(curPoint, SRS.EPSG4326);
                total += SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lastPoint.getY(), lastPoint.getX(), geoP2.getY(), geoP2.getX());
                // Keeping the converted point means each point is converted only once.
                lastPoint = geoP2;
            } else {
                lastPoint = (Point) Converter.convert(curPoint, SRS.EPSG4326);
            }
        }
        return total;
    }

    /**
     * Ground distance from the line's start to where the point meets it. Segments are walked in
     * order, adding full lengths until one passes within the threshold of the point; then only the
     * part up to the projected point is added. If no segment is close enough, the whole line
     * length is returned.
     */
    public static double measureDistanceAlongLineToPointInMeters(LineString line, Point point) {

        // EPSG:4326 lines are densified with geodesic interpolation before walking, and the
        // threshold below is then compared in degrees.
        if (line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }

        final List<Point> linePoints = line.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return 0D;
        }

        // The point is converted to the line's SRS because _projectPoint compares planar
        // coordinates of that SRS.
        if (!point.getSrs().equals(line.getSrs())) {
            point = (Point) Converter.convert(point, line.getSrs());
        }

        double distance = 0D;
        double[] vals = new double[3];
        Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        for (int i = 0; i < linePointArray.length - 1; i++) {
            final Point pt1 = linePointArray[i];
            final Point pt2 = linePointArray[i + 1];
            _projectPoint(pt1, pt2, point, vals);
            // The threshold is in the line's coordinate units, so EPSG:4326 lines use a far
            // smaller value than other SRSs.
            final double threshold = line.getSrs().equals(SRS.EPSG4326) ? 0.00000001 : 0.0011131949079327356;
            if (vals[2] < threshold) {
                final Point projPoint = new Point(line.getSrs(), vals[0], vals[1]);
                distance += measureDistanceBetweenPointsInMeters(pt1, projPoint);
                return distance;
            } else {
                distance += measureDistanceBetweenPointsInMeters(pt1, pt2);
            }
        }

        return distance;
    }

    /**
     * Mirror of the forward measure. It starts from routeLength and walks segments from the end
     * backwards, subtracting lengths until the point is reached. With routeLength 1000 and the
     * point 300 m before the end, the result is 700. The result matches a forward position only
     * when routeLength equals the line's measured length.
     */
    public static double reverseMeasureDistanceAlongLineToPointInMeters(LineString line, Point point, double routeLength) {

        if (line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }

        final List<Point> linePoints = line.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return 0D;
        }

        if (!point.getSrs().equals(line.getSrs())) {
            point = (Point) Converter.convert(point, line.getSrs());
        }

        double distance = routeLength;
        double[] vals = new double[3];
        for (int i = linePoints.size() - 2; i >= 0; i--) {
            // pt1 is the later vertex, so the partial distance is measured from the end side.
            final Point pt1 = linePoints.get(i + 1);
            final Point pt2 = linePoints.get(i);
            _projectPoint(pt1, pt2, point, vals);
            final double threshold = line.getSrs().equals(SRS.EPSG4326) ? 0.00000001 : 0.0011131949079327356;
            if (vals[2] < threshold) {
                final Point projPoint = new Point(line.getSrs(), vals[0], vals[1]);
                distance -= measureDistanceBetweenPointsInMeters(pt1, projPoint);
                return distance;
            } else {
                distance -= measureDistanceBetweenPointsInMeters(pt1, pt2);
            }
        }

        return distance;
    }

    /**
     * Snaps the point to the nearest location on the line by keeping the smallest segment
     * distance; on a tie the earlier segment is kept. A LinearRing also tests its closing segment
     * from the last vertex back to the first. An empty line gives null, and the result is in the
     * line's SRS.
     */
    public static Point projectPointOntoLine(Point sourcePoint, LineString lineString) {
        final List<Point> linePoints = lineString.getPoints();

        if (linePoints == null || linePoints.isEmpty()) {
            return null;
        }
        if (!sourcePoint.getSrs().equals(lineString.getSrs())) {
            sourcePoint = (Point) Converter.convert(sourcePoint, lineString.getSrs());
        }

        double snapX = 0D;
        double snapY = 0D;
        // Starting at MAX_VALUE lets any finite segment distance replace it.
        double dist = Double.MAX_VALUE;
        double vals[] = new double[3];

        Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        for (int i = 0; i < linePointArray.length; i++) {
            final Point pt1 = linePointArray[i];
            final Point pt2;
            if (i == linePointArray.length - 1) {
                if (lineString instanceof LinearRing) {
                    pt2 = linePointArray[0];
                } else {
                    break;
                }
            } else {
                pt2 = linePointArray[i + 1];
            }

            _projectPoint(pt1, pt2, sourcePoint, vals);
            if (vals[2] < dist) {
                dist = vals[2];
                snapX = vals[0];
                snapY = vals[1];
            }
        }

        return new Point(sourcePoint.getSrs(), snapX, snapY);
    }

    /**
     * Writes the point of segment pt1-pt2 nearest sourcePoint, and its planar distance, into
     * vals[0..2]. pos is the position of the perpendicular foot along the infinite line: for
     * (0,0)-(10,0) and source (4,3), pos = 40/100 = 0.4, foot (4,0), distance 3.
     */
    private static void _projectPoint(Point pt1, Point pt2, Point sourcePoint, double[] vals) {
        final double minX = Math.min(pt1.getX(), pt2.getX());
        final double maxX = Math.max(pt1.getX(), pt2.getX());
        final double minY = Math.min(pt1.getY(), pt2.getY());
        final double maxY = Math.max(pt1.getY(), pt2.getY());
        final double pos = ((sourcePoint.getY() - pt1.getY()) * (pt2.getY() - pt1.getY())
                + (sourcePoint.getX() - pt1.getX()) * (pt2.getX() - pt1.getX())) /
                ((pt2.getY() - pt1.getY()) * (pt2.getY() - pt1.getY()) + (pt2.getX() - pt1.getX()) * (pt2.getX() - pt1.getX()));
        double x = pt1.getX() + (pt2.getX() - pt1.getX()) * pos;
        double y = pt1.getY() + (pt2.getY() - pt1.getY()) * pos;
        double dist;

        // If the foot lies outside the segment's bounding box, the nearer endpoint is used, and
        // pt2 on a tie. A zero-length segment makes pos NaN, so every comparison is false and it
        // also falls to the endpoint branch.
        boolean withinRect = (x >= minX && x <= maxX) && (y >= minY && y <= maxY);
        if (withinRect) {
            dist = distance(sourcePoint.getX(), x, sourcePoint.getY(), y);
        } else {
            double dist1 = distance(sourcePoint, pt1);
            double dist2 = distance(sourcePoint, pt2);
            if (dist1 < dist2) {
                dist = dist1;
                x = pt1.getX();
                y = pt1.getY();
            } else {
                dist = dist2;
                x = pt2.getX();
                y = pt2.getY();
            }
        }

        vals[0] = x;
        vals[1] = y;
        vals[2] = dist;
    }

    public static double distance(Point pt1, Point pt2) {
        return distance(pt1.getX(), pt2.getX(), pt1.getY(), pt2.getY());
    }

    /**
     * Arguments are ordered x1, x2, y1, y2, not point by point.
     */
    private static double distance(final double x1, final double x2, final double y1, final double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Sums Vincenty lengths between consecutive vertices, after densifying EPSG:4326 lines; an
     * empty line gives 0.
     */
    public static double measureLineInMeters(LineString line) {
        if (line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }
        final List<Point> linePoints = line.getPoints();
        double distance = 0D;
        if (linePoints == null || linePoints.isEmpty()) {
            return 0D;
        }

        for (int i = 0; i < linePoints.size() - 1; i++) {
            distance += measureDistanceBetweenPointsInMeters(linePoints.get(i), linePoints.get(i + 1));
        }

        return distance;
    }

    /**
     * vertexMinAngle is in radians; a vertex is skipped when the line turns by less than this
     * there, and 0 turns the filter off.
     */
    public static PointWithAngle getClosestVertex(LineString lineString, Point point, double vertexMinAngle) {
        return getClosestVertex(lineString, point, vertexMinAngle, 0D, 0D, 0D, false);
    }

    /**
     * Uses a fixed 0.5 radian minimum turn and compares along-route distances, ignoring vertices
     * more than limit meters before the route end.
     */
    public static PointWithAngle getClosestVertexAlongLineLimited(LineString lineString, Point point,
                                                double pointDistanceAlongLine, double routeLength, double limit) {
        return getClosestVertex(lineString, point, 0.5, pointDistanceAlongLine, routeLength, limit, true);
    }

    private static PointWithAngle getClosestVertex(LineString lineString, Point point, double vertexMinAngle,
                                                   double pointDistanceAlongLine, double routeLength, double limit, boolean alongLine) {
        final List<Point> linePoints = lineString.getPoints();

        // An interior vertex needs a neighbour on each side, so fewer than three points give null.
        if (linePoints == null || linePoints.size() < 3) {
            return null;
        }
        if (!point.getSrs().equals(lineString.getSrs())) {
            point = (Point) Converter.convert(point, lineString.getSrs());
        }

        Point vertex = null;
        double vertexAngle = 0D;
        double distance = Double.MAX_VALUE;
        double p2Distance = 0D;

        final Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        // Walks interior vertices from the end of the line toward its start, so the along-line
        // limit can stop the loop at the first vertex beyond it.
        for (int i = linePointArray.length - 2; i > 0; i--) {
            final Point p1 = linePointArray[i - 1];
            final Point p2 = linePointArray[i];
            final Point p3 = linePointArray[i + 1];
            final double p12 = distance(p1, p2);
            final double p13 = distance(p1, p3);
            final double p23 = distance(p2, p3);
            // The law of cosines gives the interior angle at p2, which is π for a straight run. A
            // zero-length neighbouring segment divides by zero and yields NaN, which the filter
            // skips.
            final double angle = Math.acos((p12*p12 + p23*p23 - p13*p13) / (2*p12*p23));
            // Math.PI - angle is the turn at p2: a right-angle corner turns about 1.57 and passes
            // a 0.5 minimum, while a 0.2 bend is skipped.
            if (vertexMinAngle > 0D && (Double.isNaN(angle) || (Math.PI - angle) < vertexMinAngle)) {
                continue;
            }
            if (alongLine) {
                p2Distance = reverseMeasureDistanceAlongLineToPointInMeters(lineString, p2, routeLength);
                // With routeLength 1000 and limit 200, a vertex at 750 m is 250 m from the end, so
                // the search stops.
                if ((routeLength - p2Distance) > limit) {
                    break;
                }
            }
            // In along-line mode point itself is not compared, only pointDistanceAlongLine. Strict
            // less-than keeps the vertex nearer the line's end on ties.
            final double abs = alongLine ? Math.abs(pointDistanceAlongLine - p2Distance) : distance(point, p2);
            if (abs < distance) {
                vertex = p2;
                final double a1 = p2.getX() - p1.getX();
                final double a2 = p3.getX() - p2.getX();
                final double b1 = p2.getY() - p1.getY();
                final double b2 = p3.getY() - p2.getY();
                // Signed turn angle at p2: atan2(cross, dot) of the two segment vectors
                vertexAngle = Math.atan2(a1 * b2 - a2 * b1, a1 * a2 + b1 * b2);
                distance = abs;
            }
        }

        return (vertex == null) ? null :
                new PointWithAngle(vertex.getSrs(), vertex.getX(), vertex.getY(), vertexAngle);
    }

    /**
     * A Point that also carries the signed turn angle at the chosen vertex, in radians between -π
     * and π.
     */
    public static final class PointWithAngle extends Point {
        private static final long serialVersionUID = -6581214773162560763L;

        private double angle;

        public PointWithAngle(SRS srs, double x, double y, double angle) {
            super(srs, x, y);
            this.angle = angle;
        }

        public final double getAngle() {
            return angle;
        }
    }
}
