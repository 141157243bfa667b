package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Area of a ring on the surface of an ellipsoid: the ring is mapped to the authalic (equal-area)
 * sphere and its spherical excess is summed edge by edge.
 */
public final class SurfaceArea {

	private SurfaceArea() {
	}

	/**
	 * @param ring EPSG:4326 ring (x = longitude, y = latitude, degrees), closed or not.
	 * @return the area in square kilometres.
	 */
	public static double calculateArea(LinearRing ring, Ellipsoid ellipsoid) throws GeoException {
		List<Point> points = ring.getPoints();
		double e = ellipsoid.getEccentricity();
		double qp = q(e, 1);
		double radius = ellipsoid.getSemiMajorAxis() * Math.sqrt(qp / 2);
		double excess = 0;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			Point p1 = points.get(i);
			Point p2 = points.get((i + 1) % n);
			double t1 = Math.tan(authalic(e, qp, p1.getY()) / 2);
			double t2 = Math.tan(authalic(e, qp, p2.getY()) / 2);
			double dLon = Math.toRadians(p2.getX() - p1.getX());
			// Take the short way round the antimeridian.
			dLon = Math.IEEEremainder(dLon, 2 * Math.PI);
			excess += 2 * Math.atan2(Math.tan(dLon / 2) * (t1 + t2), 1 + t1 * t2);
		}
		double area = Math.abs(excess) * radius * radius / 1.0e6;
		if (Double.isNaN(area) || Double.isInfinite(area)) {
			throw new GeoException("Area could not be calculated");
		}
		return area;
	}

	private static double authalic(double e, double qp, double latDegrees) {
		double q = q(e, Math.sin(Math.toRadians(latDegrees)));
		return Math.asin(Math.max(-1, Math.min(1, q / qp)));
	}

	private static double q(double e, double sinLat) {
		double esin = e * sinLat;
		return (1 - e * e) * (sinLat / (1 - esin * esin) - Math.log((1 - esin) / (1 + esin)) / (2 * e));
	}
}
