// Stand-in for org.proj4.PJ (PROJ's Java binding over JNI, not served): the members
// net.dorroria.ccps.obj.panel.map.geometry.utils.convert.AndroidProjection calls, handing on to
// org.locationtech.proj4j 1.4.1. As with PROJ's JNI, geographic coordinates are in degrees.
package org.proj4;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

public class PJ {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();
	private final CoordinateReferenceSystem crs;

	/** Creates the coordinate reference system from a proj.4 definition string. */
	public PJ(final String definition) throws IllegalArgumentException {
		try {
			crs = CRS_FACTORY.createFromParameters(null, definition);
		} catch (Proj4jException e) {
			throw new IllegalArgumentException(e.getMessage() + ": " + definition, e);
		}
	}

	/**
	 * Transforms numPts points of the given dimension (x, y[, z] interleaved) in place, from this
	 * system to the target, starting at array index offset.
	 */
	public void transform(final PJ target, final int dimension, final double[] coordinates, final int offset, final int numPts) throws PJException {
		try {
			final CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(crs, target.crs);
			final ProjCoordinate in = new ProjCoordinate();
			final ProjCoordinate out = new ProjCoordinate();
			for (int i = offset; i < offset + numPts * dimension; i += dimension) {
				in.setValue(coordinates[i], coordinates[i + 1], dimension > 2 ? coordinates[i + 2] : Double.NaN);
				transform.transform(in, out);
				coordinates[i] = out.x;
				coordinates[i + 1] = out.y;
				if (dimension > 2 && !Double.isNaN(out.z)) {
					coordinates[i + 2] = out.z;
				}
			}
		} catch (Proj4jException e) {
			throw new PJException(e.getMessage());
		}
	}
}
