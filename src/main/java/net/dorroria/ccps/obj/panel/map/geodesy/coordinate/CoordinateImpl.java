package net.dorroria.ccps.obj.panel.map.geodesy.coordinate;

import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;

/**
 * Base class for coordinates with a display precision, a bias and a datum.
 */
public abstract class CoordinateImpl
    implements Coordinate {

    private static final long serialVersionUID = 4385056035694451703L ;

    /**
     * -1 means no rounding: the value is printed the way Java renders it.
     */
    protected static final int DEFAULT_PRECISION = -1 ;

    protected int precision ;
    protected Coordinate bias ;
    protected Datum model ;


    public CoordinateImpl() {
        precision = DEFAULT_PRECISION ;
        // A bias equal to this instance means no bias is set; clone and hashCode rely on that.
        bias = this ;
        model = CommonDatums.WGS84 ;
    }


    public CoordinateImpl( int precision, Datum model ) {
        this.precision = precision ;
        this.bias = this ;
        this.model = model ;
    }


    /**
     * Returns the currently applied precision for this geographic location.
     * 
     * @return The currently applied precision for this geographic location.
     */
    public int getPrecision() {
        return precision ;
    }


    /**
     * Attempts to set the precision for this geographic location.
     * 
     * @param precision - 
     *          The desired number of digits to the right of the decimal point
     *          which should represent this location.
     */
    public void setPrecision( int precision ) {
        this.precision = precision ;
    }


    /**
     * Returns the bias for this geographic location, or this instance if no
     * bias has been set.
     * 
     * @return A Coordinate instance used as a bias for this location. 
     */
    public Coordinate getBias() {
        return bias ;
    }


    /**
     * Sets a bias for this geographic location.
     * 
     * @param coord - Coordinate to apply as a bias.
     */
    public void setBias( Coordinate coord ) {
        bias = coord ;
    }


    protected String applyPrecision( double src ) {
        String rounded ;
        if ( precision == DEFAULT_PRECISION ) {
            // Tiny values that Java prints in scientific notation, such as 1.0E-5, are shown as
            // "0.0". Values with a positive exponent pass through unchanged.
            rounded = ( String.valueOf( src ).contains( "E-" ) )
                      ? "0.0"
                      : String.valueOf( src ) ;
        } else if ( precision == 0 ) {
            // Rounds to the nearest whole number and prints it without a decimal point.
            rounded = String.valueOf( (int) Math.round( src ) ) ;
        } else {
            int p = 1 ;
            // The loop body is empty: p ends as 10^precision, e.g. 1000 for precision 3. Any
            // negative precision other than -1 leaves p at 1. p is an int, so precision 10 or more
            // overflows.
            for ( int i = 0 ; i < precision ; i++, p *= 10 ) ;
            // Example: with precision 3, 12.34567 becomes round(12345.67) = 12346, printed as
            // "12.346". Trailing zeros are dropped, so 1.5 prints as "1.5", not "1.500".
            rounded = String.valueOf( Math.round( p * src ) / (double) p ) ;
        }
        return rounded ;
    }


    public abstract Object clone() ;


    public abstract String toHtml() ;


    public abstract String toString() ;

}
