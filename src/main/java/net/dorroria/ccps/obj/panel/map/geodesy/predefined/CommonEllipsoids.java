/*
 * Defines reference ellipsoids by semi-major axis and flattening. The constructor derives the
 * semi-minor axis, the eccentricity and both squared eccentricities once, and the curvature
 * methods reuse them with a latitude given in radians.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;

/**
 * Enum listing the most common ellipsoids.
 */
public enum CommonEllipsoids implements Ellipsoid {

    GRS80(6378137, 1 / 298.257222101),
    CLARKE1866(6378206.4, 0.0033900753039276207),
    WGS72(6378135, 0.003352779454167505),
	WGS84(6378137, 1 / 298.257223563),
	AIRY1830(6377563.396, 0.0033408506928389804);

    private final double a, b, flattening, e, e2, secondE2;

    private CommonEllipsoids(double semiMajorAxis, double flattening) {
        this.a = semiMajorAxis;
        this.flattening = flattening;
        // Semi-minor axis b = a(1 - f); for WGS84, 6378137 * (1 - 1/298.257223563) gives about
        // 6356752.3 m.
        this.b = a * (1 - flattening);
        // First eccentricity squared, 2f - f^2, is about 0.0066944 for WGS84.
        e2 = 2 * flattening - flattening * flattening;
        e = Math.sqrt(e2);
        // Second eccentricity squared, e^2 / (1 - e^2), is about 0.0067395 for WGS84.
        secondE2 = e2 / (1 - e2);
    }

    @Override
    public final double getSemiMajorAxis() {
        return a;
    }

    @Override
    public final double getSemiMinorAxis() {
        return b;
    }

    @Override
    public final double getFlattening() {
        return flattening;
    }

    @Override
    public final double getEccentricity() {
        return e;
    }

    /**
     * Gets square of the ellipsoid eccentricity.
     */
    @Override
    public final double getEccentricitySquared() {
        return e2;
    }

    @Override
    public final double getSecondEccentricitySquared() {
        return secondE2;
    }

    /**
     * Gets the radius of curvature in the prime vertical.
     */
    @Override
    public final double getPrimeVerticalCurvatureRadius(double lat_r) {
        final double sinLat = Math.sin(lat_r);
        // N = a / sqrt(1 - e^2 sin^2 lat) equals a at the equator and grows toward the poles.
        return a / Math.sqrt(1 - e2 * sinLat * sinLat);
    }

    /**
     * Gets the radius of Curvature in the Meridian.
     */
    @Override
    public final double getMeridianCurvatureRadius(double lat_r) {
        final double sinLat = Math.sin(lat_r);
        // M = a(1 - e^2) / (1 - e^2 sin^2 lat)^1.5, so at the equator it is a(1 - e^2).
        return a * (1 - e2) / Math.pow(1 - e2 * sinLat * sinLat, 1.5D);
    }

    /**
     * Calculates the "mean radius" of the ellipsoid.
     */
    @Override
    public final double getMeanRadius() {
        return (2 * a + b) / 3;
    }
}
