package net.dorroria.ccps.obj.panel.map.geodesy;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Shifts a longitude/latitude point from one datum to another.
 */
public interface DatumShift {

    Point transform( Datum srcDatum,
                     Datum dstDatum,
                     Point src ) ;

}
