/*
 * A single x,y coordinate that serves as its own centroid (as a clone) and as its own one-element
 * point list. Two equality rules exist: equals compares the SRS and exact coordinates, and
 * hashCode is built to match it, while equalsWithinTolerance allows a small absolute gap on each
 * axis. contains and intersect rest on equals or on the other geometry's contains, so they follow
 * these rules.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

public class Point extends Geometry {

    private static final long serialVersionUID = 5861707489183645026L;

    double x;

    double y;

    public Point(SRS srs) {
        this(srs, 0, 0);
    }

    public Point(SRS srs, double x, double y) {
        super(srs);
        type = GeometryType.Point;
        this.x = x;
        this.y = y;
    }

    /**
     * This leaves srs and type null and x and y at zero. toString and equals both allow a null
     * srs.
     */
    public Point() {
        super();
    }

    @ScriptCallable
    public double getX() {
        return x;
    }

    public final void setX(double x) {
        this.x = x;
    }

    @ScriptCallable
    public double getY() {
        return y;
    }

    public final void setY(double y) {
        this.y = y;
    }
    private StringBuilder sb;

    @Override
    public String toString() {
        // The builder is a field kept between calls and reset to zero length each time, so every
        // call builds from an empty buffer.
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.setLength(0);
        sb.append("(");
        if (srs != null) {
            sb.append("SRS:").append(srs).append(" ");
        }
        sb.append(x).append(",").append(y).append(")");
        return sb.toString();
    }

    @Override
    @ScriptCallable
    public String getType() {
        return "Point";
    }

    public Object clone() {
        // Make a deep copy
        Point clone = new Point(this.srs);
        clone.x = this.x;
        clone.y = this.y;
        return clone;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        return (Point) clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof Point) {
            boolean eqSRS;
            boolean eqX;
            boolean eqY;
            Point compare = (Point) obj;
            if (this.srs == null) {
                eqSRS = (compare.srs == null);
            } else {
                eqSRS = this.srs.equals(compare.srs);
            }
            // The comparison is exact: 0.1+0.2 and 0.3 differ by about 5.6e-17, so they are
            // unequal here but equal under equalsWithinTolerance. Because == is used, 0.0 equals
            // -0.0, and NaN never equals NaN.
            eqX = (this.x == compare.x);
            eqY = (this.y == compare.y);

            return eqSRS && eqX && eqY;
        } else {
            return false;
        }
    }

    public final boolean equalsWithinTolerance(Geometry other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (other instanceof Point) {
            boolean eqSRS;
            boolean eqX;
            boolean eqY;
            Point compare = (Point) other;
            if (this.srs == null) {
                eqSRS = (compare.srs == null);
            } else {
                eqSRS = this.srs.equals(compare.srs);
            }
            // The bound is absolute in the point's own units and inclusive, so it does not scale
            // with the size of the coordinates.
            eqX = (Math.abs(this.x - compare.x) <= 0.00000000001);
            eqY = (Math.abs(this.y - compare.y) <= 0.00000000001);

            return eqSRS && eqX && eqY;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 1554;
        hash = hash + ((this.srs != null) ? this.srs.hashCode() : 0);
        // The cast keeps only the low 32 bits of the bit pattern. Adding 0.0 turns -0.0 into 0.0,
        // which equals finds equal.
        hash = hash * 37 + (int) Double.doubleToLongBits(this.x + 0.0);
        hash = hash * 37 + (int) Double.doubleToLongBits(this.y + 0.0);

        return hash;
    }

    @Override
    public final Set<Geometry> intersect(Geometry geometry, Set<Geometry> result) {
        // Whether this point is added depends entirely on the other geometry's contains. The same
        // result set is returned, so one set can collect results across several calls.
        if (geometry.contains(this)) {
            result.add(this);
        }
        return result;
    }

    @Override
    public boolean contains(Point point) {
        // Containment reduces to equality, so the SRS must match as well as x and y.
        return this.equals(point);
    }

    @Override
    @ScriptCallable
    public String toPresentationString() {
        return toString();
    }

    @Override
    public final List<Point> getPointList() {
        List<Point> points = new ArrayList<Point>();
        // The list holds this point itself, so changing the element changes this Point.
        points.add(this);
        return points;
    }
}
