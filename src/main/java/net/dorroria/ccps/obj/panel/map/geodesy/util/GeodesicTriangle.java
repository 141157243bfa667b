package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Includes utility code for calculating a barycenter on a unit sphere, for geodesic
 * polygon interpolation.
 */
public final class GeodesicTriangle {

	/*
	 * Store the fixed vertices of the relevant geodesic triangle, with an initial set of
	 * determinants to use for calculations later.
	 */
	
	private Point a;
	private Point b;
	private Point c;
	
	final double ay;
	final double by;
	final double cy;
	final double lonShift;
	
	final double ax;
	final double bx;
	final double cx;
	
	final double crossProduct;
	
	final double cax;
	final double bax;
	final double cay;
	final double bay;
	final double dotCAca;
	final double dotCAba;
	final double dotBAba;
	final double det;
	
	/**
	 * Vertices are x = longitude and y = latitude, in degrees. Longitudes may be shifted so that
	 * the triangle does not straddle the antimeridian.
	 */
	public GeodesicTriangle(Point a, Point b, Point c) {
		this.a = a;
		this.b = b;
		this.c = c;
		double ax = Math.toRadians(a.getX());
		ay = Math.toRadians(a.getY());
		double bx = Math.toRadians(b.getX());
		by = Math.toRadians(b.getY());
		double cx = Math.toRadians(c.getX());
		cy = Math.toRadians(c.getY());
		
		double min = Math.min(Math.min(ax, bx), cx);
		double max = Math.max(Math.max(ax, bx), cx);
		
		// A span above 2*PI can only occur if some vertex lies outside [-180, 180].
		if (max - min > Math.PI*2) {
			throw new IllegalArgumentException("Vertex longitudes must be bounded on [-180, 180].");
		}
		// Example: longitudes -170 and 170 span 340 degrees. The shift is (180 + 170) % 180 = 170,
		// which maps -170 to 0 and 170 to -20, leaving a span of 20.
		if (max - min > Math.PI) {
			// The interval is too large to just center.
			lonShift = (Math.PI - min) % Math.PI;
		} else {
			lonShift = 0;
		}
		this.ax = wrap(ax, lonShift);
		this.bx = wrap(bx, lonShift);
		this.cx = wrap(cx, lonShift);
		
		// A positive value means A, B, C turn counter-clockwise in (lon, lat); a negative value
		// means clockwise.
		crossProduct = (this.bx - this.ax) * (cy - by) - (by - ay) * (this.cx - this.bx);
		
		cax = this.cx - this.ax;
		bax = this.bx - this.ax;
		cay = cy - ay;
		bay = by - ay;
		dotCAca = dot(cax, cay, cax, cay);
		dotCAba = dot(cax, cay, bax, bay);
		dotBAba = dot(bax, bay, bax, bay);
		// This is the Gram determinant of edges AB and AC. It is 0 when vertices coincide or are
		// collinear, and the check below rejects that case.
		det = dotCAca * dotBAba - dotCAba * dotCAba;
		if (det <= 0) {
			throw new IllegalArgumentException("Barycenter could not be determined for triangle.");
		}

	}
	
	/**
	 * Shifts a longitude, expressed in radians, by the given amount. A shifted value that
	 * reaches PI is wrapped back onto [-PI, PI).
	 * 
	 * @param longitude
	 * 		The input, in radians.
	 * @param shift
	 * 		The value to shift by. No shift is applied unless it is positive.
	 * @return
	 * 		A longitude in radians, either shifted or unchanged.
	 */
	static double wrap(double longitude, double shift) {

		// A zero or negative shift returns the longitude unchanged.
		if (shift > 0) {
			if (longitude + shift >= Math.PI) {
				// Wrap
				longitude = (longitude + shift + Math.PI) % (2*Math.PI) - Math.PI;
			} else {
				// Simple shift,
				longitude = longitude + shift;
			}
		}
		
		return longitude;
	}
	
	/**
	 * Dot (scalar) product.
	 * 
	 * @param ux
	 * 		u.x
	 * @param uy
	 * 		u.y
	 * @param vx
	 * 		v.x
	 * @param vy
	 * 		v.y
	 * @return
	 * 		The dot product, a scalar.
	 */
	static double dot(double ux, double uy, double vx, double vy) {
		return ux * vx + uy * vy;
	}
	
	/**
	 * A 'haversine' function, commonly used for calculations with spherical geodesics. Most
	 * definitions of a haversine function assume we're solving for an angle on a sphere...
	 * but it should work in other cases, as long as the arguments are in some kind of phase-space
	 * where the period is 2*Math.PI. If not, you might end up with artifacts or at least incorrect
	 * values.
	 * 
	 * @param theta
	 * 		Any value in radians. 
	 * @return
	 * 		The haversine for the given value.
	 */
	static double hsin(double theta) {
		return (1 - Math.cos(theta)) / 2;
	}
	
	/**
	 * Calculates the inverse of the haversine function. See hsin for details.
	 * 
	 * @param theta
	 * 		A haversine value between 0 and 1.
	 * @return
	 * 		An angle, in radians, between 0 and PI. 
	 * @throws IllegalArgumentException
	 * 		Theta is outside [0, 1].
	 */
	static double invhsin(double theta) throws IllegalArgumentException {
		// Values pushed just outside [0, 1] by rounding also throw, because nothing is clamped
		// here.
		if (theta > 1 || theta < 0) {
			throw new IllegalArgumentException("Inverse hsin is only defined on [0,1]");
		}
		return Math.acos(1 - 2 * theta);
	}
	
	/**
	 * Computes the surface distance (in radians) between two points on an arbitrary unit
	 * sphere. Both coordinates are expressed in radians.
	 * 
	 * @param lat1
	 * 		Latitude of point 1.
	 * @param lon1
	 * 		Longitude of point 1. 
	 * @param lat2
	 * 		Latitude of point 2. 
	 * @param lon2
	 * 		Longitude of point 2. 
	 * @return
	 * 		A value, in radians, indicating the distance between the two points. This does NOT assume
	 * 		the unit radius is any particular real-world size.
	 */
	static double unitSphereDistance(double lat1, double lon1, double lat2, double lon2) {
		double deltaLon  = lon2 - lon1;
		double sinlat1 = Math.sin(lat1);
		double sinlat2 = Math.sin(lat2);
		double coslat1 = Math.cos(lat1);
		double coslat2 = Math.cos(lat2);
		
		double term1 = coslat2 * Math.sin(deltaLon);
		double term2 = coslat1 * sinlat2 - sinlat1 * coslat2 * Math.cos(deltaLon);
		
		double num = term1 * term1 + term2 * term2;
		
		double denom = sinlat1 * sinlat2 + coslat1 * coslat2 * Math.cos(deltaLon);

		// The atan2 form stays accurate for both tiny and near-antipodal distances. Example: two
		// equator points 90 degrees apart give term1 = 1, term2 = 0 and denom = 0, so the result
		// is PI/2.
		return Math.atan2(Math.sqrt(num), denom);
	}
	
}
