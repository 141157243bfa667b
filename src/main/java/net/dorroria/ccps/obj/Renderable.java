package net.dorroria.ccps.obj;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Contract for objects that render under a parent, expose the resulting view, and can reload and
 * destroy it.
 */
public interface Renderable
{
    Object render(StylesWrapper styles, Object parent, Renderable parentObject, RenderState parentState);

    Object getView();

    void reload();

    void destroy();
}
