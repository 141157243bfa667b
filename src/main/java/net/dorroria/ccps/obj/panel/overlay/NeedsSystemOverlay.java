package net.dorroria.ccps.obj.panel.overlay;

/**
 * A Marker Interface. Any object that has a reference to a overlay set by the system needs to implement this
 *
 */
public interface NeedsSystemOverlay {
}
