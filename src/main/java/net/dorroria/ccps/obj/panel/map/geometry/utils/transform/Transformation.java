/*
 * Maps any supported geometry through a point mapping that a subclass supplies. apply(Geometry)
 * dispatches on the runtime type, copies the input by clone, and sends each vertex, and each part
 * recursively, through the abstract apply(Point). It then returns the copy, or a new Quadrilateral
 * for an envelope. Each rebuilt point, hole and child geometry has its SRS cleared. Afterwards the
 * top-level result takes the input's SRS if it carries none of its own.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Mesh;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * All transformations are derived from this class.
 *
 */
public abstract class Transformation {

    public final Geometry apply(Geometry geometry) {
        // Captured before dispatch so it can be put back on the result; a null geometry leaves it
        // null and then reaches the unsupported-type exception, since instanceof is false for
        // null.
        SRS comparisonSRS = null;
        if (geometry != null) {
            comparisonSRS = geometry.getSrs();
        }
        Geometry result = null;
        if (geometry instanceof Point) {
            result = apply((Point) geometry);
        } else if (geometry instanceof Envelope) {
            LineString ls = (LineString) geometry.clone();
            List<Point> newPoints = new ArrayList<Point>();
            for (Point workingPoint : ls.getPoints()) {
                Point newPoint = apply(workingPoint);
                newPoint.setSrs(null);
                newPoints.add(newPoint);
            }
            result = new Quadrilateral(null, newPoints);
        } else if (geometry instanceof LineString) {
            LineString ls = (LineString) geometry.clone();
            List<Point> newPoints = new ArrayList<Point>();
            for (Point workingPoint : ls.getPoints()) {
                Point newPoint = apply(workingPoint);
                newPoint.setSrs(null);
                newPoints.add(newPoint);
            }
            // The clone keeps the rest of the original line string's state, and only its point
            // list is replaced.
            ls.setPoints(newPoints);
            result = ls;
        } else if (geometry instanceof Polygon) {
            Polygon ret = (Polygon) geometry.clone();
            // The shell goes back through apply(Geometry); unlike holes and child geometries, its
            // SRS is not cleared here, so it keeps whatever that recursive call set.
            ret.setShell((LinearRing) apply(ret.getShell()));
            if (ret.getHoles() != null) {
                // Holes are gathered into a new set and then moved into the polygon's own
                // collection, so that collection object is kept; holes equal under equals collapse
                // to one in the HashSet.
                Set<Geometry> newHoles = new HashSet<Geometry>();
                for (Geometry workingHole : ret.getHoles()) {
                    Geometry newHole = apply(workingHole);
                    newHole.setSrs(null);
                    newHoles.add(newHole);
                }
                ret.getHoles().clear();
                ret.getHoles().addAll(newHoles);
            }
            result = ret;
        } else if (geometry instanceof MultiGeometry) {
            MultiGeometry ret = (MultiGeometry) geometry.clone();
            if (ret.getGeometries() != null) {
                // Children are rebuilt in their original order, then copied back into the clone's
                // own collection.
                List<Geometry> newGeometries = new ArrayList<Geometry>();
                for (Geometry workingGeometry : ret.getGeometries()) {
                    Geometry newGeometry = apply(workingGeometry);
                    newGeometry.setSrs(null);
                    newGeometries.add(newGeometry);
                }
                ret.getGeometries().clear();
                ret.getGeometries().addAll(newGeometries);
            }
            result = ret;
        } else if (geometry instanceof Mesh) {
            Mesh toTransform = (Mesh) geometry.clone();
            Point[][] points = toTransform.getPoints();
            // Points are replaced in place in the clone's array, row by row, taking every row's
            // width from row 0.
            for (int row = 0; row < points.length; row++) {
                for (int col = 0; col < points[0].length; col++) {
                    Point transform = apply(points[row][col]);
                    transform.setSrs(null);
                    points[row][col] = transform;
                }
            }
            result = toTransform;
        } else {
            // Any other subtype, or null, ends here.
            throw new IllegalArgumentException("Geometry " + geometry
                    + " is not of a supported type.");
        }
        // Only fills in a missing SRS; a result that already carries one keeps it.
        if (result != null && result.getSrs() == null) {
            result.setSrs(comparisonSRS);
        }
        return result;
    }

    /**
     * Supplies the actual mapping; every branch above calls it once per vertex.
     */
    abstract protected Point apply(Point geometry);
}
