/*
 * Converts between Points and MGRS strings for scripts: a Point is converted to geographic
 * coordinates, then to UTM/UPS, and read out through an MGRSZone, while the reverse upper-cases
 * the string, parses it into an MGRSZone and converts its point to geographic coordinates.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.coordinate.MGRSZone;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;

public class MGRSUtils {

    @ScriptCallable
    public static String mgrsStringFromPoint( Point point ) {
        String mgrsString;

        Point geoPoint = (Point)Converter.convert( point, SRS.EPSG4326 );

        // Longitudes outside [-180, 180] or latitudes outside [-90, 90] give null instead of an
        // MGRS string.
        if (geoPoint.getX() < -180d || geoPoint.getX() > 180d || geoPoint.getY() > 90d ||
                geoPoint.getY() < -90d) {
            mgrsString = null;
        } else {
            Point utmPoint = (Point)Converter.convert( geoPoint, SRS.UTM_UPS );
            MGRSZone mgrsZone = new MGRSZone();
            mgrsZone.setPoint( utmPoint, geoPoint );
            mgrsString = mgrsZone.getMgrs();
        }

        return mgrsString;
    }

    @ScriptCallable
    public static Point pointFromMGRSString( String mgrsString ) {
        // A null string throws here.
        mgrsString = mgrsString.toUpperCase( Locale.getDefault() );
        MGRSZone mgrsZone = new MGRSZone( mgrsString );
        return (Point)Converter.convert( mgrsZone.getPoint(), SRS.EPSG4326 );
    }

}
