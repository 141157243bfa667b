/*
 * Holds a route's line geometry, ordered point list, name and capture flag as package-visible
 * fields. The one-argument constructor starts with an empty LinkedList so addRoutePoint can append
 * to it.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.LineString;

public final class Route {
    LineString routeLine;
    List<RoutePoint> routePoints;
    String routeName;
    boolean isBeingCaptured = false;

    Route(LineString routeLine, List<RoutePoint> routePoints) {
        this.routeLine = routeLine;
        this.routePoints = routePoints;
    }

    Route(LineString geometry) {
        this(geometry, new LinkedList());
    }

    final void addRoutePoint(RoutePoint routePoint) {
        this.routePoints.add(routePoint);
    }

}
