package net.dorroria.ccps.drag;

/**
 * A view that can be dragged by a DragController; told when the drag ends.
 */
public interface DragSource {
    void onDropCompleted();
}
