package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;

/**
 * A feature that chooses how its edges are interpolated when drawn.
 */
public interface ProvidesCustomInterpolationMethod {

    Interpolation customInterpolationMethod();
}
