package net.dorroria.ccps.obj.panel.map.overlay.balloon;

/**
 * Interface for reacting to tap events on balloon displays.
 */
public interface BalloonTapHandler {

    /**
     * Gets the object last passed to setData, which is null if none was set.
     */
    void onBalloonTap(Object data);

    /**
     * Called after the close button has already hidden the balloon content.
     */
    void onBalloonClose();
}
