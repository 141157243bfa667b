package net.dorroria.ccps.obj.panel.draw.events;

import net.dorroria.ccps.events.Event;

/**
 * Fired when the selected edit point of the draw canvas changed.
 */
public class EditPointFeatureChanged extends Event {
    private static final long serialVersionUID = 1L;
}
