/*
 * Base for list entries such as items and groups: it requires a renderable and an editing setter,
 * and finds an OnMove action through the inherited findAction.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnMove;
import net.dorroria.ccps.obj.widget.Widget;

public abstract class ListBase extends Widget {

    /**
     * Gets a renderable for this object
     *
     * @return Renderable
     */
    public abstract Renderable getRenderable();

    public final boolean hasMoveAction() {
        return findOnMoveAction() != null;
    }

    public final OnMove findOnMoveAction() {
        return findAction(OnMove.class);
    }

    public abstract void setEditing(Boolean isEditing);
}
