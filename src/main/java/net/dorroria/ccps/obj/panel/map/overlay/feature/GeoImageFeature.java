package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * A feature that can turn geo-image drawing off for itself.
 */
public interface GeoImageFeature {

    boolean shouldDrawGeoImage();
}
