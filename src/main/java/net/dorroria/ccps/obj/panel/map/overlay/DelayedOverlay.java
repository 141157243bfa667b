/*
 * Lets an overlay draw from previously rendered content on a map canvas, reporting a RenderStatus
 * and given an invalidator it can use to request redraws.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;

public interface DelayedOverlay {
    RenderStatus drawCached(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator);
}
