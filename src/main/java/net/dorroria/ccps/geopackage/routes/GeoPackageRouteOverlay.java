/*
 * Draws the route held by a GeoPackageRouteKeeper as one line feature plus point features. The
 * factory registers the overlay as the keeper's callback. Each routeChanged call rebuilds the
 * feature list from the keeper's current line and points and then invalidates the overlay. Styles
 * are chosen once at construction from each layer's style package, falling back to built-in black
 * line and yellow point styles.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.DynamicStyleExpression;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;

public class GeoPackageRouteOverlay extends GenericFeatureOverlay implements RouteChangedCallback {
    private GeoPackageRouteKeeper routeKeeper;
    private Style routeLineStyle;
    private Style routePointStyle;

    @ScriptCallable
    public static GeoPackageRouteOverlay createRouteOverlay(GeoPackageRouteKeeper routeKeeper) {
        GeoPackageRouteOverlay overlay = new GeoPackageRouteOverlay(routeKeeper);
        // Registration is what makes the keeper call routeChanged on this overlay.
        routeKeeper.registerCallback(overlay);
        return overlay;
    }

    private GeoPackageRouteOverlay(GeoPackageRouteKeeper pRouteKeeper) {
        super();
        this.routeKeeper = pRouteKeeper;

        // Uses the package's chosen style when one exists; otherwise the line gets a black default
        // style.
        routeLineStyle = getBestStyleFromPackage(pRouteKeeper.getRoutesLayer().findStylePackage());
        if (routeLineStyle == null)
            routeLineStyle = new Style("#000000", 1D, 5D, "#000000", 0D);

        // The route points layer is optional. Without it routePointStyle stays null, and points
        // are created with a null style.
        GeoPackageFeatureLayer routePointsLayer = pRouteKeeper.getRoutePointsLayer();
        if (routePointsLayer != null) {
            routePointStyle = getBestStyleFromPackage(routePointsLayer.findStylePackage());

            if (routePointStyle == null) {
                routePointStyle = new Style("#FFFF00", 1D, 2D, "#FFFF00", 0D);
            }
            if (routePointStyle != null) {
                routePointStyle.supportsCollisionDetection = false; //so that route points do not collide with collision detected features such as icons/labels;
            }
        }

        setEnabled(true);
    }

    private Style getBestStyleFromPackage(StylePackage stylePackage) {
        if (stylePackage != null) {
            List<DynamicStyleExpression> exprList = stylePackage.dynamicStyleExpressions;
            if (exprList != null && !exprList.isEmpty()) {
                // Both sorts reorder the package's own lists in place, so that ordering stays with
                // the shared style package.
                Collections.sort(exprList);
                List<DynamicStyle> dynamicStyles = exprList.get(0).getDynamicStyles();
                if (dynamicStyles != null && !dynamicStyles.isEmpty()) {
                    Collections.sort(dynamicStyles, new Comparator() {
                        public final int compare(Object o1, Object o2) {
                            DynamicStyle s1 = (DynamicStyle) o1;
                            DynamicStyle s2 = (DynamicStyle) o2;
                            // Sorts by ascending minScaleDenom, so for values 25000, 1000 and 5000
                            // the style with 1000 is picked.
                            return Double.compare(s1.minScaleDenom, s2.minScaleDenom);
                        }
                    });
                    return dynamicStyles.get(0).style != null ? new Style(dynamicStyles.get(0).style) : null; /*clone the style*/
                }
            }
        }

        return null;
    }

    // called by route keeper when pointcount or route change
    @Override
    public final void routeChanged() {
        // recreate list of route line, route points
        List newFeatures = new LinkedList();

        LineString routeLine = this.routeKeeper.getRouteLine();
        // A line needs at least two points; a route with zero or one point shows only its points.
        if (routeLine != null && routeLine.getPoints().size() >= 2) {
            String routeName = this.routeKeeper.getRouteName();
            // Falls back to the name "Captured Route" when the keeper has no name.
            routeName = routeName == null ? "Captured Route" : routeName;
            newFeatures.add(new RouteLineFeature(routeLine, this.routeLineStyle, routeName));
        }

        List<RoutePoint> lRoutePoints = this.routeKeeper.getRoutePoints();
        if (lRoutePoints != null && !lRoutePoints.isEmpty()) {
            Iterator iter = lRoutePoints.iterator();
            while (iter.hasNext()) {
                RoutePoint rp = (RoutePoint) iter.next();
                newFeatures.add(new RoutePointFeature(rp.point, this.routePointStyle, rp.name));
            }
        }
        // The new list is built outside the lock and swapped in under it, so readers holding the
        // features lock never see a half-filled list.
        synchronized (features) {
            features.clear();
            features.addAll(newFeatures);
        }

        // Requests a redraw after the swap so the new features appear.
        invalidateOverlay();
    }

}
