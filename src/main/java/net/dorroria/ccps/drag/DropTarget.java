package net.dorroria.ccps.drag;

/**
 * A view registered with a DragController; told when a drag passes over it.
 */
public interface DropTarget {
    void onDragOver(Object dragInfo);
}
