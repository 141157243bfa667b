/*
 * Serializable datum contract: a numeric code, an offset to WGS84 given as a Point, and an
 * ellipsoid.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public interface Datum extends Serializable {

    int getCode() ;
    Point getWGS84Offset() ;
    Ellipsoid getEllipsoid() ;

}
