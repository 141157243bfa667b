/*
 * Callback with a single no-argument method, invoked when a route changes.
 */
package net.dorroria.ccps.geopackage.routes;

public interface RouteChangedCallback {
    void routeChanged();
}
