/*
 * Writes a geometry as Well-Known Text into one StringBuilder, dispatching on its runtime type. It
 * handles points, polygons with holes, bare rings, line strings, and multi-geometries as
 * GEOMETRYCOLLECTION with each member encoded recursively. Every coordinate pair goes through
 * point, which picks the ordinate order and formats each number with the shared DecimalFormat. The
 * buffer is never cleared, so a second asWKT() call appends another copy and returns both.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.util.GeometryUtils;

public final class WKTEncoder {
    private final Geometry geom;
    /**
     * The public constructor always passes LON_LAT, which writes x before y.
     */
    private final OrdinateOrder ordinateOrder;
    private final StringBuilder buf;
    private final DecimalFormat decimalFormtter;

    public WKTEncoder(Geometry geom) {
        this(geom, OrdinateOrder.LON_LAT);
    }

    private WKTEncoder(Geometry geom, OrdinateOrder ordinateOrder) {
        super();
        this.geom = geom;
        this.ordinateOrder = ordinateOrder;
        buf = new StringBuilder();
        // Locale.US fixes the decimal separator to a period whatever the default locale. The
        // pattern has no grouping, and whole values print without a point, so 3.0 becomes "3" and
        // 12.5 becomes "12.5".
        decimalFormtter = new DecimalFormat("#.#########", DecimalFormatSymbols.getInstance(Locale.US));
        // Removes the pattern's nine-digit cap on the fraction.
        decimalFormtter.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    public final String asWKT() {
        return asWKT(geom);
    }

    /**
     * Returns the whole buffer, not just g's text, so collection members append in place and their
     * return values are ignored. The first matching test wins, so placing Polygon ahead of
     * LinearRing and LineString decides the writer for a geometry matching several. Any other type
     * adds nothing.
     */
    private String asWKT(Geometry g) {
        if (g instanceof Point) {
            buf.append("POINT(");
            point((Point) g);
            buf.append(')');

        } else if (g instanceof Polygon) {
            Polygon poly = (Polygon) g;
            polygon(poly.getShell(), poly.getHoles());

        } else if (g instanceof LinearRing) {
            // A bare ring is written as a polygon with no holes.
            polygon((LinearRing) g, null);

        } else if (g instanceof LineString) {
            lineString((LineString) g);

        } else if (g instanceof MultiGeometry) {
            MultiGeometry geometry = (MultiGeometry) g;
            // Members are separated by commas with no space, in the order getGeometries iterates
            // them.
            buf.append("GEOMETRYCOLLECTION(");
            boolean first = true;
            for (Geometry member : geometry.getGeometries()) {
                if (!first) {
                    buf.append(",");
                }
                asWKT(member);
                first = false;
            }
            buf.append(")");
        }
        return buf.toString();
    }

    private void point(Point pt) {
        if (ordinateOrder == OrdinateOrder.LAT_LON) {
            buf.append(decimalFormtter.format(pt.getY()));
            buf.append(' ');
            buf.append(decimalFormtter.format(pt.getX()));
        } else {
            buf.append(decimalFormtter.format(pt.getX()));
            buf.append(' ');
            buf.append(decimalFormtter.format(pt.getY()));
        }
    }

    private void lineString(LineString ls) {
        // A line string that GeometryUtils.countPoints reports as one point is written as a POINT
        // of its first point instead.
        if (GeometryUtils.countPoints(ls.getPoints()) == 1) {
            asWKT(ls.getPoints().get(0));
        } else {
            buf.append("LINESTRING");
            handlePoints(ls.getPoints(), false);
        }
    }

    private void polygon(LinearRing shell, Collection<Geometry> holes) {
        // A shell of two or fewer counted points cannot bound an area, so it falls back to the
        // line-string writer and may come out as POINT or LINESTRING.
        if (GeometryUtils.countPoints(shell.getPoints()) <= 2) {
            lineString(shell);
        } else {
            buf.append("POLYGON");
            buf.append('(');
            handlePoints(shell.getPoints(), true);
            // Holes counting fewer than three points are left out. Each kept hole follows the
            // shell as another comma-separated ring, e.g. POLYGON((0 0,4 0,4 4,0 0),(1 1,2 1,2 2,1
            // 1)).
            if ((holes != null) && !holes.isEmpty()) {
                for (Geometry hole : holes) {
                    java.util.List<Point> points = ((LinearRing) hole).getPoints();
                    if ((hole instanceof LinearRing) && (GeometryUtils.countPoints(points) >= 3)) {
                        buf.append(",");
                        handlePoints(points, true);
                    }
                }
            }
            buf.append(')');
        }
    }

    private void handlePoints(java.util.List<Point> points, boolean close) {
        buf.append('(');
        boolean first = true;
        for (Point pt : points) {
            if (!first) {
                buf.append(',');
            }
            point(pt);
            first = false;
        }

        // Rings are closed by repeating the first point when it differs from the last, so
        // (0,0),(1,0),(1,1) becomes (0 0,1 0,1 1,0 0). The size check keeps an empty list from
        // failing here.
        if (close && points.size() > 0 && !points.get(0).equals(points.get(points.size() - 1))) {
            buf.append(',');
            point(points.get(0));
        }
        buf.append(')');
    }
}
