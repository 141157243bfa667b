/*
 * Converts between geodetic degrees and a spherical Mercator plane still measured in degrees:
 * project subtracts the CRS central meridian from longitude and stretches latitude, and deproject
 * reverses both steps. Neither direction reads the ellipsoid.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public class Mercator implements Projection {

	private static final long serialVersionUID = -2792990866276403966L;

	public Point deproject(CRS crs, Point projected) throws GeoException {
		Point result = new Point(SRS.NONE);
		double easting = projected.getX();
		double northingRads = Math.toRadians(projected.getY());
		double sinhNorthing = (Math.exp(northingRads)-Math.exp(-northingRads))/2.0;
		double latRads = Math.atan(sinhNorthing);
		double longDegs = easting+crs.getParameter(CommonParameters.CENTRAL_MERIDIAN);
		result.setX(longDegs);
		result.setY(Math.toDegrees(latRads));
		return result;
	}

	public Point project(CRS crs, Point geodetic) throws GeoException {
		double latDegs = geodetic.getY();
		// Only exactly ±90 is nudged, because ln(tan φ + sec φ) grows without bound at the poles.
		if (latDegs == 90.0) {
			latDegs = 89.9999;
		}
		if (latDegs == -90.0) {
			latDegs = -89.9999;
		}
		double longDegs = geodetic.getX();
		double latRads = Math.toRadians(latDegs);
		double easting = longDegs - crs.getParameter(CommonParameters.CENTRAL_MERIDIAN);
		// Example: 45° gives ln(1 + 1.41421) = 0.88137 rad, so the northing is about 50.498;
		// deproject's atan(sinh(0.88137)) returns 45°.
		double northing = Math.toDegrees(Math.log(Math.tan(latRads)
				+ 1 / Math.cos(latRads)));
		Point result = new Point(SRS.NONE);
		result.setX(easting);
		result.setY(northing);
		return result;
	}
}
