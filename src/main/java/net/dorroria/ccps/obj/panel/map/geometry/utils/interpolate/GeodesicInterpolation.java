/*
 * Densifies a list of longitude/latitude points along great-circle paths on a given ellipsoid. The
 * list step measures the longest span, closing span included, and if it exceeds 100 m splits each
 * consecutive pair into geodesic steps sized from that longest span. Each pair is walked by
 * projecting a point along the current bearing and re-measuring distance and bearing to the end.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class GeodesicInterpolation extends Interpolation {

	
	/*	--- Data ---	--- Data ---	--- Data ---	--- Data ---	--- Data ---	*/
	/**	The maximum distance between two points.	*/
	private double thresholdMeters;
	/**	An implementation of an {@link Ellipsoid}, used for calculating the spherical distances.	*/
	protected final Ellipsoid ellipsoid;

	/*	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	*/
	/**	Create a new {@link GeodesicInterpolation} with the threshold set to 100 meters.	*/
	public GeodesicInterpolation(final Ellipsoid ellipsoid) {
		this(ellipsoid, (byte) 0);
	}

	/**	Create a new {@link GeodesicInterpolation} with the threshold set to 100 meters.	*/
	@SuppressWarnings("unused")
	private GeodesicInterpolation(final Ellipsoid ellipsoid, final byte marker) {
		super();
		
		// Default values.
		this.thresholdMeters = 100d;
		
		this.ellipsoid = ellipsoid;
	}

	/*	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	*/
	/**	Apply custom geodesic interpolation on the provided list of points.	*/
	@Override
	protected final List<Point> apply(List<Point> points) throws IllegalArgumentException {
		double 	greatest	= 0d;
		Point 	previous	= null;
		
		// Locate the longest span between endpoints.
		for (Point current : points) {
			double	distance;
			
			// The first pass pairs the last point with the first, so the closing span also counts;
			// an empty list leaves greatest at 0 and is returned as is.
			if (previous == null)
				previous = points.get(points.size() - 1);
			
			// Y is passed as latitude and X as longitude.
			distance = SurfaceDistance.calcGreatCircleDistance(this.ellipsoid, previous.getY(), previous.getX(), current.getY(), current.getX());
			if (distance > greatest)
				greatest = distance;
			
			previous = current;
		}
		
		
		// If the longest is already within tolerance, return the list unchanged.
		if (greatest <= this.thresholdMeters) 
			return points;
		else {
			final double	ratio;
			final double	maximum;
			final List<Point> result;
			
			// The step count is the longest span over the threshold, rounded up and capped at 50:
			// a 1234 m span gives 13 steps of about 94.9 m, while a 10000 m span gets 50 steps of
			// 200 m.
			ratio	= 1d / Math.min(50d, Math.ceil(greatest / this.thresholdMeters));
			maximum	= greatest * ratio;
			
			result	= new ArrayList<>();
			
			previous = null;
			for (Point current : points) {
				// Only consecutive pairs are densified here; each segment starts with its start
				// point and omits its end, which the next segment or the final add supplies.
				if (previous != null) {
					final List<Point> 		newSegment = apply(previous, current, maximum, ratio);
					final Iterator<Point>	iterator;
					
					iterator = newSegment.iterator();
					while (iterator.hasNext()) {
						Point point = iterator.next();
						
						// Null points and points with NaN coordinates are dropped from the
						// segment.
						if ((point == null) || Double.isNaN(point.getX()) || Double.isNaN(point.getY()))
							iterator.remove();
					}
					result.addAll(newSegment);
				}
				
				previous = current;
			}
			
			result.add(previous);
			
			return result;
		}
	}

	/**	Apply custom interpolation algorithm between two points.	*/
	private List<Point> apply(
		Point 	start,
		final Point 	originalEnd,
		final double	maximum,
		final double	ratio
	) throws IllegalArgumentException {
		final List<Point> result;
		
		result	= new ArrayList<>();
		result.add(start);
		
		// Identical endpoints yield just the start point.
		if ((start.getX() != originalEnd.getX()) || (start.getY() != originalEnd.getY())) {
			Point 	end = originalEnd;
			double[]	distanceBearing;
			double[]	latLonRad;
			
			try {
				distanceBearing = SurfaceDistance.getDistanceBearing(this.ellipsoid, start, end);
				
				latLonRad	= new double[2];
				latLonRad[0] = Math.toRadians(start.getY());
				latLonRad[1] = Math.toRadians(start.getX());
				
				// The loop runs at most twice the step count, e.g. 26 iterations for ratio 1/13,
				// and stops earlier once the remaining distance is within one step.
				for (int i = 0; i < 1d / ratio * 2d; i++) {
					final Point	newStart;
					
					newStart = (Point) start.clone();
					
					if (distanceBearing[0] <= maximum)
						break;
					else {
						final double	endLatRad;
						final double	endLongRad;
						final double	angularDistance;
						final double	bearing;
						
						endLatRad		= latLonRad[0];
						endLongRad		= latLonRad[1];
						// The step length in meters becomes an angle using the mean radius (2a +
						// b) / 3 of the ellipsoid.
						angularDistance	= maximum / ((2d * this.ellipsoid.getSemiMajorAxis() + this.ellipsoid.getSemiMinorAxis()) / 3d);
						bearing			= distanceBearing[1];
						
						// Destination-point formulas on a sphere move the position held in radians
						// in latLonRad, carried between iterations, by that angle along the
						// bearing.
						latLonRad[0] = Math.asin(
							Math.sin(endLatRad) 
							* Math.cos(angularDistance) 
							+ Math.cos(endLatRad) 
							* Math.sin(angularDistance) 
							* Math.cos(bearing)
						);
						latLonRad[1] = endLongRad 
							+ Math.atan2(
								Math.sin(bearing) 
								* Math.sin(angularDistance) 
								* Math.cos(endLatRad), 
								Math.cos(angularDistance) 
								- Math.sin(endLatRad) 
								* Math.sin(latLonRad[0])
							);
					}
					
					newStart.setX(Double.valueOf(Math.toDegrees(latLonRad[1])));
					newStart.setY(Double.valueOf(Math.toDegrees(latLonRad[0])));
					
					result.add(newStart);
					
					// Distance and bearing are recomputed from the new point toward the end, so
					// each step follows the updated course.
					distanceBearing	= SurfaceDistance.getDistanceBearing(this.ellipsoid, newStart, end);
					start = newStart;
				}
			} 
			catch (UnsupportedOperationException e) {
				// A surface-distance calculation that is not supported reaches callers as
				// IllegalArgumentException.
				throw new IllegalArgumentException("Unable to calculate surface distance.", e);
			}
		}
		
		return result;
	}

}
