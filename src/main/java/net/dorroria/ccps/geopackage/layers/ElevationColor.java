/*
 * Pairs a minimum elevation with an int color in package-visible fields.
 */
package net.dorroria.ccps.geopackage.layers;

final class ElevationColor {

    float minElevation;
    int color;

    public ElevationColor(float minElevation, int color) {
        this.minElevation = minElevation;
        this.color = color;
    }
}
