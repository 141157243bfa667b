package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Path;
import net.dorroria.ccps.graphics.RectF;

/**
 * A text label drawn along a path; the path's bounds stand in for the label's extent in collision
 * tests.
 */
public final class PathDeferredLabel implements DeferredFeature {

    private final Path path;
    private final Paint paint;
    private final Paint backgroundPaint;
    private final String text;
    private RectF boundingRect;

    public PathDeferredLabel(Path path, Paint paint, Paint backgroundPaint, String text) {
        this.path = path;
        this.paint = paint;
        this.backgroundPaint = backgroundPaint;
        this.text = text;
        this.boundingRect = null;
    }

    /**
     * Get the Paint object required to draw this item
     *
     * @return the Paint object
     */
    @Override
    public final Paint getPaint() {
        return paint;
    }

    /**
     * Get the bounding rectangle where this item will be drawn.
     * <p/>
     * Required for collision detection only.
     *
     * @return the bounding rectangle
     */
    @Override
    public final RectF getBoundingRect() {
        // The bounds are computed once and cached, so later changes to the path are not reflected.
        if (boundingRect == null) {
            boundingRect = GraphicsFactory.createRectF();
            path.computeBounds(boundingRect);
        }
        return boundingRect;
    }

    /**
     * Called to test whether overlapping shapes should be drawn.
     *
     * @return true if this item overlaps any previously drawn rectangle
     */
    @Override
    public final boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {
        final RectF me = getBoundingRect();
        for (final RectF them : previouslyDrawn) {
            if (me.intersect(them)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called to render the contents of this deferred feature after the collision
     * detection logic has determined that it may be drawn.
     *
     * @param canvas the canvas to render on to
     */
    @Override
    public final void render(Canvas canvas) {
        // The background follows the original path and is drawn before the text, so the text lies
        // on top of it.
        if (backgroundPaint != null) {
            canvas.drawPath(path, backgroundPaint);
        }
        float[] leftCoords = new float[2];
        float[] rightCoords = new float[2];
        path.getPos(0, leftCoords);
        path.getPos(path.getLength(), rightCoords);
        Path usePath = path;
        // Only the x of the two endpoints decides direction; a path whose ends share an x is drawn
        // as it is.
        if (leftCoords[0] > rightCoords[0]) {
            // The path runs right-to-left and the text would be upside-down,
            // so build a reversed path through intermediate points instead.
            final int numIntermediate = text.length() / 5;
            // There is one intermediate point per five characters, taken at even fractions of the
            // length from the far end back. For 23 characters that gives 4 points at 4/5, 3/5, 2/5
            // and 1/5, plus both ends, so 6 points, matching incReserve(4 + 2). Under 5 characters
            // the reversed path is a single straight line.
            usePath = GraphicsFactory.createPath();
            usePath.incReserve(numIntermediate + 2);
            usePath.moveTo(rightCoords[0], rightCoords[1]);
            final float[] point = new float[2];
            for (int i = numIntermediate; i > 0; --i) {
                final float fraction = (float) i / (numIntermediate + 1);
                path.getPos(path.getLength() * fraction, point);
                usePath.lineTo(point[0], point[1]);
            }
            usePath.lineTo(leftCoords[0], leftCoords[1]);
        }
        canvas.drawTextOnPath(text, usePath, paint);
    }

    @Override
    public final String getId() {
        return null; // no identifier for this Feature
    }

    @Override
    public final Integer getPriority() {
        return 1;
    }
}
