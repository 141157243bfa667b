/*
 * Approximates a circle as a LinearRing of 100 points spaced evenly by angle around a center. The
 * center and radius are used only while the points are built and are not kept afterwards. Because
 * of this, clone rebuilds a Circle from a copied point list through the list constructor.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public final class Circle extends LinearRing {

    /**
     * UID.
     */
    private static final long serialVersionUID = 3253698817078529837L;

    /**
     * Constructor for Circle.
     *
     * @param srs    SRS
     * @param center Point
     * @param radius double
     */
    public Circle(SRS srs, Point center, double radius) {
        super(srs);
        setSrs(srs);
        final List<Point> pointList = new ArrayList<>(100);

        // Point i lies at angle i/100 of a full turn, starting at angle 0, which is (center.x +
        // radius, center.y). For example, i = 25 gives (center.x, center.y + radius). The loop
        // stops at 99, so the first point is not repeated at the end.
        for (int i = 0 ; i < 100 ; i++) {
            pointList.add(new Point(getSrs(),
                center.x + Math.cos(((double) i / (double) 100) * (2d * Math.PI)) * radius,
                center.y + Math.sin(((double) i / (double) 100) * (2d * Math.PI)) * radius
            ));
        }

        setPoints(pointList);
    }

    /**
     * Constructor for Circle.
     *
     * @param srs    SRS
     * @param points List&lt;Point&gt;
     */
    public Circle(SRS srs, List<Point> points) {
        super(srs, points);
    }

    @Override
    public final Object clone() {
        List<Point> list = null;
        // Each point is cloned into a new list, and a null point list stays null in the copy.
        if (points != null) {
            list = new ArrayList<>();
            for (Point point : points) {
                list.add((Point) point.clone());
            }
        }

        return new Circle(srs, list);
    }

    @ScriptCallable
    @Override
    public final String getType() {
        return "Circle";
    }
}
