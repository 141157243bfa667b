package net.dorroria.ccps.obj.panel.map.geometry;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

/**
 * Geometry is an abstract class which represents all known types of objects
 * that can be expressed in geographic coordinates. It is serializable and
 * cloneable. Subclasses must implement specific coordinate expressions,
 * containment tests, centroid determination and a human-readable String.
 */
public abstract class Geometry implements Serializable, Cloneable {

    /**
     * Cached orientation. It stays null until the first isCCW() call and is written only there, so
     * later changes to the points do not update it.
     */
    private Boolean isCCW;

    protected GeometryType type;

    public static enum GeometryType {

        Point, Polygon, LineString;
    }

    protected Geometry() {
    }

    protected SRS srs;

    public Geometry(SRS srs) {
        setSrs(srs);
    }

    @ScriptCallable
    public SRS getSrs() {
        return srs;
    }

    private static final long serialVersionUID = 4856635321103104454L;

    /**
     * After this call srs is never null, because a null argument becomes SRS.NONE. The no-argument
     * constructor skips this, so srs stays null there.
     */
    public final void setSrs(SRS srs) {
        this.srs = (srs == null) ? SRS.NONE : srs;
    }

    /**
     * Builds a new Envelope on every call, sized by including this geometry.
     */
    public final Envelope getEnvelope() {
        Envelope result = new Envelope(srs);
        result.include(this);
        return result;
    }

    public Set<Geometry> intersect(Geometry geometry, Set<Geometry> result) {
        throw new UnsupportedOperationException("Intersect not yet implemented.");
    }

    @ScriptCallable
    public boolean isClosed() {
        return false;
    }

    /**
     * Counts the turn direction at every vertex using the sign of the 2D cross product. More left
     * turns than right turns gives true. A tie, including all-collinear points, gives false.
     * Example: for (0,0),(1,0),(0,1), the turn at (1,0) is 1*1 - 0*(-1) = 1, which counts as a
     * left turn.
     */
    public final Boolean isCCW() {
        if (isCCW == null) {
            List<Point> pointList = getPointList();
            int ccw = 0;
            int size = pointList.size();

            if (size < 3) {
                // A line can be considered both CW or CCW
                isCCW = false;
            } else {
                int i, j, k;
                double z;

                for (i = 0; i < size; i++) {
                    // The modulo wraps the indexes, so the last two turns reuse the first points
                    // and the closing edge is counted.
                    j = (i + 1) % size;
                    k = (i + 2) % size;
                    z = (pointList.get(j).getX() - pointList.get(i).getX()) * (pointList.get(k).getY() - pointList.get(j).getY());
                    z -= (pointList.get(j).getY() - pointList.get(i).getY()) * (pointList.get(k).getX() - pointList.get(j).getX());
                    if (z < 0) {
                        ccw--;
                    } else if (z > 0) {
                        ccw++;
                    }
                }

                if (ccw > 0) {
                    isCCW = true;
                } else {
                    isCCW = false;
                }
            }
        }
        return isCCW;
    }

    /**
     * Get a deep (cloned) copy of the current Geometry.
     *
     * @return A clone Geometry
     */
    @Override
    public abstract Object clone();

    /**
     * Determine if this Geometry contains the supplied point.
     *
     * @param point The point to search for
     * @return true if point is contained by this Geometry
     */
    public abstract boolean contains(Point point);

    /**
     * Get the centroid of this Geometry. Not all Geometries will implement
     * this to provide a meaningful value. For example, some fail on
     * disconnected input sets or are meaningless for lowest-dimension / empty
     * objects
     *
     * @return The centroid Point
     */
    @ScriptCallable
    public abstract Point getCentroid();

    /**
     * Get a human readable / human presentable String representation of this
     * Geometry.
     *
     * @return A general String representation of this geometry
     */
    @ScriptCallable
    public abstract String toPresentationString();

    /**
     * Implements getPoints() in all instances.
     *
     * @return List<Point>
     */
    public abstract List<Point> getPointList();

    @ScriptCallable
    public abstract String getType();

    @Override
    public abstract String toString();
}
