/*
 * Stores a grid of points and answers centroid and point-list queries through its outer boundary,
 * which getPerimeter builds as a LinearRing. contains is not supported.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public final class Mesh extends Geometry {

    private static final long serialVersionUID = 5650909202836943546L;

    private Point[][] points;

    private Mesh(SRS srs) {
        super(srs);
    }

    @Override
    @ScriptCallable
    public final String getType() {
        return "Mesh";
    }

    public final Point[][] getPoints() {
        return points;
    }

    @Override
    public final String toString() {
        return "Mesh[SRS:" + srs + " POINTS:" + Arrays.deepToString(points) + "]";
    }

    public final Object clone() {
        // Make a deep copy
        Mesh clone = new Mesh(this.srs);
        if (points != null) {
            // Both dimensions come from row 0, so every row is taken to be as long as the first,
            // and every cell must be non-null.
            int[] dimensions = new int[2];
            dimensions[0] = this.points.length;
            dimensions[1] = this.points[0].length;
            clone.points = (Point[][]) Array.newInstance(Point.class, dimensions);
            for (int i = 0; i < this.points.length; i++) {
                for (int j = 0; j < this.points[0].length; j++) {
                    clone.points[i][j] = (Point) this.points[i][j].clone();
                }
            }
        }
        return clone;
    }

    @Override
    @ScriptCallable
    public final Point getCentroid() {
        return getPerimeter().getCentroid();
    }

    public final LinearRing getPerimeter() {
        LinearRing perimeter = new LinearRing(srs);

        List<Point> pointList = new ArrayList<Point>();
        // Each of the four walks includes its corner points, so every corner appears twice. For
        // [[a,b],[c,d]] the list is a,b,b,d,d,c,c,a. setPoints then drops the final a because it
        // equals the first, and the remaining zero-length edges add nothing to the ring's
        // centroid.
        for (int i = 0; i < points[0].length; i++) {
            pointList.add(points[0][i]);
        }
        for (int i = 0; i < points.length; i++) {
            pointList.add(points[i][points[i].length - 1]);
        }
        for (int i = points[points.length - 1].length - 1; i >= 0; i--) {
            pointList.add(points[points.length - 1][i]);
        }
        for (int i = points.length - 1; i >= 0; i--) {
            pointList.add(points[i][0]);
        }

        perimeter.setPoints(pointList);
        return perimeter;
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public final boolean contains(Point coordinate) {
        throw new UnsupportedOperationException("contains is unsupported for Mesh");
    }

    @Override
    @ScriptCallable
    public final String toPresentationString() {
        return toString();
    }

    @Override
    public final List<Point> getPointList() {
        // This returns the perimeter ring's list, not the interior grid points.
        return getPerimeter().getPointList();
    }
}
