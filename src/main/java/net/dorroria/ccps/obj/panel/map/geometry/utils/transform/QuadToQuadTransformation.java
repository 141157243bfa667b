package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Matrix;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.Vector;

/**
 * QuadToQuad transformations collect a set of linear equations from the
 * corners of two quadrilaterals, solve them for their unknowns, then use
 * the resulting projective mapping to transform points. It uses the Matrix
 * and Vector classes and methods in this package.
 *
 */
public final class QuadToQuadTransformation extends Transformation{

    /** The forward mapping factors as a 3x3 matrix, applied to points in
     *  homogeneous coordinates. It is created one time during construction
     *  and applied as desired using the {@link #apply(Point)} method.
     *
     *  If you wish to use the inverted transformation, create another one
     *  with the quadrilaterals swapped.
     */
    private final Matrix forwardFactors;

    /**
     * Construct the object with source and destination information such
     * that it is now ready to perform transformations of points.
     * 
     * @param src The source quadrilateral
     * @param dst The destination quadrilateral, with its corners in the same
     *  order as the source corners
     */
    public QuadToQuadTransformation(Quadrilateral src, Quadrilateral dst) {
        // Each corner pair gives two rows. For source (x,y) and destination (u,v): u = a x + b y +
        // c - g x u - h y u, and v = d x + e y + f - g x v - h y v. That gives eight unknowns
        // a..h.
        Matrix factors = new Matrix(8, 8);

        List<Point> dstPoints = dst.getPoints();
        List<Point> srcPoints = src.getPoints();
        for (int row=0; row<4; row++) {
            factors.set(row*2, 0, srcPoints.get(row).getX());
            factors.set(row*2, 1, srcPoints.get(row).getY());
            factors.set(row*2, 2, 1.0);
            factors.set(row*2, 3, 0.0);
            factors.set(row*2, 4, 0.0);
            factors.set(row*2, 5, 0.0);
            factors.set(row*2, 6, -dstPoints.get(row).getX() *srcPoints.get(row).getX());
            factors.set(row*2, 7, -dstPoints.get(row).getX() *srcPoints.get(row).getY());

            factors.set(row*2+1, 0, 0.0);
            factors.set(row*2+1, 1, 0.0);
            factors.set(row*2+1, 2, 0.0);
            factors.set(row*2+1, 3, srcPoints.get(row).getX());
            factors.set(row*2+1, 4, srcPoints.get(row).getY());
            factors.set(row*2+1, 5, 1.0);
            factors.set(row*2+1, 6, -dstPoints.get(row).getY() * srcPoints.get(row).getX());
            factors.set(row*2+1, 7, -dstPoints.get(row).getY() * srcPoints.get(row).getY());
        }

        // The right-hand side interleaves destination coordinates u0,v0,u1,v1,... to match the row
        // order above.
        Vector wprime = new Vector();
        List<Point> dstCorners = dst.getPoints();
        for (int e=0; e<4; e++) {
            wprime.set(e*2,0,dstCorners.get(e).getX());
            wprime.set(e*2+1,0,dstCorners.get(e).getY());
        }

        // Throws RuntimeException when the corner system is singular or nearly so.
        Matrix solution = Matrix.lsolve(factors, wprime);

        forwardFactors = new Matrix(3,3);
        // Fills row-major: idx/3 is the row, and idx minus three times that is the column. E.g.
        // idx 5 gives (1,2) and idx 7 gives (2,1).
        for (int idx = 0; idx < 8; idx++) {
            forwardFactors.set(idx/3,idx-(idx/3)*3,solution.get(idx,0));
        }
        // The ninth factor is fixed at 1, which fixes the projective scale.
        forwardFactors.set(2, 2, 1.0);
    }

    @Override
    protected final Point apply(Point s) {
        // The point in homogeneous form (x, y, 1).
        Vector w = new Vector((byte) 0);
        w.set(0,0, s.getX());
        w.set(1,0, s.getY());
        w.set(2,0, 1.0);
        Matrix h = Matrix.multiply(forwardFactors, w);
        // Dividing by the third component projects back to 2D. A zero here gives Infinity or NaN
        // coordinates.
        double h31 = h.get(2, 0);
        Point p = (Point) s.clone();
        // Left null so the Geometry overload assigns the input's SRS.
        p.setSrs(null);
        p.setX(h.get(0, 0) / h31);
        p.setY(h.get(1, 0) / h31);
        return p;
    }
}
