package net.dorroria.ccps.obj.panel;

/**
 * An Overlay describes the two aspects of useful overlays: the panel to be displayed, and the z-index
 * with respect to which panel will render on top.
 *
 */
public final class Overlay {

    Panel panel;
    /**
     * This orders overlays relative to each other when they are drawn.
     */
    public int zIndex;

    public Overlay(Panel panel, int zIndex) {
        this.panel = panel;
        this.zIndex = zIndex;
    }
}
