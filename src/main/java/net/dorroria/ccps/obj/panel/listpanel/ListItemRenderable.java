/*
 * Platform side of a ListItem: beyond Renderable it reports the row's list position, reacts to
 * enabled and description changes, copies its state into a clone, and renders the row body on its
 * own.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public interface ListItemRenderable extends Renderable {
    int getListPosition();

    void setEnabled(boolean enabled);

    void descriptionChanged();

    void clonePopulate(ListItem clone);

    Object renderListItem(StylesWrapper styles, Renderable parent, RenderState renderState);
}
