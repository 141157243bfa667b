/*
 * Simplifies geometries by cloning the input and running each line string's or ring's point list
 * through an iterative Douglas-Peucker reduction, with toleranceInX as the distance threshold.
 * simplify recurses into polygon holes and multi-geometry members and writes the simplified
 * results back into the clone. Envelopes, points and any other type come back as the unmodified
 * clone. DouglasPeucker keeps an explicit stack of index ranges, held in Pair objects, and one bit
 * per point that starts set and is cleared for points close enough to their range's chord.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;

public final class Simplifier {
    public static Geometry simplify(double toleranceInX, double toleranceInY, Geometry in) {
        Geometry out = (Geometry) in.clone();

        // Envelope is tested first, so an envelope is returned as the untouched clone even if it
        // would also match a later test.
        if (in instanceof Envelope); /* We don't do anything to envelope! */
        else if (in instanceof LinearRing) {
            // A Polygon is handled only when it also passes the LinearRing test. Holes are
            // simplified recursively into a HashSet, so their order is not guaranteed and holes
            // equal under equals merge; a polygon without holes keeps the clone's holes.
            if (in instanceof Polygon) {
                HashSet<Geometry> holes = new HashSet<Geometry>();
                for (Geometry geom : ((Polygon) in).getHoles()) {
                    Geometry simpleHole = simplify(toleranceInX, toleranceInY, geom);
                    holes.add(simpleHole);
                    ((Polygon) out).setHoles(holes);
                }
            }
            // The ring's own points are simplified after its holes. The first and last points are
            // always kept, so a ring that was closed stays closed.
            List<Point> newPoints = DouglasPeucker(((LinearRing) out).getPoints(), toleranceInX);
            ((LinearRing) out).setPoints(newPoints);
        } else if (in instanceof LineString) {
            List<Point> newPoints = DouglasPeucker(((LineString) out).getPoints(), toleranceInX);
            ((LineString) out).setPoints(newPoints);
        } else if (in instanceof Point) {
        } else if (in instanceof MultiGeometry) {
            // Members are collected into a HashSet, so member order is not guaranteed and members
            // equal under equals merge.
            HashSet<Geometry> geoms = new HashSet<Geometry>();
            for (Geometry geom : ((MultiGeometry) in).getGeometries()) {
                geoms.add(simplify(toleranceInX, toleranceInY, geom));
            }
            ((MultiGeometry) out).setGeometries(geoms);
        }

        return out;
    }

    /**
     * Returns a new list holding the kept points in input order. The first and last points are
     * never cleared because only range interiors are.
     */
    private static List<Point> DouglasPeucker(List<Point> in, double epsilon) {
        int start = 0, end = in.size() - 1;

        Stack<Pair<Integer, Integer>> stack = new Stack<Pair<Integer, Integer>>();
        stack.push(new Pair<Integer, Integer>(Integer.valueOf(start), Integer.valueOf(end)));
        // One bit per point, all set at first. A point is dropped only when a range it lies
        // strictly inside is found flat enough.
        BitSet bitArray = new BitSet(end - start + 1);
        bitArray.set(0, end - start + 1, true);
        while (stack.size() > 0) {
            int localStart = stack.peek().left.intValue();
            int localEnd = stack.peek().right.intValue();

            stack.pop();

            double DMax = 0;
            int index = localStart;

            // Scans only the range's interior. On ties the earliest index wins because the
            // comparison below is strict.
            for (int i = localStart + 1; i < localEnd; ++i) {
                if (bitArray.get(i)) {
                    Point p = in.get(i);
                    Point sl = in.get(localStart);
                    Point el = in.get(localEnd);

                    double D = 0.0;
                    // When the chord's ends coincide, as at the seam of a closed ring, there is no
                    // line to measure against, so the plain distance to that point is used.
                    if (sl.equals(el)) {
                        D = Math
                                .sqrt((p.getX() - sl.getX()) * (p.getX() - sl.getX()) + (p.getY() - sl.getY()) * (p.getY() - sl.getY()));
                    } else {
                        // The cross product of the chord and start-to-point vectors, divided by
                        // the chord length, gives the distance to the infinite line through sl and
                        // el. For sl (0,0), el (4,0) and p (2,3) it is |4·(0-3) - (0-2)·0| / 4 =
                        // 3.
                        D = Math.abs(((el.getX() - sl.getX()) * (sl.getY() - p.getY()) - (sl.getX() - p.getX()) * (el.getY() - sl.getY())))
                            / Math.sqrt((el.getX() - sl.getX()) * (el.getX() - sl.getX()) + (el.getY() - sl.getY()) *
                                                                                            (el.getY() - sl.getY()));
                    }
                    if (D > DMax) {
                        index = i;
                        DMax = D;
                    }
                }
            }

            // The test is strictly greater, so with epsilon 3 the example point at distance 3 is
            // dropped with the rest of its range's interior. The two halves share the farthest
            // point as an endpoint, which keeps it; since ranges share only endpoints, the stack's
            // LIFO order does not change the result.
            if (DMax > epsilon) {
                stack.push(new Pair<Integer, Integer>(Integer.valueOf(localStart), Integer.valueOf(index)));
                stack.push(new Pair<Integer, Integer>(Integer.valueOf(index), Integer.valueOf(localEnd)));
            } else {
                for (int i = localStart + 1; i < localEnd; ++i) {
                    bitArray.set(i - start, false);
                }
            }
        }

        java.util.ArrayList<Point> resList = new java.util.ArrayList<Point>();
        for (int i = 0, np = in.size(); i < np; ++i) {
            if (bitArray.get(i)) {
                resList.add(in.get(i));
            }
        }

        return resList;
    }

    /**
     * Immutable pair of range bounds; equals compares both components with equals, and hashCode
     * XORs theirs.
     */
    private static final class Pair<L, R> {
        final L left;
        final R right;

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public final int hashCode() {
            return left.hashCode() ^ right.hashCode();
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Pair) {
                Pair<L, R> pairo = (Pair) o;
                return this.left.equals(pairo.left) && this.right.equals(pairo.right);
            }
            return false;
        }
    }
}
