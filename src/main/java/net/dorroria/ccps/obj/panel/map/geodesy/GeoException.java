/*
 * Checked exception for geodesy failures, built with no detail, with a message, or around a
 * wrapped cause.
 */
package net.dorroria.ccps.obj.panel.map.geodesy;

public final class GeoException extends Exception {
   
    private static final long serialVersionUID = -1502529512076656206L ;


    public GeoException() {
        super() ;
    }


    public GeoException( String s ) {
        super( s ) ;
    }


    public GeoException( Throwable cause ) {
        super( cause ) ;
    }
   
}
