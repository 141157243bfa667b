/*
 * Ties a drawn canvas path to a GeoPackage route. The constructor wraps the route feature in a
 * GeoPackageRouteKeeper. Each setPoints call passes the new line to that keeper and moves the
 * route's point features onto the keeper's route points. persistRoutePoints then writes the
 * keeper's changes. When the keeper cannot be built, the class acts as a plain path feature.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.routes.InvalidRouteException;
import net.dorroria.ccps.geopackage.routes.RoutePoint;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class DrawCanvasRouteFeature extends DrawCanvasFeature {

    private static final Logger LOG = LoggerFactory.IMPL;
    private GeoPackageRouteFeature routeFeature;
    private GeoPackageRouteKeeper routeKeeper;

    /**
     * Leaves both fields null, so setPoints and persistRoutePoints do nothing route-specific on
     * such an instance.
     */
    protected DrawCanvasRouteFeature() {

    }

    public DrawCanvasRouteFeature(GeoPackageRouteFeature routeFeature, String id) {
        super(DrawCanvasPanel.DrawMode.Path, null, id);
        this.routeFeature = routeFeature;
        try {
            if (!routeFeature.getPointFeatures().isEmpty()) {
                // The keeper gets its own LinkedList copy of the point feature list, separate from
                // the list held by the route feature.
                routeKeeper = new GeoPackageRouteKeeper(routeFeature, new LinkedList(routeFeature.getPointFeatures()));
            } else {
                routeKeeper = new GeoPackageRouteKeeper(routeFeature);
            }
        } catch (InvalidRouteException e) {
            // On an invalid route the error is logged and routeKeeper stays null, which makes
            // setPoints stop after updating the drawn geometry.
            LOG.error(DrawCanvasRouteFeature.class, e.getMessage(), e);
        }
    }

    @Override
    public final void setPoints(List<Point> points) {
        super.setPoints(points);
        if (routeKeeper == null) {
            return;
        }
        routeKeeper.routeLineUpdated((LineString) getBufferedGeometry().getGeometry());

        if (!routeFeature.getPointFeatures().isEmpty()) {
            Iterator<GeoPackageRoutePointFeature> featuresIt = routeFeature.getPointFeatures().iterator();
            Iterator<RoutePoint> pointsIt = routeKeeper.getRoutePointsIterator();
            // Features and route points are paired by position, and iteration stops at the shorter
            // sequence, so extra entries on either side keep their geometry.
            while (featuresIt.hasNext() && pointsIt.hasNext()) {
                GeoPackageFeature feature = featuresIt.next();
                RoutePoint routePoint = pointsIt.next();
                GeoPackageFeatureOverrides.overrideGeometry(feature.getGeoPackageFeatureLayer(), feature.getRawId(), routePoint.point, false);
            }

            // Redraws the displayed map once, after all point overrides are applied, and only when
            // the route has point features.
            MapPanel.getDisplayedMapPanel().invalidateMap();
        }
    }

    public final void persistRoutePoints() {
        if (routeKeeper != null) {
            routeKeeper.persistChanges();
        }
    }

    @Override
    public final DrawCanvasFeature clone() {
        DrawCanvasRouteFeature newFeature = (DrawCanvasRouteFeature) super.clone();
        // The clone shares the same keeper and route feature instances, so setPoints or
        // persistRoutePoints on either copy act on one route.
        newFeature.routeKeeper = routeKeeper;
        newFeature.routeFeature = routeFeature;
        return newFeature;
    }

    @Override
    protected final DrawCanvasFeature createNewFeature() {
        return new DrawCanvasRouteFeature();
    }
}
