/*
 * Holds a geographic position as unsigned degrees and minutes, decimal seconds and north/east
 * flags, and renders it as text or HTML. setPoint splits each ordinate of a Point and passes
 * degrees and minutes through range-checked setters that carry an exact 60 into the next unit. It
 * then resets the hemisphere flags from the signs. Output rounds the seconds with applyPrecision
 * and carries a rounded 60 upward. equals, hashCode and clone cover the same fields and treat a
 * bias that is the instance itself specially.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Geographic coordinate in degrees, minutes and seconds.
 *
 */
public final class DMSCoordinate
   extends CoordinateImpl {

    private static final long serialVersionUID = -3087529168191098588L ;


    /**
     * Degrees and minutes stay non-negative because setPoint passes in magnitudes; the sign is
     * held in north and east.
     */
    private int latDegrees ;
    private int latMinutes ;
    private double latSeconds ;
    private boolean north ;

    private int lonDegrees ;
    private int lonMinutes ;
    private double lonSeconds ;
    private boolean east ;


    /**
     * Precision 1 shows seconds to one decimal place; the position starts at 0° 0' 0.0" N, 0° 0'
     * 0.0" E on WGS84.
     */
    public DMSCoordinate() {
        super( 1, CommonDatums.WGS84 ) ;
        latDegrees = 0 ;
        latMinutes = 0 ;
        latSeconds = 0.0 ;
        north = true ;
        lonDegrees = 0 ;
        lonMinutes = 0 ;
        lonSeconds = 0.0 ;
        east = true ;
    }


    /**
     * Returns the raw latitude degrees for this Location, with no reference to
     * Location's direction. 
     * 
     * @return The raw latitude degrees for this Location.
     */
    @ScriptCallable public final int getRawLatDegrees() {
        return latDegrees ;
    }


    @ScriptCallable public final int getRawLatDegreesWithDirection() {
        // Returns signed degrees, so 33 degrees with direction 'S' gives -33; minutes and seconds
        // carry no sign.
        return ( getLatDirection() == 'N' ) ? latDegrees : -latDegrees ; 
    }


    /**
     * Accepts -90 to 90. A negative value flips the current hemisphere and stores its magnitude,
     * and a magnitude above 90 throws IllegalArgumentException.
     */
    private void setRawLatDegrees( int deg ) {
        int adjDeg = Math.abs( deg ) ;
        if ( adjDeg > 90 ) {
            throw new IllegalArgumentException( deg +
                                                " does not fall within -90" +
                                                " to 90 degrees latitude." ) ;
        }
        if ( adjDeg != deg ) {
            north = !north ;
        }
        latDegrees = adjDeg ;
    }


    @ScriptCallable public final int getRawLatMinutes() {
        return latMinutes ;
    }


    /**
     * Values above 60 throw. Exactly 60 adds one degree through setRawLatDegrees, which throws if
     * that passes 90, and stores 0 minutes, so 12° 60' becomes 13° 0'.
     */
    private void setRawLatMinutes( int min ) {
        if ( min > 60 ) {
            throw new IllegalArgumentException( min +
                                                " does not fall within" +
                                                " 0 to 60 latitude minutes." ) ;
        }
        if ( min == 60 ) {
            setRawLatDegrees( latDegrees + 1 ) ;
            latMinutes = 0 ;
        } else {
            latMinutes = min ;
        }
    }


    @ScriptCallable public final double getRawLatSeconds() {
        return latSeconds ;
    }


    @ScriptCallable public final char getLatDirection() {
        return ( north )
               ?  'N'
                  : 'S' ;
    }


    @ScriptCallable public final int getRawLonDegrees() {
        return lonDegrees ;
    }


    @ScriptCallable public final int getRawLonDegreesWithDirection() {
        return ( getLonDirection() == 'E' ) ? lonDegrees : -lonDegrees ; 
    }


    private void setRawLonDegrees( int deg ) {
        int adjDeg = Math.abs( deg ) ;
        if ( adjDeg > 180 ) {
            throw new IllegalArgumentException( deg + " does not fall within" +
                                                " -180 to 180 degrees" +
                                                " longitude." ) ;
        }
        if ( adjDeg != deg ) {
            east = !east ;
        }
        lonDegrees = adjDeg ;
    }


    /**
     * Same carry as for latitude, with a limit of 180 degrees.
     */
    private void setRawLonMinutes( int min ) {
        if ( min > 60 ) {
            throw new IllegalArgumentException( min +
                                                " does not fall within" +
                                                " 0 to 60 longitude minutes." ) ;
        }
        if ( min == 60 ) {
            setRawLonDegrees( lonDegrees + 1 ) ;
            lonMinutes = 0 ;
        } else {
            lonMinutes = min ;
        }
    }


    @ScriptCallable public final int getRawLonMinutes() {
        return lonMinutes ;
    }


    @ScriptCallable public final double getRawLonSeconds() {
        return lonSeconds ;
    }


    @ScriptCallable public final char getLonDirection() {
        return ( east )
               ?  'E'
                  : 'W' ;
    }


    public final void setPoint( Point point ) {
        // Latitude comes from Y and longitude from X, each split from its absolute value.
        double[] latDMS = splitToDMS( point.getY() ) ;
        double[] lonDMS = splitToDMS( point.getX() ) ;

        setRawLatDegrees( (int) latDMS[0] ) ;
        setRawLatMinutes( (int) latDMS[1] ) ;
        // Seconds are checked here because there is no seconds setter; an exact 60.0 is carried
        // into the minutes instead of being stored.
        double latSec = latDMS[2] ;
        if ( latSec > 60.0 ) {
            throw new IllegalArgumentException( latSec +
                                                " does not fall within" +
                                                " 0 to 60 latitude seconds." ) ;
        }
        if ( latSec == 60.0 ) {
            setRawLatMinutes( latMinutes + 1 ) ;
        } else {
            latSeconds = latSec ;
        }

        setRawLonDegrees( (int) lonDMS[0] ) ;
        setRawLonMinutes( (int) lonDMS[1] ) ;
        double lonSec = lonDMS[2] ;
        if ( lonSec > 60.0 ) {
            throw new IllegalArgumentException( lonSec +
                                                " does not fall within" +
                                                " 0 to 60 longitude seconds." ) ;
        }
        if ( lonSec == 60.0 ) {
            setRawLonMinutes( lonMinutes + 1 ) ;
        } else {
            lonSeconds = lonSec ;
        }
        // Set last so that the input signs decide the hemispheres, whatever the setters did; zero
        // counts as N and E, while Y = -10.5 gives S.
        north = ( point.getY() >= 0 ) ;
        east = ( point.getX() >= 0 ) ;
    }


    /**
     * Returns {degrees, minutes, seconds} of the magnitude. For example, -10.5078125 gives 10
     * degrees; 0.5078125 times 60 is 30.46875, so 30 minutes; 0.46875 times 60 gives 28.125
     * seconds.
     */
    private static double[] splitToDMS( double ord ) {
        double min, sec ;
        double[] dms = new double[3] ;

        if ( ord < 0 ) {
            ord = -ord ;
        }
        dms[0] = (int) ord ;
        min = ( ord - (int) ord ) * 60.0 ;
        dms[1] = (int) min ;
        sec = ( min - (int) min ) * 60.0 ;
        dms[2] = sec ;
        return dms ;
    }


    /**
     * Each part is followed by its mark and a space, so the direction letter comes right after the
     * seconds mark and its space.
     */
    private static String decorateOrd( String[] ord ) {
        return ord[0] + "\u00b0 " + ord[1] + "' " + ord[2] + "\" " ;
    }


    /**
     * HTML form of decorateOrd, using the degree entity and non-breaking spaces so the text does
     * not wrap.
     */
    private static String htmlDecorateOrd( String[] ord ) {
        return ord[0] + "&deg;&nbsp;" + ord[1] + "'&nbsp;" + ord[2] +
               "\"&nbsp;" ;
    }


    /**
     * If the seconds round up to 60, this writes zero seconds and carries a minute, and possibly a
     * degree, into the returned strings only; the fields stay as they are. At precision 1, 59.96
     * seconds rounds to "60.0", which becomes "0.0", and the minute goes up by one.
     */
    private String[] getAppliedOrd( int deg, int min, double sec ) {
        String degS = null, minS = null, secS = null ;
        // set precision
        secS = applyPrecision( sec ) ;
        if ( secS.equals( "60" ) || secS.contains( "60." ) ) {
            if ( secS.equals( "60" ) ) {
                secS = "0" ;
            } else if ( secS.contains( "60." ) ) {
                secS = "0." ;
                for ( int d = 0 ; d < precision ; d++ ) {
                    secS += "0" ;
                }
            }
            min++;
            if ( min == 60 ) {
                min = 0 ;
                deg++ ;
            }
        }
        degS = "" + deg ;
        minS = "" + min ;
        return new String[] { degS, minS, secS } ;
    }


    /**
     * Latitude comes first, as in 10° 30' 28.1" S 0° 0' 0.0" E at precision 1, where 28.125
     * seconds rounds to 28.1.
     */
    public final String toString() {
        return decorateOrd( getAppliedOrd( latDegrees, latMinutes, latSeconds ) ) +
               getLatDirection() + " " +
               decorateOrd( getAppliedOrd( lonDegrees, lonMinutes, lonSeconds ) ) +
               getLonDirection() ;
    }


    public final String toHtml() {
        return htmlDecorateOrd( getAppliedOrd( latDegrees, latMinutes, latSeconds ) ) +
               getLatDirection() + "&nbsp;" +
               htmlDecorateOrd( getAppliedOrd( lonDegrees, lonMinutes, lonSeconds ) ) +
               getLonDirection() ;
    }


    /**
     * Seconds are compared as Double.toString text, which keeps equals in step with hashCode: NaN
     * matches NaN, and 0.0 differs from -0.0. A self bias matches only another self bias; other
     * biases use their own equals. The datum model is not compared.
     */
    public final boolean equals( Object obj ) {
        // Equality covers exactly the fields mixed into hashCode.
        if ( obj == this ) {
            return true ;
        }
        if ( !( obj instanceof DMSCoordinate ) ) {
            return false ;
        }
        DMSCoordinate o = (DMSCoordinate) obj ;
        return ( north == o.north ) && ( east == o.east ) &&
               ( latDegrees == o.latDegrees ) && ( latMinutes == o.latMinutes ) &&
               ( lonDegrees == o.lonDegrees ) && ( lonMinutes == o.lonMinutes ) &&
               ( precision == o.precision ) &&
               Double.toString( latSeconds ).equals( Double.toString( o.latSeconds ) ) &&
               Double.toString( lonSeconds ).equals( Double.toString( o.lonSeconds ) ) &&
               ( ( bias == this ) ? ( o.bias == o )
                                  : ( ( o.bias != o ) && bias.equals( o.bias ) ) ) ;
    }


    /**
     * The fresh instance supplies the WGS84 model and a self bias. A foreign bias is cloned, so
     * the copy shares no bias object, while a self bias keeps pointing at the new copy.
     */
    public final Object clone() {
        DMSCoordinate coord = new DMSCoordinate() ;
        coord.east = east ;
        coord.north = north ;
        coord.latDegrees = latDegrees ;
        coord.latMinutes = latMinutes ;
        coord.latSeconds = latSeconds ;
        coord.lonDegrees = lonDegrees ;
        coord.lonMinutes = lonMinutes ;
        coord.lonSeconds = lonSeconds ;
        coord.precision = precision ;
        if ( bias != this ) {
            coord.bias = (Coordinate) bias.clone() ;
        }
        return coord ;
    }


    /**
     * Hashes the seconds as text to match equals. A self bias is left out because calling
     * bias.hashCode() on this object would recurse without end.
     */
    public final int hashCode() {
        int result = 42 ;
        result = 97 * result + ( ( north ) ? 0 : 1 ) ;
        result = 97 * result + ( ( east ) ? 0 : 1 ) ;
        result = 97 * result + latDegrees ;
        result = 97 * result + latMinutes ;
        result = 97 * result + lonDegrees ;
        result = 97 * result + lonMinutes ;
        result = 97 * result + precision ;
        result = 97 * result + Double.toString( latSeconds ).hashCode() ;
        result = 97 * result + Double.toString( lonSeconds ).hashCode() ;
        if ( bias != this ) {
            result = 97 * result + bias.hashCode() ;
        }
        return result ;
    }

}
