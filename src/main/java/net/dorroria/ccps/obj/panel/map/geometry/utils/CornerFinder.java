/*
 * Reduces a polyline to its two end points plus the points where its direction turns sharply. Each
 * point's turn is the angle between a least-squares slope fitted to the up to three points ending
 * at it and one fitted to the up to three points starting at it. reducePoints first scores every
 * index with approachLine, exitLine and approximateSlope. It then keeps a point scoring over 15
 * degrees only if no neighbour within cornerBuffer meters scores nearer to 90. With cornersOnly
 * the result is just those corners between the first and last input points; otherwise every
 * interior point survives except those within the buffer of a chosen corner.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.GeometryUtils;

public final class CornerFinder {
    /**
     * The list must hold at least one point because in.get(0) is read first, and a one-point list
     * comes back with that point twice. Output follows input order in both modes.
     */
    public static List<Point> reducePoints(List<Point> in, boolean cornersOnly, double cornerBuffer) {
        // Keyed by point index. In non-cornersOnly mode, entries removed near a chosen corner also
        // mark points to drop, so the map doubles as the set of survivors.
        HashMap<Integer, Double> angles = new HashMap<Integer, Double>();
        List<Point> cornerPoints = new ArrayList<Point>();

        cornerPoints.add(in.get(0));

        /*
         * Get corners
         */

        for (int i = 0; i < in.size(); i++) {
            Integer integer = Integer.valueOf(i);
            // Windows are clipped at the list ends, so index 0 has a one-point approach and the
            // last index a one-point exit; both keep angle 0 and can never be corners.
            List<Point> approach = approachLine(in, i, 2);
            List<Point> exit = exitLine(in, i);
            double angle = 0.0;
            if (approach.size() >= 2 && exit.size() >= 2) {
                double slpI = approximateSlope(approach);
                double slpO = approximateSlope(exit);

                // atan2(1, slope) turns each slope into a direction between 0 and 180 degrees;
                // slopes 1 and -1 give 45 and 135, a difference of 90.
                double angleI = Math.atan2(1.0, slpI);
                double angleO = Math.atan2(1.0, slpO);

                angle = Math.abs(Math.toDegrees(angleI - angleO));
                // Folding with 180 - angle maps the turn into 0..90, so directions differing by
                // nearly 180 score near 0; slopes 0 and 1 give 90 - 45 = 45 degrees.
                angle = Math.min(angle, 180.0 - angle);
            }
            angles.put(integer, Double.valueOf(angle));
        }

        /*
         * Remove second and subsequent corners
         */

        for (int i = 0; i < in.size(); i++) {
            // Removed entries read as null and are skipped, so in non-cornersOnly mode a point
            // cleared by an earlier corner is neither tested nor used as a rival.
            if (angles.get(i) != null && angles.get(i).doubleValue() > 15.0) {
                boolean bestAngle = true;

                // Walks outward only while each neighbour is closer than cornerBuffer, stopping at
                // the first one that is not. Any neighbour strictly nearer 90 disqualifies i, so
                // in cornersOnly mode equally scored neighbours are both kept.
                for (int j = i - 1; j >= 0 &&
                                    GeometryUtils.measureDistanceBetweenPointsInMeters(in.get(i), in.get(j)) <
                                    cornerBuffer; j--) {
                    if (angles.get(j) != null &&
                        (Math.abs(angles.get(j).doubleValue() - 90.0) < Math.abs(angles.get(i).doubleValue() - 90.0))) {
                        bestAngle = false;
                    }
                }
                for (int j = i + 1; j <= in.size() - 1 &&
                                    GeometryUtils.measureDistanceBetweenPointsInMeters(in.get(i), in.get(j)) <
                                    cornerBuffer; j++) {
                    if (angles.get(j) != null &&
                        (Math.abs(angles.get(j).doubleValue() - 90.0) < Math.abs(angles.get(i).doubleValue() - 90.0))) {
                        bestAngle = false;
                    }
                }

                if (bestAngle) {
                    if (cornersOnly) {
                        cornerPoints.add(in.get(i));
                    } else {
                        // Clears neighbours on both sides but never index 0 or the last index, and
                        // the corner keeps its own entry.
                        for (int j = i - 1; j > 0 &&
                                            GeometryUtils.measureDistanceBetweenPointsInMeters(in.get(i), in.get(j)) <
                                            cornerBuffer; j--) {
                            angles.remove(Integer.valueOf(j));
                        }
                        for (int j = i + 1; j < in.size() - 1 &&
                                            GeometryUtils.measureDistanceBetweenPointsInMeters(in.get(i), in.get(j)) <
                                            cornerBuffer; j++) {
                            angles.remove(Integer.valueOf(j));
                        }
                    }
                }
            }
        }

        // Only indices 1 to size - 2 are scanned because the first and last points are added
        // outside this loop.
        if (!cornersOnly) {
            for (int i = 1; i < in.size() - 1; i++) {
                if (angles.containsKey(Integer.valueOf(i))) {
                    cornerPoints.add(in.get(i));
                }
            }
        }

        cornerPoints.add(in.get(in.size() - 1));

        return cornerPoints;
    }

    /**
     * Collects in[i - num] through in[i] in order, dropping indices outside the list, so the
     * window has at most num + 1 points.
     */
    private static List<Point> approachLine(List<Point> in, int i, int num) {
        List<Point> out = new ArrayList<Point>();
        for (int j = num; j >= 0; j--) {
            if ((i - j) >= 0 && (i - j) < in.size()) {
                out.add(in.get(i - j));
            }
        }
        return out;
    }

    /**
     * Mirrors approachLine with a fixed reach of two: in[i] through in[i + 2], clipped at the list
     * end.
     */
    private static List<Point> exitLine(List<Point> in, int i) {
        List<Point> out = new ArrayList<Point>();
        for (int j = 0; j <= 2; j++) {
            if ((i + j) >= 0 && (i + j) < in.size()) {
                out.add(in.get(i + j));
            }
        }
        return out;
    }

    // Least-squares slope computed with running means
    private static double approximateSlope(List<Point> in) {
        // Each point updates the means and adds dx·dx and dx·dy scaled by n/(n+1), as in a
        // one-pass variance update; the first point only seeds the means. For (0,0),(1,1),(2,2),
        // sxx and sxy both end at 2.0, giving slope 1.
        double fact1, fact2;
        int n = 0;
        double xbar = 0, ybar = 0, sxx = 0, sxy = 0;
        double dx, dy;

        for (Point current : in) {
            if (n == 0) {
                xbar = current.getX();
                ybar = current.getY();
            }

            fact1 = 1.0 + n;
            fact2 = n / (1.0 + n);

            dx = current.getX() - xbar;
            dy = current.getY() - ybar;

            sxx += (dx * dx) * fact2;
            sxy += (dx * dy) * fact2;

            xbar += dx / fact1;
            ybar += dy / fact1;
            n++;
        }

        // If every x in the window matches, sxx and sxy stay 0 and the result is NaN. That point's
        // angle is then NaN and fails every comparison with 15 or 90.
        return sxy / sxx;
    }
}
