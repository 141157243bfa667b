/*
 * Computes distances and initial bearings between two latitude/longitude positions on an
 * ellipsoid. A private iterative solver returns distance and bearing together, or null when it
 * does not settle. The distance entry point then falls back to a spherical great-circle result,
 * while the distance-and-bearing entry point throws instead.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Distances on the surface of an ellipsoid. Latitudes and longitudes are in degrees, distances in
 * metres, bearings in radians.
 */
public final class SurfaceDistance {

	private SurfaceDistance() {
	}

	/**
	 * Vincenty's inverse formula. Falls back to the great-circle distance where it does not
	 * converge (nearly antipodal points).
	 */
	public static double calcVincentyDistance(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
		// A null result means the iteration ran out, and the fallback works on a sphere, so the
		// flattening of the ellipsoid is ignored for those points.
		double[] result = vincenty(ellipsoid, lat1, lon1, lat2, lon2);
		return result == null ? calcGreatCircleDistance(ellipsoid, lat1, lon1, lat2, lon2) : result[0];
	}

	/**
	 * Great-circle distance on a sphere of the ellipsoid's mean radius.
	 */
	public static double calcGreatCircleDistance(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
		// The unit-sphere result is scaled by the ellipsoid's mean radius to give metres.
		return GeodesicTriangle.unitSphereDistance(Math.toRadians(lat1), Math.toRadians(lon1),
				Math.toRadians(lat2), Math.toRadians(lon2)) * ellipsoid.getMeanRadius();
	}

	/**
	 * Returns {distance in metres, initial bearing in radians} from a to b (x = longitude, y =
	 * latitude).
	 */
	public static double[] getDistanceBearing(Ellipsoid ellipsoid, Point a, Point b) throws UnsupportedOperationException {
		// Points carry longitude in x and latitude in y, so each y is passed as the latitude
		// argument.
		double[] result = vincenty(ellipsoid, a.getY(), a.getX(), b.getY(), b.getX());
		if (result == null) {
			throw new UnsupportedOperationException("Vincenty formula did not converge");
		}
		return result;
	}

	/**
	 * Iterates the longitude difference on the auxiliary sphere, using reduced latitudes u1 and
	 * u2, until two passes agree within 1e-12 radians. It then applies the series correction for
	 * the ellipsoid; coincident points give {0, 0} and 100 passes without convergence give null.
	 */
	private static double[] vincenty(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
		double a = ellipsoid.getSemiMajorAxis();
		double b = ellipsoid.getSemiMinorAxis();
		double f = ellipsoid.getFlattening();
		double L = Math.toRadians(lon2 - lon1);
		double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
		double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
		double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = L, lambdaP;
		double sinLambda, cosLambda, sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM;
		int iterations = 100;
		do {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			// A zero sinSigma means the two points coincide, so zero distance and bearing are
			// returned before sinAlpha would divide by zero.
			if (sinSigma == 0) {
				return new double[] { 0, 0 };
			}
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;
			// Both points on the equator: cos2SigmaM is 0.
			cos2SigmaM = cosSqAlpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			double C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
			lambdaP = lambda;
			lambda = L + (1 - C) * f * sinAlpha
					* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iterations > 0);
		// The loop leaves iterations at 0 only when its hundredth pass still failed to converge. A
		// converging pass short-circuits before the decrement, so success on the last pass is
		// still kept.
		if (iterations == 0) {
			return null;
		}
		// uSq is cos²α times the second eccentricity squared, (a² − b²) / b²; A and B are the
		// series terms that turn the arc sigma into a length on the ellipsoid.
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		double distance = b * A * (sigma - deltaSigma);
		// atan2 puts the initial bearing from the first point in the range -π to π.
		double bearing = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
		return new double[] { distance, bearing };
	}
}
