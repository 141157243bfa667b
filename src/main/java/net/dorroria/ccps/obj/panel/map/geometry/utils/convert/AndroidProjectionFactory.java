package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

/**
 * Android implementation of {@link ProjectionFactory}.
 */
public final class AndroidProjectionFactory extends ProjectionFactory {

	/**
	 * Instantiate a new projection.
	 */
	@Override
	protected final Projection _createProjection(final CRSSpecifications value) {
		// Only the proj4 definition is used here; the WKT form is not read.
		return new AndroidProjection(value.proj4);
	}

}
