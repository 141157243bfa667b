/*
 * Gives scripts one static helper that builds a fresh DMSCoordinate for each call and sets the
 * given Point on it.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.coordinate.DMSCoordinate;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class DMSUtils {

    @ScriptCallable
    public static DMSCoordinate dmsCoordinateFromPoint( Point point ) {
        DMSCoordinate dmsCoordinate = new DMSCoordinate();
        // The Point is handed over as is, without conversion.
        dmsCoordinate.setPoint( point );
        return dmsCoordinate;
    }

}
