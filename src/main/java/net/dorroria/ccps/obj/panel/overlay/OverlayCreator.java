package net.dorroria.ccps.obj.panel.overlay;

/**
 * Provide a contract for a class that creates parts of the Overlay.
 *
 */
public interface OverlayCreator {

    /**
     * Set the overlay listener. This method should be executed automatically
     * by the system (that creates the overlays etc).
     *
     * @param overlayListener
     *            overlay listener of the overlays
     */
    void setOverlayListener(OverlayListener overlayListener);

}
