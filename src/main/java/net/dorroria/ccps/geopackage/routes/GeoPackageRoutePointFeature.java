/*
 * Represents one point on a route as a GeoPackage feature, named through the layer column whose
 * meaning is point_name. The names Start and End, with case ignored, mark the route ends. Dragging
 * snaps the point onto its parent route. A saved drag rewrites the point's spatial attributes, and
 * both a saved drag and a delete renumber the route's points through the parent
 * GeoPackageRouteFeature, which is found or loaded lazily through GeoPackageRouteKeeper.
 * lineDistance caches the distance along the route line that the parent sorts by, and the parent
 * clears it after each sort.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.util.GeometryUtils;

public class GeoPackageRoutePointFeature extends GeoPackageFeature implements Comparable {
    private GeoPackageRouteFeature routeFeature;
    /**
     * Null means not yet measured; getLineDistance fills it on first use.
     */
    private Double lineDistance;

    @Override
    public int compareTo(Object another) {
        GeoPackageRoutePointFeature other = (GeoPackageRoutePointFeature) another;
        String pointName = getPointName();
        String otherPointName = other.getPointName();
        // Start sorts first and End last, and other points compare by the number after their last
        // space. So "CNP 10" follows "CNP 2", numerically rather than as text.
        if (pointName.equals(otherPointName)) {
            return 0;
        } else if ("start".equalsIgnoreCase(pointName) || "end".equalsIgnoreCase(otherPointName)) {
            return -1;
        } else if ("start".equalsIgnoreCase(otherPointName) || "end".equalsIgnoreCase(pointName)) {
            return 1;
        } else {
            return Long.compare(getPointNumber(), other.getPointNumber());
        }
    }

    public GeoPackageRoutePointFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId,
            int allocData, Style style) {
        super(geoPackageFeatureLayer, id, geometryId, allocData, style);
    }

    public final GeoPackageRouteFeature getRouteFeature() {
        return routeFeature;
    }

    public final void setRouteFeature(GeoPackageRouteFeature routeFeature) {
        this.routeFeature = routeFeature;
    }

    /**
     * Returns -1 for a null name or a Start/End name. Otherwise the last space-separated word must
     * be a number, as in "CNP 7" giving 7, or Long.valueOf throws.
     */
    private long getPointNumber() {
        String pointName = getPointName();
        if (pointName == null || isStartOrEnd()) {
            return -1;
        }
        String[] parts = pointName.split(" ");
        return Long.valueOf(parts[parts.length - 1]);
    }

    @Override
    public final void dragLocationUpdated(Geometry geometry) {
        if (geometry instanceof Point) {
            if (routeFeature != null) {
                GeoPackageDrawCanvasHost dch = GeoPackageDrawCanvasHost.getInstance();
                // While dragging, a point that belongs to a route is moved to the snap point the
                // draw canvas host computes for that route.
                geometry = dch.getSnapPoint(routeFeature, (Point) geometry);
            }
        }
        super.dragLocationUpdated(geometry);
    }

    @Override
    public final void dragFinished(boolean saveChanges) {
        if (saveChanges) {
            if (routeFeature != null && routeFeature.getGeometry() != null
                    && routeFeature.getGeometry() instanceof LineString) {
                Map<String, String> attrs = new HashMap();
                // Spatial attributes are recomputed from the point's position against the route
                // line, and the feature is written only if any were produced.
                GeoPackageRouteKeeper.addSpatialRoutePointAttributes(getGeoPackageFeatureLayer(),
                        (LineString) routeFeature.getGeometry(), (Point) getGeometry(), attrs);
                if (!attrs.isEmpty()) {
                    GeoPackageFeatureWriter.updateFeature(getGeoPackageFeatureLayer(), this, attrs, false, false);
                }
                //update point names and re-order route points
                updateRoutePoints();

                //refresh data....
                clearData();
                // Reloads this feature's data after the writes and renaming, then drops the
                // overlay's cached features and invalidates it so the redraw shows the new values.
                processData();
                ManageableOverlay mo = getGeoPackageFeatureLayer().getOverlay();
                if (mo instanceof GeoPackageFeatureOverlay) {
                    ((GeoPackageFeatureOverlay) mo).clearCachedFeatures();
                    ((GeoPackageFeatureOverlay) mo).invalidateOverlay();
                }
            }
        }
        super.dragFinished(saveChanges);
    }

    @Override
    @ScriptCallable
    public boolean canDelete() {
        // Start and End can never be deleted; other points defer to the base rule.
        return isStartOrEnd() ? false : super.canDelete();
    }

    @Override
    @ScriptCallable
    public void delete() {
        this.delete(true);
    }

    protected final void delete(boolean updatePoints) {
        // The record is deleted before renumbering, so updateRoutePoints works on the remaining
        // points.
        super.delete();
        if (updatePoints) {
            updateRoutePoints();
        }
    }

    private void updateRoutePoints() {
        // Start and End are never renumbered. The parent route is looked up when missing, and its
        // point set is loaded when empty, before this point is passed in so its current geometry
        // is used in the sort.
        if (!isStartOrEnd()) {
            if (this.routeFeature == null) {
                GeoPackageRouteKeeper.augmentRoutePointFeature(this);
            }
            if (this.routeFeature.getPointFeatures().isEmpty()) {
                GeoPackageRouteKeeper.augmentRouteFeature(this.routeFeature);
            }
            routeFeature.updateRoutePoints(this, false);
        }
    }

    // packagelocal method
    final void clearLineDistance() {
        // Called by the route feature after sorting so the next sort measures again.
        this.lineDistance = null;
    }

    protected final double getLineDistance() {
        // Measures against the parent route's line, so routeFeature must be set and its geometry
        // must be a LineString. A point without geometry counts as 0 and is not cached.
        if (lineDistance == null && getGeometry() != null) {
            lineDistance = GeometryUtils.measureDistanceAlongLineToPointInMeters((LineString) routeFeature.getGeometry(),
                    getGeometry().getCentroid());
        }
        return lineDistance == null ? 0 : lineDistance;
    }

    @Override
    @ScriptCallable
    public boolean isStartOrEnd() {
        String pointName = getPointName();
        // Matching ignores case, so "START" and "end" both count.
        return "start".equalsIgnoreCase(pointName) || "end".equalsIgnoreCase(pointName);
    }

    public final String getPointName() {
        // Returns null when the layer has no column with the meaning point_name.
        String columnName = getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning("point_name");
        if (columnName != null) {
            return getRawData(columnName);
        }
        return null;
    }

    public final void setPointName(String name) {
        String columnName = getGeoPackageFeatureLayer().getDataColumns().getColumnWithMeaning("point_name");
        // The name is set under the layer's point_name column; it is written by a later flush, as
        // in updateRoutePoints on the route feature.
        setMetadataForKey(name, columnName);
    }
}
