package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.RectF;

/**
 * A label with no associated shape
 */
public final class SimpleDeferredLabel implements DeferredFeature {

    private final Paint paint;
    private Paint.Align hAlign;
    private String text;
    private final float xTranslate;
    private final float yTranslate;
    private int width;
    private int height;
    private RectF boundingRect;

    public SimpleDeferredLabel(String text, Paint paint, int width, Paint.Align hAlign, float xTranslate, float yTranslate) {
        this.text = text;
        this.paint = paint;
        this.hAlign = hAlign;
        this.xTranslate = xTranslate;
        this.yTranslate = yTranslate;
        this.width = width;
        this.height = 0;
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
        if (boundingRect == null) {
            // The rect is anchored at the translate point and extends width to the right and
            // height downward.
            boundingRect = GraphicsFactory.createRectF(xTranslate, yTranslate, xTranslate + width, yTranslate + height);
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
        boolean r = false; // innocent until proven guilty
        // The text height needs the canvas, so it is measured here, before getBoundingRect caches
        // the rect; otherwise the rect keeps zero height. A measured height of 0 is measured again
        // on the next call.
        if (Integer.valueOf(height).equals(0)) {
            height = canvas.getTextHeight(text, width, paint);
        }
        final RectF me = getBoundingRect();
        for (final RectF them : previouslyDrawn) {
            if (me.intersect(them)) {
                r = true;
                break; // conviction on first reasonable doubt
            }
        }
        return r;
    }

    /**
     * Called to render the contents of this deferred feature after the collision
     * detection logic has determined that it may be drawn.
     *
     * @param canvas the canvas to render on to
     */
    @Override
    public final void render(Canvas canvas) {
        canvas.save();
        // This draws into boundingRect, so getBoundingRect or intersectsAnyOf must have run first.
        // The text is top-aligned inside that rect.
        canvas.drawText(text, boundingRect, hAlign, Paint.Align.TOP, paint);
        canvas.restore();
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
