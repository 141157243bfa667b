/*
 * Redraws a bitmap through a matrix so the image follows the outline of a geometry relative to
 * that geometry's envelope. The matrix, paint and canvas come from the project's graphics factory.
 * rectifyBitmap builds the mapping in two steps and sizes the output from the mapped coordinates,
 * and toFloatArray turns geometries into interleaved x/y float arrays for the matrix calls. The
 * static paint and canvas are shared by every call, and the class-level lock of the synchronized
 * rectifyBitmap keeps calls from interleaving on them.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;

public final class GeoRectifier {

    /** paint */
    static Paint paint = GraphicsFactory.createPaint();

    /** canvas */
    static Canvas canvas = GraphicsFactory.createCanvas();

    /**
     * Method rectifyBitmap.
     *
     * @param bitmap   Bitmap
     * @param envelope Geometry
     * @return Bitmap
     */
    public static synchronized Bitmap rectifyBitmap(Bitmap bitmap, Geometry envelope) {
        final Matrix matrix = GraphicsFactory.createMatrix();

        final float[] dst = new float[8];
        // dst holds the bitmap corners (0,0), (0,h), (w,h), (w,0) as x/y pairs; the entries not
        // assigned stay 0.
        dst[5] = dst[3] = bitmap.getHeight();
        dst[6] = dst[4] = bitmap.getWidth();
        // First mapping: envelope coordinates to bitmap pixels. The geometry's own points are then
        // mapped into pixel space.
        matrix.setQuadToQuad(toFloatArray(envelope.getEnvelope()), dst);
        final float[] mapped = toFloatArray(envelope);
        matrix.mapPoints(mapped);
        // The matrix is reused from bitmap corners to those mapped points, so drawing warps the
        // image onto the outline.
        matrix.setQuadToQuad(dst, mapped);
        int width = 0;
        // The width is the ceiling of the largest x value: x values 0, 12.3 and 99.2 give 100.
        // Values of 0 or less never raise it, and the same holds for the height below.
        for (int count = 0; count < mapped.length; count++) {
            if (count % 2 == 0) {
                if (mapped[count] > width) {
                    width = (int) Math.ceil(mapped[count]);
                }
            }
        }
        int height = 0;
        for (int count = 0; count < mapped.length; count++) {
            if (count % 2 == 1) {
                if (mapped[count] > height) {
                    height = (int) Math.ceil(mapped[count]);
                }
            }
        }
        final Bitmap temp = GraphicsFactory.createBitmap(width, height);
        canvas.setBitmap(temp);
        canvas.drawBitmap(bitmap, matrix, paint);
        return temp;
    }

    /**
     * Method toFloatArray.
     *
     * @param geom Geometry
     * @return float[]
     */
    private static float[] toFloatArray(Geometry geom) {
        // Nested polygons are unwrapped down to their shell before the coordinates are read.
        while (geom instanceof Polygon) {
            Polygon p = (Polygon) geom;
            geom = p.getShell();
        }

        final List<Point> points;
        if (geom instanceof LineString) {
            LineString l = (LineString) geom;
            points = l.getPoints();
        } else if (geom instanceof Point) {
            points = new ArrayList<>();
            points.add((Point) geom);
        } else {
            return null;
        }
        // Coordinates are interleaved as x, y pairs: points (1,2) and (3,4) give {1, 2, 3, 4}.
        final float[] coords = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            coords[i * 2] = (float) p.x;
            coords[i * 2 + 1] = (float) p.y;
        }
        return coords;
    }
}
