/*
 * Holds a coordinate reference system's WKT text and proj4 definition string together.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

public final class CRSSpecifications {

	private final String wkt;
	final String proj4;

	public CRSSpecifications(final String newWKT, final String newProj4) {
		super();
		this.wkt = newWKT;
		this.proj4 = newProj4;
	}

}
