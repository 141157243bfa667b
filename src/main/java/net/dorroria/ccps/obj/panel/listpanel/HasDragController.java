/*
 * Marks a type that can be given a DragController through one setter.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.drag.DragController;

public interface HasDragController {
    void setDragController(DragController controller);
}
