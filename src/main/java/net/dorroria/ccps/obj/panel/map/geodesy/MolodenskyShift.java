/*
 * Shifts a geographic point between two datums by adding up two Molodensky deltas. The first goes
 * from the source ellipsoid to WGS84 using the source datum's offset, and the second goes from
 * WGS84 to the destination ellipsoid using the negated destination offset. A leg is skipped when
 * that side's ellipsoid equals CommonEllipsoids.WGS84. The trig terms are computed once from the
 * input position and used by both legs. The summed radian deltas are added to the input longitude
 * and latitude in a new Point tagged with the destination datum's EPSG code.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Molodensky datum shift between two datums, passing through WGS84.
 */
public final class MolodenskyShift
    implements DatumShift {

    public final Point transform( Datum srcDatum,
                                  Datum dstDatum,
                                  Point src ) {

        // convert coordinates to radians
        double latR = Math.toRadians( src.getY() ) ;
        // Point X is longitude and Y is latitude, both in degrees.
        double lonR = Math.toRadians( src.getX() ) ;
        double sinlat = Math.sin( latR ) ;
        double sinlon = Math.sin( lonR ) ;
        double coslat = Math.cos( latR ) ;
        double coslon = Math.cos( lonR ) ;
        // Starts at zero so that a skipped leg adds nothing to the total.
        double[] geoDelta = new double[]{ 0.0, 0.0, 0.0 } ;

        // The test compares ellipsoids, not datums, so a datum on the WGS84 ellipsoid adds no
        // delta whatever its offset.
        if (  !srcDatum.getEllipsoid()
                       .equals( CommonEllipsoids.WGS84 ) ) {
            // calculate deltas in reference to WGS84
            Point offset = srcDatum.getWGS84Offset() ;
            // Only the X and Y offset parts feed the shift; the Z term is fixed at zero inside
            // molodenskyDelta.
            double dx = offset.getX() ;
            double dy = offset.getY() ;
            Ellipsoid srcEllipsoid = srcDatum.getEllipsoid() ;
            Ellipsoid dstEllipsoid = CommonEllipsoids.WGS84 ;
            geoDelta = molodenskyDelta( dx, dy, srcEllipsoid, dstEllipsoid, latR, sinlat, sinlon,
                                        coslat, coslon ) ;
        }
        if (  !dstDatum.getEllipsoid()
                       .equals( CommonEllipsoids.WGS84 ) ) {
            // reverse WGS84 offset to dst datum...
            Point offset = dstDatum.getWGS84Offset() ;
            // Negating the offset runs the shift from WGS84 toward the destination datum.
            double dx = -offset.getX() ;
            double dy = -offset.getY() ;
            Ellipsoid srcEllipsoid = CommonEllipsoids.WGS84 ;
            Ellipsoid dstEllipsoid = dstDatum.getEllipsoid() ;
            double[] tempDelta = molodenskyDelta( dx, dy, srcEllipsoid, dstEllipsoid, latR, sinlat,
                                                  sinlon, coslat, coslon ) ;
            // Both legs use trig values from the original position, not from the intermediate
            // WGS84 position.
            geoDelta[0] += tempDelta[0] ;
            geoDelta[1] += tempDelta[1] ;
            geoDelta[2] += tempDelta[2] ;
        }

        // A destination datum code of 4326 yields the SRS "EPSG:4326".
        Point transformed = new Point( SRS.valueOf( "EPSG:" +
                                                    dstDatum.getCode() ) ) ;
        // Only the longitude and latitude deltas are applied; the height delta in index 2 does not
        // reach the result.
        transformed.setX( Math.toDegrees( geoDelta[0] + lonR ) ) ;
        transformed.setY( Math.toDegrees( geoDelta[1] + latR ) ) ;
        return transformed ;

    }


    /**
     * Returns {dLon, dLat, dh}. The angle deltas are in radians because each divides a length by a
     * curvature radius, and dh is in the ellipsoid's length units.
     */
    private static double[] molodenskyDelta( double dx, 
                                             double dy,   
                                             Ellipsoid srcEllipsoid, 
                                             Ellipsoid dstEllipsoid,
                                             double latR,
                                             double sinlat,
                                             double sinlon,
                                             double coslat,
                                             double coslon ) {

        double[] geodeticDelta = new double[3] ;

        double da  = dstEllipsoid.getSemiMajorAxis() -
                     srcEllipsoid.getSemiMajorAxis() ;
        double df  = dstEllipsoid.getFlattening() -
                     srcEllipsoid.getFlattening() ;
        // One minus the flattening, which equals the ratio of the semi-minor axis to the
        // semi-major axis.
        double bda = 1 - srcEllipsoid.getFlattening() ;  

        double rn = srcEllipsoid.getPrimeVerticalCurvatureRadius(latR) ;
        double rm = srcEllipsoid.getMeridianCurvatureRadius(latR) ;
        double e  = srcEllipsoid.getEccentricity() ;
        double es = e * e ;
        double dz = 0.0 ;
        double dLat = ( -dx * sinlat * coslon - dy * sinlat * sinlon +
                        dz * coslat + da * rn * es * sinlat * coslat /
                        srcEllipsoid.getSemiMajorAxis() +
                        ( rm / bda + rn * bda ) * df * sinlat * coslat
                      ) / ( rm + dz ) ;
        // Near the poles coslat approaches zero, so dLon grows without bound.
        double dLon = ( -dx * sinlon + dy * coslon ) /
                      ( ( rn + dz ) * coslat ) ;
        double dh = dx * coslat * coslon + dy * coslat * sinlon +
                    dz * sinlat - srcEllipsoid.getSemiMajorAxis() * da / rn +
                    df * bda * rn * sinlat * sinlat ;

        geodeticDelta[0] = dLon ;
        geodeticDelta[1] = dLat ;
        geodeticDelta[2] = dh ;
        return geodeticDelta ;

    }

}
