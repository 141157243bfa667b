/*
 * Densifies geometries by running a subclass's point-list algorithm over each component, recursing
 * into polygon shells, holes and multi-geometry members. Points are cloned, line strings, polygons
 * and multi-geometries are cloned before their contents are replaced, and rings are temporarily
 * closed so the span back to the first point is interpolated too.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;

/**
 * Generates additional vertices across longer spans.
 */
public abstract class Interpolation {

	/*	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	*/
	/**	Given the provided {@link Geometry}, calculate the interpolated  {@link Geometry}.	*/
	public final Geometry apply(final Geometry geometry) {
		final Geometry result;
		
		if (geometry instanceof Point)
			result = (Point) geometry.clone();
		else if (geometry instanceof LinearRing) {
			LinearRing 	linearRing;
			List<Point>	points;
		
			linearRing = new LinearRing(
					((LinearRing) geometry).getSrs(), 
					((LinearRing) geometry).getPoints());
			
			points = linearRing.getPoints();
			if (points != null) {
				// The first point is appended so the closing span is densified, then the trailing
				// duplicate is removed; this needs a non-empty list.
				points.add(points.get(0));
				points = apply(points);
				points.remove(points.size() - 1);
				
				linearRing.setPoints(points);
			}

			// A ring that ends with exactly four points is returned as a Quadrilateral, otherwise
			// as a LinearRing, even when points is null.
			if (points != null && points.size() == 4)
				result = new Quadrilateral(geometry.getSrs(), points);
			else
				result = new LinearRing(geometry.getSrs(), points);
		} else if (geometry instanceof LineString) {
			final LineString lineString;
			
			lineString = (LineString) geometry.clone();
			if (lineString.getPoints() != null) {
				final List<Point>	points;
				
				points = apply(lineString.getPoints());
				lineString.setPoints(points);
			}
			
			result = lineString;
		} else if (geometry instanceof Polygon) {
			final Polygon	polygon;
			
			polygon = (Polygon) geometry.clone();
			
			polygon.setShell((LinearRing) apply(polygon.getShell()));
			
			if (polygon.getHoles() != null) {
				final Set<Geometry> 	holes;
				
				holes = new HashSet<>();

				// Holes are interpolated into a new set, then copied back into the clone's own
				// collection after clearing it.
				for (final Geometry hole : polygon.getHoles()) {
					holes.add(apply(hole));
				}
				
				polygon.getHoles().clear();
				polygon.getHoles().addAll(holes);
			}
			
			result = polygon;
		} else if (geometry instanceof MultiGeometry) {
			final MultiGeometry	multiGeometry;
			
			multiGeometry = (MultiGeometry) geometry.clone();
			
			if (multiGeometry.getGeometries() != null) {
				final Set<Geometry>	geometries;
				
				geometries = new HashSet<>();
				
				for (final Geometry workingGeometry : multiGeometry.getGeometries()) {
					// Each member goes through this same dispatch, so nested geometries are
					// handled recursively.
					geometries.add(apply(workingGeometry));
				}
				
				multiGeometry.getGeometries().clear();
				multiGeometry.getGeometries().addAll(geometries);
			}
			
			result = multiGeometry;
		} else {
			// Any other geometry type, including null, is rejected.
			throw new IllegalArgumentException("Geometry " + geometry + " is not of a supported type.");
		}
		
		return result;
	}

	/**	Implement specific interpolation line type.	*/
	protected abstract List<Point> apply(final List<Point> points);

}
