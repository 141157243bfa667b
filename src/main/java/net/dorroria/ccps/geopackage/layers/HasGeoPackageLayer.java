/*
 * Gives access to a GeoPackageLayer through a single getter.
 */
package net.dorroria.ccps.geopackage.layers;

public interface HasGeoPackageLayer {
    GeoPackageLayer getGeoPackageLayer();
}
