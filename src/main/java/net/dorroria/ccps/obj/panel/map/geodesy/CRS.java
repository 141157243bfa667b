/*
 * Serializable coordinate reference system contract: a numeric code, projection parameters looked
 * up by key, a datum and a projection.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geodesy.projection.Projection;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionParameter;

public interface CRS extends Serializable {

    int getCode() ;
    double getParameter( ProjectionParameter param ) ;
    Datum getDatum() ;
    Projection getProjection() ;

}
