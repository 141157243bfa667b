/*
 * Represents a route as a GeoPackage feature that owns a set of route point features, and keeps
 * its intermediate points named in order along the route line. getOrderedRoutePoints sorts the
 * points by distance along the line, using the new geometry of a point that was just moved.
 * updateRoutePoints then renames every point other than Start and End to CNP 1, CNP 2 and so on in
 * that order, writing only the points whose name changed.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class GeoPackageRouteFeature extends GeoPackageFeature {
    /**
     * updateRoutePoints empties this set on a deletion and then calls
     * GeoPackageRouteKeeper.augmentRouteFeature.
     */
    private Set<GeoPackageRoutePointFeature> pointFeatures = new HashSet<>();

    public GeoPackageRouteFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData,
            Style style) {
        super(geoPackageFeatureLayer, id, geometryId, allocData, style);
    }

    @ScriptCallable
    public Set<GeoPackageRoutePointFeature> getPointFeatures() {
        return pointFeatures;
    }

    @ScriptCallable
    public String getPointLayerNamePlural() {
        // Needs at least one point feature, since iterator().next() on an empty set throws. A
        // title such as "Checkpoint" becomes "Checkpoints", while "Checkpoints" is kept as is.
        String title = pointFeatures.iterator().next().getGeoPackageFeatureLayer().getTitle();
        if (!title.endsWith("s")) {
            title = title + "s";
        }
        return title;
    }

    @Override
    @ScriptCallable
    public void delete() {
        // Suppresses map refreshes while each point is deleted; the finally block restores the
        // flag even if a delete throws.
        GeoPackageFeatureWriter.NO_MAP_REFRESH = true;
        try {
            for (GeoPackageRoutePointFeature feature : pointFeatures) {
                // delete(false) skips renumbering, which would be wasted work while the whole
                // route is being removed.
                feature.delete(false);
            }
        } finally {
            GeoPackageFeatureWriter.NO_MAP_REFRESH = false;
        }
        super.delete();
    }

    public final void updateRoutePoints(final GeoPackageRoutePointFeature updatedFeature, boolean deleted) {
        // After a deletion the points are reloaded through the route keeper before renumbering, so
        // the deleted point is no longer counted.
        if (deleted) {
            getPointFeatures().clear();
            GeoPackageRouteKeeper.augmentRouteFeature(this);
        }
        List<GeoPackageRoutePointFeature> routePoints = getOrderedRoutePoints(updatedFeature);
        int i = 1;
        for (GeoPackageRoutePointFeature point : routePoints) {
            if (!point.isStartOrEnd()) {
                // The counter only advances for intermediate points. For example, Start, points at
                // 30 m and 10 m, then End give the 10 m point "CNP 1" and the 30 m point "CNP 2".
                String name = "CNP " + (i++);
                // A point is reloaded, renamed and flushed only when its name differs, so points
                // already in place are not written again.
                if (!point.getPointName().equals(name)) {
                    point.clearData();
                    point.processData();
                    point.setPointName(name);
                    point.flushUpdatedData(false);
                }
            }
        }
    }

    public final List<GeoPackageRoutePointFeature> getOrderedRoutePoints(final GeoPackageRoutePointFeature updatedFeature) {
        List<GeoPackageRoutePointFeature> routePoints = new ArrayList<>();
        routePoints.addAll(getPointFeatures());
        // Each time the comparator meets the updated point's copy in the set, it gives that copy
        // the updated geometry, so distances reflect the latest drag.
        Collections.sort(routePoints, new Comparator() {
            public final int compare(Object o1, Object o2) {
                GeoPackageRoutePointFeature p1 = (GeoPackageRoutePointFeature) o1;
                GeoPackageRoutePointFeature p2 = (GeoPackageRoutePointFeature) o2;
                if (updatedFeature != null) {
                    if (p1.getRawId().equals(updatedFeature.getRawId())) {
                        p1.setGeometry(updatedFeature.getGeometry());
                    }
                    if (p2.getRawId().equals(updatedFeature.getRawId())) {
                        p2.setGeometry(updatedFeature.getGeometry());
                    }
                }
                return Double.compare(p1.getLineDistance(), p2.getLineDistance());
            }
        });
        // Cached distances are cleared after sorting so a later sort measures again from the
        // current geometry.
        for (GeoPackageRoutePointFeature point : routePoints) {
            point.clearLineDistance();
        }
        return routePoints;
    }
}
