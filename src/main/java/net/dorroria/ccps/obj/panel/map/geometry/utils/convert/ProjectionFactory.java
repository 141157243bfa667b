package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

/**
 * Allows different implementations of {@link Projection} for each platform.
 */
public abstract class ProjectionFactory {

	/*	--- Data ---	--- Data ---	--- Data ---	--- Data ---	--- Data ---	*/
	public static ProjectionFactory IMPL;

	/*	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	--- Methods ---	*/
	/**	Create the new implementation of {@link Projection} around the provided definitions.	*/
	public static Projection createProjection(final CRSSpecifications value) {
		// IMPL must be set to a platform factory before the first call; while it is null this
		// throws NullPointerException.
		return IMPL._createProjection(value);
	}

	/**	Create the new implementation of {@link Projection} around the provided definitions.	*/
	protected abstract Projection _createProjection(final CRSSpecifications value);

}
