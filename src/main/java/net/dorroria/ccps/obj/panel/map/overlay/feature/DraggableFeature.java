package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * The overlay passes drag locations as EPSG:4326 points. It calls dragFinished on release or
 * cancel and then forgets the feature.
 */
public interface DraggableFeature extends DisplayableFeature {

    /**
     * This method is called when the user lifts their finger after dragging the item, indicating
     * that the drag operation is done.
     */
    void dragFinished();

    /**
     * This method is called as the user is dragging the item, informing the feature of the current
     * new location. If the user lifts their finger immediately after this call, the
     * dragLocationUpdated call will be followed by a dragFinished call.
     *
     * @param newLocation The latest new location to draw the item, typically where the finger is
     *                    currently hovering over.
     */
    void dragLocationUpdated(Geometry newLocation);
}
