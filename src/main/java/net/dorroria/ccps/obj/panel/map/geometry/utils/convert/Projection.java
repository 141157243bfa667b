package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

/**
 * Abstraction over a projection library such as proj4.
 */
public interface Projection {

	/**
	 * Transform a three dimensional array of coordinates ([x, y, z], [x, y, z], etc.) from this projection
	 * to the given other projection.
	 */
	void transform(Projection target, double[] coordinates) throws ProjectionException;

}
