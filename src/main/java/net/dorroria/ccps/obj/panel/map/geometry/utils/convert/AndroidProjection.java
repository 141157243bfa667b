package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import org.proj4.PJ;
import org.proj4.PJException;

/**
 * Android implementation of {@link Projection}.
 */
public final class AndroidProjection extends PJ implements Projection {

	/*	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	--- Constructors ---	*/
	/**	Instantiate a projection around the provided proj4 string.	*/
	protected AndroidProjection(final String value) {
		super(value);
	}

	/**
	 * Transform a three dimensional array of coordinates ([x, y, z], [x, y, z], etc.) from this projection
	 * to the given other projection.
	 */
	@Override
	public final void transform(final Projection target, final double[] coordinates) throws ProjectionException {
		try {
			// The cast requires the target to be an AndroidProjection as well. Dimension 3 matches
			// the [x, y, z] layout, and one point starting at offset 0 is transformed.
			this.transform((AndroidProjection) target, 3, coordinates, 0, 1);
		} catch (PJException e) {
			// Wrapping keeps the proj4 exception type out of callers of the Projection interface.
			throw new ProjectionException(e.getMessage(), e);
		}
	}

}
