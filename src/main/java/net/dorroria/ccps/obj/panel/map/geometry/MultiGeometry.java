/*
 * Groups member geometries and answers queries by delegating to them: contains is true when any
 * member contains the point, getPointList concatenates the members' lists, and getCentroid
 * averages the members' centroids. setPoints edits coordinates as one flat list. The private
 * getPoints flattens the members in iteration order, setPoints writes the new values onto those
 * points, and setCopiedPoints pushes copied values back into their members. Both passes must walk
 * the geometries in the same order and consume the same number of points per member.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public final class MultiGeometry extends Geometry {

    private static final long serialVersionUID = -4130964170979894001L;

    Collection<Geometry> geometries;

    private MultiGeometry(SRS srs) {
        this(srs, new ArrayList<Geometry>());
    }

    public MultiGeometry(SRS srs, Collection<Geometry> geometries) {
        super(srs);
        this.geometries = geometries;
        setSrs(srs);
    }

    public final Collection<Geometry> getGeometries() {
        return geometries;
    }

    public final void setGeometries(Collection<Geometry> geometries) {
        if (geometries != null) {
            this.geometries = geometries;
        } else {
            throw new IllegalArgumentException("Cannot set geometries to null.");
        }
    }

    public final Object clone() {
        // Make a deep copy
        MultiGeometry clone = new MultiGeometry(this.srs);
        if (geometries != null) {
            clone.geometries = new ArrayList<Geometry>(geometries.size());
            for (Geometry geometry : geometries) {
                clone.geometries.add((Geometry) geometry.clone());
            }
        }
        return clone;
    }

    @Override
    @ScriptCallable
    public final Point getCentroid() {
        if (geometries == null || geometries.isEmpty()) {
            return null;
        } else if (geometries.size() == 1) {
            // A single member returns its own centroid, while several members are averaged without
            // weighting: centroids (0,0) and (4,2) give (2,1). A null member centroid is skipped
            // by LineString.getCentroid, and if every member centroid is null that call throws
            // IllegalStateException.
            return geometries.iterator().next().getCentroid();
        } else {
            // There are multiple geometries - need to compute centroid
            List<Point> points = new ArrayList<Point>();
            for (Geometry geometry : geometries) {
                points.add(geometry.getCentroid());
            }
            // The average is expressed in the first member's SRS, not in this collection's SRS.
            LineString pseudoLine = new LineString(geometries.iterator().next().getSrs(), points);
            return pseudoLine.getCentroid();
        }
    }

    @Override
    public final String toString() {
        String geomertyString = "";
        for (Geometry geometry : geometries) {
            // Commas inside member strings become semicolons so the " , " separator stays
            // distinct, and the final separator is cut off by removing three characters.
            geomertyString = geomertyString + geometry.toString().replace(',', ';') + " , ";
        }
        if (geomertyString.length() >= 3) {
            geomertyString = geomertyString.substring(0, geomertyString.length() - 3);
        }
        return "MultiGeometry[SRS:" + srs + " GEOMETRIES:[" + geomertyString + "]]";
    }

    @Override
    @ScriptCallable
    public final String getType() {
        return "MultiGeometry";
    }

    @Override
    public final boolean contains(Point point) {
        for (Geometry geometry : geometries) {
            if (geometry.contains(point)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @ScriptCallable
    public final String toPresentationString() {
        return toString();
    }

    @Override
    public final List<Point> getPointList() {
        List<Point> points = new ArrayList<Point>();
        for (Geometry geometry : geometries) {
            for (Point point : geometry.getPointList()) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Copies X and Y onto the points from getPoints() by position, so the new list must follow the
     * same order. Envelope and circle members, which getPoints() gives as copies, are then set from
     * their points. A size mismatch changes nothing.
     */
    public final void setPoints(List<Point> points) {
        List<Point> ccwPoints = getPoints();
        // The flat list is rebuilt on every call, so its size always reflects the current members.
        if (points.size() != ccwPoints.size()) {
            return;
        }

        Iterator<Point> oldPointsIt = ccwPoints.iterator();
        Iterator<Point> newPointsIt = points.iterator();

        while (newPointsIt.hasNext()) {
            Point oldP = oldPointsIt.next();
            Point newP = newPointsIt.next();
            // Points from members that expose their live lists change directly here. Envelope and
            // circle entries are copies and reach their members only through setCopiedPoints.
            oldP.setX(newP.getX());
            oldP.setY(newP.getY());
        }
        // A fresh iterator is needed because the loop above has used up the first one.
        setCopiedPoints(ccwPoints.iterator());
    }

    /**
     * Walks the members in getPoints() order: an envelope takes its two corners, and a circle is
     * resampled around its centre with the radius out to its edge point.
     */
    private void setCopiedPoints(Iterator<Point> pointsIt) {
        for (Geometry geom : geometries) {
            if (geom instanceof Point) {
                pointsIt.next();
            } else if (geom instanceof Envelope) {
                ((Envelope) geom).setPoints(Arrays.asList(pointsIt.next(), pointsIt.next()));
            } else if (geom instanceof Circle) {
                // The radius is the edge point's X minus the centre's X, so a centre of (5,5) with
                // an edge point of (8,5) gives 3.
                Point center = pointsIt.next();
                ((Circle) geom).setPoints(new Circle(geom.getSrs(), center, pointsIt.next().getX() - center.getX()).getPoints());
            } else if (geom instanceof LineString || geom instanceof Polygon) {
                // Skips one point for each point in this member's list. For a LinearRing,
                // getPointList first strips a repeated closing point.
                for (int i = geom.getPointList().size(); i > 0; i--) {
                    pointsIt.next();
                }
            } else if (geom instanceof MultiGeometry) {
                ((MultiGeometry) geom).setCopiedPoints(pointsIt);
            }
        }
    }

    private List<Point> getPoints() {
        List<Point> points = new ArrayList<Point>();
        for (Geometry geom: geometries) {
            // The order of these branches decides which rule a member falls under. setCopiedPoints
            // checks the types in the same order, so both passes consume the same number of points
            // per member.
            if (geom instanceof Point) {
                points.add((Point) geom);
            } else if (geom instanceof Envelope) {
                synchronized (points) {
                Envelope env = (Envelope)geom;
                    points.add(new Point(env.getSrs(),env.getMinX(),env.getMinY()));
                    points.add(new Point(env.getSrs(),env.getMaxX(),env.getMaxY()));
                }
            } else if (geom instanceof Circle) {
                Circle circle = (Circle) geom;
                Point center = circle.getCentroid();
                points.add(new Point(circle.getSrs(),center.getX(),center.getY()));
                // The second circle entry sits on the circle's right edge at the centre's height,
                // and setCopiedPoints turns it back into a radius.
                points.add(new Point(circle.getSrs(),circle.getEnvelope().getMaxX(),center.getY()));
            } else if (geom instanceof LineString) {
                points.addAll(((LineString) geom).getPoints());
            } else if (geom instanceof Polygon) {
                points.addAll(((Polygon) geom).getPoints());
            } else if (geom instanceof MultiGeometry) {
                points.addAll(((MultiGeometry) geom).getPoints());
            }
        }
        return points;
    }
}
