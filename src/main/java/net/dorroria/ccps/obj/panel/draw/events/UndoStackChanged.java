package net.dorroria.ccps.obj.panel.draw.events;

import net.dorroria.ccps.events.Event;

/**
 * Fired when the draw canvas undo stack changed (undo/redo availability).
 */
public class UndoStackChanged extends Event {
    private static final long serialVersionUID = 1L;
}
