/*
 * Partial coordinate reference system that holds a code, a name, a datum and a parameter map, and
 * leaves getProjection to subclasses. The datum defaults to CommonDatums.WGS84 unless the datum
 * constructor replaces it. Nothing here sets epsgCode or adds to params.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionParameter;

public abstract class CRSimpl
   implements CRS {

    private static final long serialVersionUID = 6519753631497009925L ;

    protected int epsgCode ;
    protected String name ;
    protected Datum datum = CommonDatums.WGS84 ;
    protected Map<ProjectionParameter, Double> params ;


    public CRSimpl() {
        params = new HashMap<ProjectionParameter, Double>() ;
    }


    public CRSimpl( Datum datum ) {
        this() ;
        this.datum = datum ;
    }


    public final int getCode() {
        return epsgCode ;
    }


    public final double getParameter( ProjectionParameter key ) {
        // The stored Double is unboxed, so asking for a key that has no entry throws
        // NullPointerException instead of returning a default.
        return params.get( key ) ;
    }


    public final Datum getDatum() {
        return datum ;
    }

}
