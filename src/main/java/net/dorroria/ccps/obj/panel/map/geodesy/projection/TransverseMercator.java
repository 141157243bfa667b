package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Both methods work in degrees at their boundary: x is longitude or easting and y is latitude or
 * northing. Returned points carry SRS.NONE, so callers track the reference system themselves.
 */
public final class TransverseMercator extends Mercator {

	private static final long serialVersionUID = -7990439535700243022L;

	/**
	 * Deproject method using the Transverse Mercator series. The footpoint latitude u is
	 * found from the meridian arc length, and latitude and longitude are then expanded
	 * in powers of d = x / (n * k0):
	 * 		m = (y - y_fn) / k0
	 * 		C1 = e'^2 cos^2 u
	 * 		T1 = tan^2 u
	 * 		n = a / sqrt(1 - e^2 sin^2 u)
	 * 		R = a (1 - e^2) / sqrt(1 - e^2 sin^2 u)^3
	 * 		phi = u - ((n * tan(u)) / R)[d^2 / 2 - ((5 + 3T1 + 10C1 - 4C1^2 - 9e'^2) d^4) / 24
	 * 									+ ((61 + 90 * T1 + 298 * C1 + 45 * T1^2 - 252e'^2 - 3C1^2) d^6) / 720]
	 * 		lambda = lambda_0 + [d - ((1 + 2 * T1 + C1) d^3) / 6
	 * 									+ ((5 - 2 * C1 + 28 * T1 - 3C1^2 + 8e'^2 + 24 * T1 ^2) d^ 5) / 120] / cos(u)
	 *
	 * @param crs
	 * 		A coordinate reference system with Ellipsoid and Datum information, scale factor,
	 * 		false easting, false northing and central meridian.
	 * @param projected
	 * 		The point of interest. The method expects a Mercator x (easting) and y (northing). That value
	 * 		should be the coordinate of type Mercator, not a screen pixel coordinate.
	 * @return
	 * 		Returns a Point with units of degrees as defined in the Geodetic Coordinate Reference System.
	 */
	@Override
	public final Point deproject( final CRS crs, final Point projected ) {
		// CRS parameters
		double a = crs.getDatum().getEllipsoid().getSemiMajorAxis(); 	//equat_radius
		double e2 = crs.getDatum().getEllipsoid().getEccentricitySquared();
		double e2prime = crs.getDatum().getEllipsoid().getSecondEccentricitySquared();
		
		// Create local variables to make life simpler
		double y  = projected.getY();
		double x  = projected.getX();
		
		double k0 = crs.getParameter( CommonParameters.SCALE_FACTOR_AT_ORIGIN ); 
		double xfe = crs.getParameter( CommonParameters.ORIGIN_FALSE_EASTING );
		double yfn = crs.getParameter( CommonParameters.ORIGIN_FALSE_NORTHING );
		// Here CENTRAL_MERIDIAN is used in degrees and added after the result is converted to
		// degrees. project() converts the same parameter to radians first.
		double lambda_0 = crs.getParameter( CommonParameters.CENTRAL_MERIDIAN );
		
		// remove false northing and scale to get appropriate m
		double m = 0.0 + (y - yfn) / k0;
		
		// footpoint latitude
		double u = TransverseMercatorPrecalculation.cacheGet( crs.getDatum().getEllipsoid() ).getPhi( m );
		
		// sin u is derived as cos u * tan u to save a trig call; tmp = 1 - e^2 sin^2 u feeds both
		// n and R.
		double cosU = Math.cos(u);
		double tanU = Math.tan(u);
		double sinU = cosU * tanU;
		double sin2U = sinU * sinU;
		double tmp = 1 - crs.getDatum().getEllipsoid().getEccentricitySquared() * sin2U;
		double sqrtTmp = Math.sqrt(tmp);
		double n = a / sqrtTmp;
		
		// remove the false easting
		double d = (x - xfe) / (n * k0);
		// rather than writing these out in every equation, I'll separate them out
		double d2 = d*d;
		// Example: an easting offset of 100 km, with n about 6.38e6 and k0 0.9996, gives d near
		// 0.0157, so the d^5 and d^6 terms are tiny.
		double d3 = d2 * d;
		double d4 = d2*d2;
		double d5 = d3 * d2;
		double d6 = d3 * d3;
		
		// R is the meridian radius of curvature, a(1 - e^2) / tmp^1.5; reusing sqrtTmp avoids a
		// second square root.
		double R = (1 - e2) * a / (tmp * sqrtTmp);
		double T1 = tanU * tanU;
		double cos2U = cosU * cosU;
		double C1 = e2prime * cos2U;
		double C1sq = C1 * C1;

		// latitude
		double phi = u - ((n * tanU) / R)*( (d2)/2 -
					(5 + 3 * T1 + 10 * C1 - 4 * C1sq - 9 * e2prime)*d4/24  +
					(61 + 90 * T1 + 298 * C1 + 45 * T1*T1 - 252*e2prime - 3*C1sq)*d6/720 
					);

		// longitude relative to the central meridian
		double lambda = (d - (1 + 2*T1 + C1)*d3/6  +
				  (5 - 2*C1 +28*T1 - 3*C1sq + 8*e2prime + 24 * T1*T1)*d5/120
				)/cosU;

		// accomodate rounding errors
		if (Math.abs(phi) > Math.PI/2)
			phi = Math.copySign(Math.PI/2, phi);
		// Outside +/-PI the series is replaced by a spherical estimate: the easting offset over a
		// fixed equatorial radius in metres, independent of k0 and of the CRS ellipsoid.
		if (Math.abs(lambda) > Math.PI)
			lambda = (x - xfe) / 6.378137E06; // equatorial radius 6378137
			
		double lat_deg = Math.toDegrees(phi);
		Point rc = new Point(SRS.NONE);
		rc.setX( Math.toDegrees (lambda ) + lambda_0 );
		rc.setY( lat_deg );
		
		return rc;
	}
	
	
	/**
	 * Project method using the Transverse Mercator series. The major difference from Mercator
	 * is that the "Transverse" Mercator has a central meridian that differs from 0 on its Mercator
	 * plane. This affects most of the calculations. As such, we now have the additional parameter lambda_0.
	 * A subset of the calculations are:
		n = a / sqrt(1 - e^2 * (sin phi)^2)
		T = tan^2 phi
		C = e'^2 cos^2 phi
		A = (lambda - lambda_0) cos phi
		M = a {(1 - e^2 / 4 - 3 * e^4 / 64 - 5 * e^6 / 256) * phi
					- (3 * e^2 / 8 + 3 * e^4 / 32 + 45 * e^6 / 1024) * sin(2 * phi)
					+ (15 * e^4 / 256 + 45 * e^6 / 1024) * sin(4 * phi) - (35 * e^6 / 3072) * sin(6 * phi)}
		x = x_fe + k_0 * n * [A + (1 - T + C) A^3 / 6 + (5 - 18T + T^2 + 72C - 58e'^2) A^5 / 120]
		y = y_fn + k_0 * {M + n tan phi * [A^2 / 2 + (5 - T + 9C + 4C^2) A^4 / 24
					+ (61 - 58T + T^2 + 600C - 330e'^2) A^6 / 720]}

	 * @param crs
	 * 		A coordinate reference system with Ellipsoid and Datum information, scale factor,
	 * 		false easting, false northing and central meridian.
	 * @param geodetic
	 * 		The point of interest, with longitude (x) and latitude (y) in degrees.
	 * @return
	 * 		Returns a Point with the easting (x) and northing (y).
	 */
	@Override
	public final Point project( final CRS crs, final Point geodetic ) {
		// CRS parameters
		// Semi-major axis is the "equatorial radius".
		double a = crs.getDatum().getEllipsoid().getSemiMajorAxis(); 	//equat_radius 
		double e2 = crs.getDatum().getEllipsoid().getEccentricitySquared();
		double e2prime = crs.getDatum().getEllipsoid().getSecondEccentricitySquared();
		double k0 = crs.getParameter( CommonParameters.SCALE_FACTOR_AT_ORIGIN ); 
		double xfe = crs.getParameter( CommonParameters.ORIGIN_FALSE_EASTING );
		double yfn = crs.getParameter( CommonParameters.ORIGIN_FALSE_NORTHING );
		
		// Unlike deproject(), the central meridian is taken to radians here because it is
		// subtracted before the series is applied.
		double lambda_0 = Math.toRadians( crs.getParameter ( CommonParameters.CENTRAL_MERIDIAN ) );
		
		// Setup variables to make our life easier
		double phi_1 = geodetic.getY();
		double lambda_1 = geodetic.getX();
		double phi_1_rad = Math.toRadians ( phi_1 );
		double lambda_1_rad = Math.toRadians( lambda_1 );
		
		// Transverse Mercator-specific variables
		double tan_phi = Math.tan(phi_1_rad);
		double phi_tan2 = tan_phi * tan_phi;
		double c1 = Math.cos(phi_1_rad);
		double c12 = c1 * c1;
		double sin_phi = c1 * tan_phi;
		double root_n = 1 - e2 * sin_phi * sin_phi;
		double n = a / Math.sqrt(root_n);
		
		double nn;
		// Only exactly 180.0 takes this branch; -180 and nearby values use the real offset from
		// lambda_0.
		if (lambda_1 == 180.0) {
			// a longitude of exactly 180 degrees is taken as 3 degrees from the central meridian
			nn = Math.toRadians( 3.0 ) * c1;
		} else {
			nn = (lambda_1_rad - lambda_0) * c1;
		}
		double nn2 = nn*nn;
		double nn3 = nn2*nn;
		double nn4 = nn2*nn2;
		double nn5 = nn3*nn2;
		double nn6 = nn3*nn3;

		double C = e2prime * c12;
		// getM() returns arc length in units of a, so multiplying by a gives the same length unit
		// as a, xfe and yfn.
		double m = a*TransverseMercatorPrecalculation.cacheGet(crs.getDatum().getEllipsoid()).getM(phi_1_rad); // meridian arc distance M

		// Example at phi = 0, 3 degrees from lambda_0, a = 6378137, k0 = 0.9996: nn is 0.05236 and
		// n equals a; the linear term gives about 333,825 and the cubic term about 153, so xx is
		// about xfe + 333,978.
		double xx = xfe + k0 * n * ((1 - phi_tan2 + C) * nn3 / 6 + nn +
				(5 - 18 * phi_tan2 + phi_tan2 * phi_tan2 + 72 * C - 58 * e2prime) * nn5 / 120);
	
		// k0 scales both M and the series, but not yfn. At phi = 0 both tan_phi and m are 0, so yy
		// is exactly yfn.
		double yy = yfn + (m - 0.0 + n * tan_phi * 
				(nn2 / 2 + (5 - phi_tan2 + 9 * C + 4 * C * C) * nn4 / 24 + 
				(61 - 58 * phi_tan2 + phi_tan2 * phi_tan2 + 600 * C - 330 * e2prime) * nn6 / 720)) * k0;

		Point rc = new Point(SRS.NONE);
		rc.setX(xx);
		rc.setY(yy);
		
		return rc;
	}
}
