package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Platform rendering for a ListGroup. It adds the render overload that carries the sections flag
 * ListGroup passes through.
 */
public abstract class ListGroupRenderable implements Renderable {
    /**
     * Adds the rendered object to the renderableObject object
     *
     * @param renderableObject The object you wish to add the rendered object to
     * @param viewToAdd View to add
     */
    public abstract void addToRenderableObject(Object renderableObject, Object viewToAdd);

    /**
     * sectionsEnabled is false when reached through the four-argument ListGroup.render.
     */
    public abstract Object render(StylesWrapper stylesWrapper, Object parent, Renderable parentRenderable, RenderState renderState, boolean sectionsEnabled);
}
