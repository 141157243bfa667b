/*
 * Marks overlays that can report whether they support feature queries.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

public interface GetFeatureOverlay {
    boolean isGetFeatureSupported();
}
