/*
 * Checked exception signalling that a route is invalid, optionally carrying a reason message.
 */
package net.dorroria.ccps.geopackage.routes;

public final class InvalidRouteException extends Exception {
    private static final long serialVersionUID = -5109527860740404966L;

    public InvalidRouteException() {
    }

    public InvalidRouteException(String reason) {
        super(reason);
    }
}
