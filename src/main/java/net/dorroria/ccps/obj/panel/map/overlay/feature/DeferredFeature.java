package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.RectF;

/**
 * A label or marker whose drawing is held back from the main feature pass. It is drawn later
 * against its bounding rect, its priority and the rects that must stay uncovered.
 */
public interface DeferredFeature {
    /**
     * @return the bounding rect in pixel coordinates of the area occupied by the marker or label.
     */
    RectF getBoundingRect();

    /**
     * Checks this feature against rectangles that should never be obscured.
     *
     * @param neverObscure a list of RectFs that should never be obscured
     * @param canvas the canvas to be rectangle checked against
     */
    boolean intersectsAnyOf(List<RectF> neverObscure, Canvas canvas);

    /**
     * @return the ID of this feature
     */
    String getId();

    Paint getPaint();

    /**
     * @return the priority of the label (or marker)
     */
    Integer getPriority();

    /**
     * Method to render the deferred feature on the provided canvas.
     *
     * @param artCanvas the canvas to draw the deferred feature onto
     */
    void render(Canvas artCanvas);
}
