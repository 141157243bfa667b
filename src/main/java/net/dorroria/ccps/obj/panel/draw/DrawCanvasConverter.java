package net.dorroria.ccps.obj.panel.draw;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * Converts drawn geometries between screen pixels and the host's native coordinates. This base
 * is used when the host has no other coordinates: both are screen pixels.
 */
public class DrawCanvasConverter {

    public Geometry convertToNative(Geometry geom) {
        return geom;
    }

    public Geometry convertToScreen(Geometry nativeGeom) {
        return nativeGeom;
    }
}
