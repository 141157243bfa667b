package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import java.io.Serializable;

public interface Coordinate
   extends Serializable, 
           Cloneable {

    /**
     * Creates and returns a copy of this instance.
     */
    Object clone() ;

}
