package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

/**
 * Serializable reference-ellipsoid contract giving axes, eccentricities, flattening, mean radius,
 * and the meridian and prime-vertical curvature radii at a latitude in radians.
 */
public interface Ellipsoid extends Serializable {

    double getSemiMajorAxis() ;
    double getSemiMinorAxis() ;
    double getEccentricity() ;
    double getEccentricitySquared() ;
    double getSecondEccentricitySquared() ;
    double getFlattening() ;
    double getMeanRadius() ;
    double getMeridianCurvatureRadius( double latRadians ) ;
    double getPrimeVerticalCurvatureRadius( double latRadians ) ;

}
