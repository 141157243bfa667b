package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Mercator and PolarStereographic hold no fields besides serialVersionUID; every parameter comes
 * from the CRS argument.
 */
public interface Projection extends Serializable {
	
	/**
	 * Projects the given geodetic {@link Point} to coordinates defined in the given {@link CRS}.
	 */
	public Point project(CRS crs, Point geodetic) throws GeoException;
	
	/**
	 * De-projects the coordinates from the given (projected) {@link CRS} to a new geodetic {@link Point}.
	 */
	public Point deproject(CRS crs, Point projected) throws GeoException;

}
