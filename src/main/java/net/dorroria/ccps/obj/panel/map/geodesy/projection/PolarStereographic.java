/*
 * Implements an ellipsoidal polar stereographic projection whose scale comes from a fixed adopted
 * latitude, not from a CRS parameter. project takes the hemisphere from the sign of the point's
 * latitude and adds the CRS false easting and northing. deproject takes the hemisphere from the
 * sign of the CRS latitude of origin and measures from a fixed centre of 2,000,000 on both axes.
 * Southern cases are mirrored into the northern formulas and flipped back afterwards.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import static java.lang.Double.valueOf;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class PolarStereographic implements Projection {

	private static final long serialVersionUID = -3220567703221611606L;

	public final Point project(CRS crs, Point geodetic) {
		double easting;
		double northing;
		double false_easting = crs.getParameter(CommonParameters.ORIGIN_FALSE_EASTING);
		double false_northing = crs.getParameter(CommonParameters.ORIGIN_FALSE_NORTHING);
		double latRad = toRadians(geodetic.getY());
		double longRad = toRadians(geodetic.getX());
		boolean isSouth = latRad < 0.0;
		// Points within 1e-10 rad of either pole map straight to the false origin, which skips the
		// formulas at the singular point.
		if (abs(abs(latRad) - (PI / 2.0)) < 1e-10) {
			easting = false_easting;
			northing = false_northing;
		} else {
			// Mirroring latitude and longitude lets the south reuse the northern formulas; the
			// signs are undone when easting and northing are built.
			if (isSouth) {
				latRad *= -1.0;
				longRad *= -1.0;
			}
			double deltaLong = longRad;
			// This is a single wrap step. For example, 200° (3.49 rad) becomes -160°. Inputs
			// within ±540° end up in [-π, π].
			if (longRad > PI) {
				deltaLong -= 2 * PI;
			}
			if (deltaLong < -PI) {
				deltaLong += 2 * PI;
			}
			double sinPhi = sin(latRad);
			double eSinPhi = sinPhi * crs.getDatum().getEllipsoid().getEccentricity();
			double tObsLat_umeasT = polarPow(eSinPhi, crs.getDatum().getEllipsoid().getEccentricity());
			// t for the point is tan(π/4 − φ/2) divided by ((1 − e sin φ)/(1 + e sin φ))^(e/2).
			double tObsLat = tan((PI / 4.0) - latRad / 2.0) / tObsLat_umeasT;
			double kAdoptLat = toRadians(81.114528);
			double cosPhiC = cos(kAdoptLat);
			double eSinKphi = sin(kAdoptLat) * crs.getDatum().getEllipsoid().getEccentricity();
			double eSinPhiC = eSinKphi * eSinKphi;
			// mC and tAdoptLat are the same quantities taken at the adopted latitude. rho =
			// a·mC·t/tAdoptLat is then the plane distance from the pole.
			double mC = cosPhiC / sqrt(1.0 - eSinPhiC);
			double p1 = crs.getDatum().getEllipsoid().getSemiMajorAxis() * mC;
			double tAdoptLat = tan((PI / 4.0) - kAdoptLat / 2.0)
					/ polarPow(eSinKphi, crs.getDatum().getEllipsoid().getEccentricity());
			double rho = p1 * tObsLat / tAdoptLat;
			// In the south, easting = false easting − rho·sin Δλ and northing = false northing +
			// rho·cos Δλ, which reverses the northern signs.
			if (isSouth) {
				easting = -(rho * sin(deltaLong) - false_easting);
				northing = rho * cos(deltaLong) + false_northing;
			} else {
				easting = rho * sin(deltaLong) + false_easting;
				northing = -rho * cos(deltaLong) + false_northing;
			}
		}
		// The returned point carries no SRS; ReprojectOperation.getProjectedPoint sets it
		// afterwards.
		return new Point(null, valueOf(easting), valueOf(northing));
	}
	
	/**
	 * Computes ((1 − base)/(1 + base))^(exp/2). Every call passes e·sin φ as base and the
	 * eccentricity e as exp.
	 */
	private static double polarPow(double base, double exp) {
		return pow((1.0 - base) / (1.0 + base), exp / 2.0);
	}

	public final Point deproject(CRS crs, Point projected) throws GeoException {
		double tempPHI = 0.0;
		double northing = projected.getY();
		double easting = projected.getX();
		double delta_Y = northing - 2000000.00;
		double delta_X = easting - 2000000.00;
		double Rho = sqrt(delta_X * delta_X + delta_Y * delta_Y);
		// The limit is 1.01·√2 times this magnitude, the corner distance of a square with that
		// half-width. A larger Rho throws GeoException.
		double deltaNorthing = abs(-1.2637318671760904E7) * 1.01;
		double deltaRadius = sqrt(deltaNorthing * deltaNorthing
				+ deltaNorthing * deltaNorthing);
		if (Rho > deltaRadius) {
			throw new GeoException("Point is outside projection area.");
		} else {
			double phiRad;
			double deltaLong;
			boolean isNorth = crs.getParameter(CommonParameters.LATITUDE_OF_ORIGIN) >= 0.0;
			// At the exact centre the pole and longitude 0 are returned directly, since the
			// iteration and atan2 have no direction to work from there.
			if (delta_Y != 0.0 || delta_X != 0.0) {
				if (!isNorth) {
					delta_Y *= -1.0;
					delta_X *= -1.0;
				}
				double kAdoptLat = toRadians(81.114528);
				double cosPhiC = cos(kAdoptLat);
				double sinPhiC = sin(kAdoptLat);
				double eSinKphi = sinPhiC * crs.getDatum().getEllipsoid().getEccentricity();
				double mC = cosPhiC / sqrt(1.0 - eSinKphi * eSinKphi);
				double p1 = crs.getDatum().getEllipsoid().getSemiMajorAxis() * mC;
				double tAdoptLat_umeasT = polarPow(eSinKphi,
						crs.getDatum().getEllipsoid().getEccentricity());
				double tAdoptLat = tan((PI / 4.0) - kAdoptLat / 2.0) / tAdoptLat_umeasT;
				// Inverts rho = p1·t/tAdoptLat to get t, then starts from the spherical guess φ =
				// π/2 − 2·atan(t).
				double tVar = Rho * tAdoptLat / p1;
				phiRad = PI / 2.0 - 2.0 * atan(tVar);
				double eSinPhi;
				double convergenceLat;
				// Iterate the latitude until it converges
				while (abs(phiRad - tempPHI) > 1e-10) {
					// Each pass recomputes φ from the previous φ using t·polarPow(e sin φ, e),
					// until successive values differ by at most 1e-10 rad. Because tempPHI starts
					// at 0, at least one pass runs.
					tempPHI = phiRad;
					eSinPhi = sin(phiRad)
							* crs.getDatum().getEllipsoid().getEccentricity();
					double tObsLat_umeasT = polarPow(eSinPhi,
							crs.getDatum().getEllipsoid().getEccentricity());
					convergenceLat = tVar * tObsLat_umeasT;
					phiRad = PI / 2.0 - 2.0
							* atan(convergenceLat);
				}
				// atan2(ΔX, −ΔY) inverts E = rho·sin Δλ, N = −rho·cos Δλ from project. For
				// example, a point due south of the centre (ΔX 0, ΔY < 0) gives Δλ = 0.
				deltaLong = atan2(delta_X, -delta_Y);
			} else {
				phiRad = PI / 2;
				deltaLong = 0;
			}
			if (!isNorth) {
				phiRad *= -1.0;
				deltaLong *= -1.0;
			}
			return new Point(null, valueOf(toDegrees(deltaLong)), valueOf(toDegrees(phiRad)));
		}
	}
}
