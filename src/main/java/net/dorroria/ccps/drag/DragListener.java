package net.dorroria.ccps.drag;

/**
 * The view that hands its key and touch events to a DragController.
 */
public interface DragListener {
}
