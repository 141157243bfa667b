/*
 * Pairs a geometry with a buffer distance; the buffer stays 0 when the one-argument constructor is
 * used.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import net.dorroria.ccps.ScriptCallable;

public final class BufferedGeometry {

    public double buffer = 0;

    public Geometry geometry;

    public BufferedGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public BufferedGeometry(Geometry geometry, double buffer) {
        this.geometry = geometry;
        this.buffer = buffer;
    }

    @ScriptCallable
    public final Geometry getGeometry() {
        return geometry;
    }

    @Override
    public final BufferedGeometry clone() {
        // The geometry is copied through its own clone and a null geometry stays null, while the
        // buffer value carries over.
        return new BufferedGeometry(geometry == null ? null : (Geometry) geometry.clone(), buffer);
    }
}
