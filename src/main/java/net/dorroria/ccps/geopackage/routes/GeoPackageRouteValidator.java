/*
 * Creates a route's first point from a clone of the given location, named "Start" with action
 * "START", and appends it to the route.
 */
package net.dorroria.ccps.geopackage.routes;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class GeoPackageRouteValidator {
    public static RoutePoint createAndAddStartPoint(Route route, Point p) {
        RoutePoint startRoutePoint = new RoutePoint((Point) p.clone());
        startRoutePoint.setName("Start");
        startRoutePoint.setAction("START");
        route.addRoutePoint(startRoutePoint);
        return startRoutePoint;
    }
}
