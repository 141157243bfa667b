/*
 * Shows a tree of view overlays over one or more GeoPackage feature layers, where each node's view
 * relations (table, column, value) filter which features it covers. Feature fetching, hit testing
 * and identification run per layer through the superclass. This class narrows each layer's SQL
 * filter by walking the enabled child views, and derives per-feature alpha and identifiability
 * from the matching path down the tree. It also vetoes layers whose source overlay in the shared
 * map is disabled or not identifiable, and updateViews syncs each node's enabled flag with its
 * children, storing changes in the service_layers table.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageView;
import net.dorroria.ccps.geopackage.GeoPackageViewRelation;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageExtendedQuery;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.script.SQL;

public class GeoPackageViewOverlay extends GeoPackageFeatureOverlay {

    /**
     * Per layer identifier, the union of relation columns across this subtree, refreshed after 15
     * seconds; the companion map holds each entry's fetch time in milliseconds.
     */
    private Map<String, Set<String>> cachedQueryableColumns = new HashMap<>();
    private Map<String, Long> queryableColumnsLastFetched = new HashMap<>();
    protected List<GeoPackageFeatureLayer> geoPackageLayers;
    protected GeoPackageView view;
    /**
     * Source overlays keyed by layer identifier; their enabled, identifiable and alpha settings
     * are applied on top of the view's own.
     */
    protected Map<String, GeoPackageFeatureOverlay> overlays;
    /**
     * Lazily built union of the layers' bounds; see getBounds.
     */
    protected Envelope bounds = null;
    protected String layerName;
    protected boolean identifiable = true;

    public GeoPackageViewOverlay(GeoPackageView view, List<GeoPackageFeatureLayer> geoPackageLayers, Map<String, GeoPackageFeatureOverlay> overlays, String layerName) {
        this.geoPackageLayers = geoPackageLayers;
        this.layerName = layerName;
        this.view = view;
        this.overlays = overlays;
        // The description is built once here from the layer titles, so later changes to the layer
        // list do not update it.
        setOverlayDescription(getDescription());
        setOverlayTitle(layerName);
    }

    @ScriptCallable
    private String getDescription() {
        // Joins the layer titles with commas, e.g. titles Roads and Rivers give "Feature Types:
        // Roads, Rivers".
        StringBuilder desc = new StringBuilder();
        desc.append("Feature Types: ");
        for (Iterator<GeoPackageFeatureLayer> it = geoPackageLayers.iterator(); it.hasNext();) {
            GeoPackageFeatureLayer layer = it.next();
            desc.append(layer.getTitle());
            if (it.hasNext()) {
                desc.append(", ");
            }
        }
        return desc.toString();
    }

    @ScriptCallable
    @Override
    public String getLayerName() {
        return layerName;
    }

    @ScriptCallable
    @Override
    public String getUniqueIdentifier() {
        StringBuilder ret = new StringBuilder();
        // Uses the first layer's GeoPackage path, so an empty layer list fails here with an
        // IndexOutOfBoundsException.
        ret.append(geoPackageLayers.get(0).getGeoPackage().getGeoPackagePath());
        ret.append("-");
        ret.append(getPathFromRoot());
        return ret.toString();
    }

    @ScriptCallable
    @Override
    public String getFeatureName() {
        return getLayerName();
    }

    @Override
    public final int getAlpha(DisplayableFeature feature) {
        int result;
        if (feature != null) {
            double fullAlpha; // scale alpha to percentage
            GeoPackageFeature gpkgFeature = (GeoPackageFeature) feature;
            // For an enabled node that holds the table and matches the feature, the factor is its
            // own percent times the product found down the child chain; otherwise the feature
            // stays fully opaque before the source overlay scaling below. Example: this node at 80
            // and one matching enabled leaf child at 50 give 0.8 × 0.5 = 0.4.
            fullAlpha = isEnabled() && hasLayer(this, gpkgFeature.getTableName()) && matches(this, gpkgFeature) ? 1.0 * (getAlphaPercent().intValue() / 100.0) * getAlpha(getViewChildren(), gpkgFeature) : 1.0;
            // Truncated to a whole percentage, so 0.4 becomes 40.
            int alpha = Double.valueOf(fullAlpha * 100.0).intValue();
            GeoPackageFeatureOverlay featureOverlay = overlays.get(gpkgFeature.getGeoPackageFeatureLayer().getIdentifier());
            if (featureOverlay != null) {
                // Scales by the source layer's percent, e.g. 40 with a source overlay at 50 gives
                // 20.
                alpha = Double.valueOf(Integer.valueOf(alpha).doubleValue() / 100.0 * (Integer.valueOf(featureOverlay.getAlphaPercent().intValue()).doubleValue() / 100.0) * 100.0).intValue();
            }
            // Integer arithmetic truncates, so 20 becomes 5100 / 100 = 51.
            result = (alpha * 255) / 100; // scale percentage back to 0..255
        } else {
            result = super.getAlpha(feature);
        }
        return result;
    }

    /**
     * Multiplies the percentages of enabled children that hold the feature's table and match it. A
     * matching leaf ends the search, while a matching branch multiplies in its own subtree and the
     * loop carries on with its siblings. With no match the result is 1.0.
     */
    private double getAlpha(List<GeoPackageViewOverlay> children, GeoPackageFeature gpkgFeature) {
        double alpha = 1.0;
        for (GeoPackageViewOverlay overlay : children) {
            if (!overlay.isEnabled() || !hasLayer(overlay, gpkgFeature.getTableName()) || !matches(overlay, gpkgFeature)) {
                continue;
            }
            alpha *= (overlay.getAlphaPercent() / 100.0);
            if (isLeafNode(overlay)) {
                break;
            }
            alpha *= getAlpha(overlay.getViewChildren(), gpkgFeature);
        }
        return alpha;
    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @ScriptCallable
    @Override
    public Envelope getBounds() {
        // Computed once and cached; with no layers it stays null, so this loop reruns on every
        // call.
        if (bounds == null) {
            for (GeoPackageFeatureLayer layer : geoPackageLayers) {
                if (bounds == null) {
                    bounds = layer.getBounds();
                } else {
                    // Widens the held envelope to cover each later layer's bounds.
                    bounds.include(layer.getBounds());
                }
            }
        }
        return bounds;
    }

    @Override
    public final Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable) {
        // A set, so features returned by more than one layer are kept once according to their
        // equals.
        Collection<DisplayableFeature> features = new HashSet<>();
        for (GeoPackageFeatureLayer geoPackageLayer : geoPackageLayers) {
            Collection<DisplayableFeature> layerFeatures = super.fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer);
            if (layerFeatures != null && !layerFeatures.isEmpty()) {
                features.addAll(layerFeatures);
            }
        }
        // Only cacheable fetches report the viewport change.
        if (cacheable) {
            viewportChanged(mapViewport);
        }
        return features;
    }

    /**
     * Empty for view overlays; viewport reporting happens in fetchFeatures through
     * viewportChanged.
     */
    @Override
    protected final void updateViewPort(MapViewport mapViewport) {
    }

    @Override
    protected final GeoPackageExtendedQuery getExtendedQuery(GeoPackageFeatureLayer geoPackageLayer) {
        // Starts from this node's own relation filter for the table, then lets the enabled
        // children narrow it or split it into alternatives.
        GeoPackageExtendedQuery query = getRelationQuery(geoPackageLayer, getViewChildren(), getWhereClause(view.getRelations(), geoPackageLayer.getTableName()));
        // Replaces the columns gathered by getRelationQuery with the cached union for the whole
        // subtree, the same set that getFeaturesKey uses.
        query.columns = getQueryableColumns(geoPackageLayer);
        return query;
    }

    private Set<String> getQueryableColumns(GeoPackageFeatureLayer geoPackageLayer) {
        Set<String> columns = cachedQueryableColumns.get(geoPackageLayer.getIdentifier());
        Long time = queryableColumnsLastFetched.get(geoPackageLayer.getIdentifier());
        // Refetches when nothing is cached or the entry is at least 15000 ms old, e.g. fetched at
        // t, reused at t+14999, rebuilt at t+15000.
        if (columns == null || time == null || System.currentTimeMillis() - time >= 15000) {
            columns = getQueryableColumns(this, geoPackageLayer);
            cachedQueryableColumns.put(geoPackageLayer.getIdentifier(), columns);
            queryableColumnsLastFetched.put(geoPackageLayer.getIdentifier(), System.currentTimeMillis());
        }
        return columns;
    }

    /**
     * Collects non-empty relation columns for the layer's table at this node and all its
     * descendants, but stops at any node that does not hold the table and skips that node's
     * subtree.
     */
    private Set<String> getQueryableColumns(GeoPackageViewOverlay view, GeoPackageFeatureLayer geoPackageLayer) {
        Set<String> columns = new HashSet<>();
        if (!hasLayer(view, geoPackageLayer.getTableName())) {
            return columns;
        }
        for (GeoPackageViewRelation relation : view.view.getRelations()) {
            if (relation.table.equals(geoPackageLayer.getTableName())) {
                if (relation.column != null && !relation.column.isEmpty()) {
                    columns.add(relation.column);
                }
            }
        }
        for (GeoPackageViewOverlay child : view.getViewChildren()) {
            columns.addAll(getQueryableColumns(child, geoPackageLayer));
        }
        return columns;
    }

    @Override
    protected final boolean isEnabled(GeoPackageFeatureLayer geoPackageLayer) {
        // A disabled source overlay hides the layer whatever the view tree says.
        GeoPackageFeatureOverlay featureOverlay = overlays.get(geoPackageLayer.getIdentifier());
        if (featureOverlay != null) {
            if (!featureOverlay.isEnabled()) {
                return false;
            }
        }
        return isEnabled(this, geoPackageLayer);
    }

    /**
     * True only when a path of enabled nodes holding the table reaches an enabled leaf that holds
     * it. A node with no enabled child holding the table returns false, so a leaf passed directly
     * here is never enabled by itself.
     */
    private boolean isEnabled(GeoPackageViewOverlay view, GeoPackageFeatureLayer geoPackageLayer) {
        // A null child list counts as disabled.
        if (view.getChildren() == null || !view.isEnabled()) {
            return false;
        } else {
            if (!hasLayer(view, geoPackageLayer.getTableName())) {
                return false;
            }
            boolean childState = true;
            for (GeoPackageViewOverlay overlay : view.getViewChildren()) {
                if (overlay.isEnabled() && hasLayer(overlay, geoPackageLayer.getTableName())) {
                    childState = false;
                    break;
                }
            }
            if (childState) {
                return false;
            }
            // Accepts an enabled leaf child holding the table at once; otherwise recurses into
            // each child in turn.
            for (GeoPackageViewOverlay child : view.getViewChildren()) {
                if (child.isEnabled() && isLeafNode(child)) {
                    if (hasLayer(child, geoPackageLayer.getTableName())) {
                        return true;
                    }
                }
                if (isEnabled(child, geoPackageLayer)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasLayer(GeoPackageViewOverlay child, String tableName) {
        for (GeoPackageFeatureLayer layer : child.getGeoPackageLayers()) {
            if (layer.getTableName().equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLeafNode(GeoPackageViewOverlay child) {
        // Counts every child overlay, not only view overlays, so a node with only other overlay
        // types under it is not a leaf.
        return child.getChildren().isEmpty();
    }

    /**
     * An empty list counts as all enabled.
     */
    private static boolean allEnabled(List<GeoPackageViewOverlay> children) {
        for (GeoPackageViewOverlay overlay : children) {
            if (!overlay.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @ScriptCallable
    public List<GeoPackageViewOverlay> getViewChildren() {
        // Builds a new list on each call, keeping only children that are themselves view overlays.
        List<GeoPackageViewOverlay> overlays = new ArrayList<>();
        for (ManageableOverlay overlay : getChildren()) {
            if (overlay instanceof GeoPackageViewOverlay) {
                GeoPackageViewOverlay viewOverlay = (GeoPackageViewOverlay) overlay;
                overlays.add(viewOverlay);
            }
        }
        return overlays;
    }

    /**
     * Returns the filter for the layer's table under the given children, ORing the clauses of the
     * children that limit what is shown. If every child is enabled and an enabled leaf holding the
     * table is reached, nothing is hidden and the parent clause is returned unchanged. If no child
     * adds a clause, the parent clause is used as well. Example: enabled leaf A with kind 'x' and
     * disabled leaf B give "(upper(ft.kind) = upper('x'))".
     */
    private GeoPackageExtendedQuery getRelationQuery(GeoPackageFeatureLayer geoPackageLayer, List<GeoPackageViewOverlay> children, GeoPackageExtendedQuery parentClause) {
        GeoPackageExtendedQuery viewQuery = new GeoPackageExtendedQuery();
        Set<String> columns = new HashSet<>();
        viewQuery.columns = columns;
        StringBuilder where = new StringBuilder();
        boolean allEnabled = allEnabled(children);
        boolean seperateChildren = false;
        for (GeoPackageViewOverlay child : children) {
            if (!child.isEnabled() || !hasLayer(child, geoPackageLayer.getTableName())) {
                continue;
            }
            // Leaf children contribute their own relation clause.
            if (isLeafNode(child)) {
                if (allEnabled) {
                    viewQuery.setWhere(parentClause.getWhere());
                    viewQuery.columns.addAll(parentClause.columns);
                    return viewQuery;
                } else {
                    seperateChildren = true;
                    if (where.toString().isEmpty()) {
                        GeoPackageExtendedQuery query = getWhereClause(child.view.getRelations(), geoPackageLayer.getTableName());
                        where.append(query.getWhere());
                        columns.addAll(query.columns);
                    } else {
                        GeoPackageExtendedQuery query = getWhereClause(child.view.getRelations(), geoPackageLayer.getTableName());
                        where.append(" OR " + query.getWhere());
                        columns.addAll(query.columns);
                    }
                }
            } else {
                // A branch child is recursed with its own clause as the new parent; a branch with
                // no view children is skipped.
                if (child.getViewChildren() != null && !child.getViewChildren().isEmpty()) {
                    GeoPackageExtendedQuery parent = getWhereClause(child.view.getRelations(), geoPackageLayer.getTableName());
                    GeoPackageExtendedQuery whereClause = getRelationQuery(geoPackageLayer, child.getViewChildren(), parent);
                    // Included when the branch narrows its own clause, when some sibling is
                    // disabled, or once the result is already split into alternatives.
                    if (!parent.getWhere().equals(whereClause.getWhere()) || !allEnabled || seperateChildren) {
                        seperateChildren = true;
                        if (where.toString().isEmpty()) {
                            where.append(whereClause.getWhere());
                            columns.addAll(whereClause.columns);
                        } else {
                            where.append(" OR " + whereClause.getWhere());
                            columns.addAll(whereClause.columns);
                        }
                    }
                }
            }
        }
        // When separated, only the children's columns are kept, not the parent clause's columns.
        if (!seperateChildren) {
            viewQuery.setWhere(parentClause.getWhere());
            viewQuery.columns.addAll(parentClause.columns);
        } else {
            viewQuery.setWhere(where.toString());
        }
        return viewQuery;
    }

    /**
     * Builds a parenthesised AND of conditions for the relations on the given table that have a
     * non-empty column, in the set's iteration order. A value is compared case-insensitively with
     * single quotes doubled, e.g. column kind with value a'b gives "(upper(ft.kind) =
     * upper('a''b'))", and a null value gives "ft.kind is null". If no relation qualifies, the
     * where is empty.
     */
    private static GeoPackageExtendedQuery getWhereClause(Set<GeoPackageViewRelation> relations, String table) {
        StringBuilder where = new StringBuilder("(");
        Set<String> columns = new HashSet<>();
        for (GeoPackageViewRelation relation : relations) {
            if (relation.table.equals(table)) {
                if (relation.column != null && !relation.column.isEmpty()) {
                    if (!where.toString().equals("(")) {
                        where.append(" AND ");
                    }
                    columns.add(relation.column);
                    if (relation.value != null) {
                        where.append("upper(ft." + relation.column + ") = upper('" + relation.value.replace("'", "''") + "')");
                    } else {
                        where.append("ft." + relation.column + " is null");
                    }
                }
            }
        }
        GeoPackageExtendedQuery query;
        if (where.toString().equals("(")) {
            query = new GeoPackageExtendedQuery("", columns);
        } else {
            where.append(")");
            query = new GeoPackageExtendedQuery(where.toString(), columns);
        }
        return query;
    }

    @Override
    public final List<DisplayableFeature> locateFeatures(float x, float y) {
        // Keeps only GeoPackage features that isIdentifiable accepts through this view tree; other
        // feature types are dropped.
        List<DisplayableFeature> features = super.locateFeatures(x, y);
        List<DisplayableFeature> displayable = new ArrayList<>();
        for (DisplayableFeature feature : features) {
            if (feature instanceof GeoPackageFeature) {
                GeoPackageFeature gpkgFeature = (GeoPackageFeature) feature;
                if (isIdentifiable(this, gpkgFeature)) {
                    displayable.add(feature);
                }
            }
        }
        return displayable;
    }

    @Override
    public final List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
        // Same filtering as the screen-coordinate overload.
        List<DisplayableFeature> features = super.locateFeatures(mapPointD, mapView);
        List<DisplayableFeature> displayable = new ArrayList<>();
        for (DisplayableFeature feature : features) {
            if (feature instanceof GeoPackageFeature) {
                GeoPackageFeature gpkgFeature = (GeoPackageFeature) feature;
                if (isIdentifiable(this, gpkgFeature)) {
                    displayable.add(feature);
                }
            }
        }
        return displayable;
    }

    @Override
    protected final Object getFeaturesKey(GeoPackageFeatureLayer geoPackageLayer) {
        // Ties cached features to this overlay, the layer and the current queryable column set, so
        // a column set changed at a 15 second refresh gives a new key.
        return new FeaturesKey(geoPackageLayer.getIdentifier(), getQueryableColumns(geoPackageLayer));
    }

    /**
     * Cache key whose equality also covers the owning overlay, as compared by its equals,
     * alongside the layer identifier and column set.
     */
    private final class FeaturesKey {

        private String layerId;
        private Set<String> queryableColumns;

        private FeaturesKey(String layerId, Set<String> queryableColumns) {
            this.layerId = layerId;
            this.queryableColumns = queryableColumns;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + outerOverlay().hashCode();
            result = prime * result + ((layerId == null) ? 0 : layerId.hashCode());
            result = prime * result + ((queryableColumns != null) ? queryableColumns.hashCode() : 0);
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FeaturesKey other = (FeaturesKey) obj;
            if (!outerOverlay().equals(other.outerOverlay())) {
                return false;
            }
            if (layerId == null) {
                if (other.layerId != null) {
                    return false;
                }
            } else if (!layerId.equals(other.layerId)) {
                return false;
            }
            if (queryableColumns == null) {
                if (other.queryableColumns != null) {
                    return false;
                }
            } else if (!queryableColumns.equals(other.queryableColumns)) {
                return false;
            }
            return true;
        }

        private GeoPackageViewOverlay outerOverlay() {
            return GeoPackageViewOverlay.this;
        }
    }

    @Override
    public final boolean detectHit(PointD mapPointD, MapView mapView) {
        // Stops at the first layer that reports a hit.
        for (GeoPackageFeatureLayer geoPackageLayer : geoPackageLayers) {
            if (detectHit(mapPointD, mapView, geoPackageLayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the source overlay to allow identification, and the node to be enabled, hold the
     * table, match the feature and be identifiable itself. Then the first enabled child holding
     * the table that matches decides: a non-identifiable one rejects, a leaf accepts and a branch
     * recurses. A node with no such child, including a leaf passed here directly, returns false.
     */
    private boolean isIdentifiable(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
        GeoPackageFeatureOverlay featureOverlay = overlays.get(gpkgFeature.getGeoPackageFeatureLayer().getIdentifier());
        if (featureOverlay != null && !featureOverlay.isIdentifiable()) {
            return false;
        }
        if (!overlay.isEnabled() || !hasLayer(overlay, gpkgFeature.getTableName())) {
            return false;
        }
        if (matches(overlay, gpkgFeature)) {
            if (overlay.isIdentifiable()) {
                // the first enabled, matching child decides
                for (GeoPackageViewOverlay child : overlay.getViewChildren()) {
                    if (!child.isEnabled() || !hasLayer(child, gpkgFeature.getTableName())) {
                        continue;
                    }
                    if (matches(child, gpkgFeature)) {
                        if (!child.isIdentifiable()) {
                            return false;
                        }
                        if (isLeafNode(child)) {
                            return true;
                        }
                        return isIdentifiable(child, gpkgFeature);
                    }
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * True when every relation on the feature's table holds: a null or empty relation value
     * requires the feature value to be null or empty, and any other value must equal the feature
     * value ignoring case. Example: relation kind = ROAD matches feature kind "road" but not a
     * missing value; a node with no relation on the table matches every feature.
     */
    private static boolean matches(GeoPackageViewOverlay overlay, GeoPackageFeature gpkgFeature) {
        boolean result = false;
        for (GeoPackageViewRelation relation : overlay.view.getRelations()) {
            if (relation.table.equals(gpkgFeature.getTableName())) {
                String relationData = relation.value;
                String featureData = gpkgFeature.getData(relation.column);
                if (relationData == null || relation.value.equals("")) {
                    if (featureData != null && !featureData.equals("")) {
                        return result;
                    }
                } else {
                    if (featureData == null || !relationData.equalsIgnoreCase(featureData)) {
                        return result;
                    }
                }
            }
        }
        result = true;
        return result;
    }

    @ScriptCallable
    @Override
    public boolean isIdentifiable() {
        return identifiable;

    }

    @ScriptCallable
    @Override
    public void setIdentifiable(boolean identifiable) {
        this.identifiable = identifiable;
    }

    @Override
    public final boolean hasDeferredLabels() {
        return true;
    }

    @ScriptCallable
    @Override
    public List<GeoPackageFeatureLayer> getGeoPackageLayers() {
        return geoPackageLayers;
    }

    public final GeoPackageView getView() {
        return view;
    }

    public final Map<String, GeoPackageFeatureOverlay> getSourceOverlays() {
        return overlays;
    }

    @ScriptCallable
    @Override
    public boolean isPartiallySelected() {
        // Null until the first child is seen, so the first mismatch between child enabled states
        // returns true.
        Boolean enabled = null;
        for (GeoPackageViewOverlay child : getViewChildren()) {
            if (enabled == null) {
                enabled = child.isEnabled();
            } else if (enabled != child.isEnabled()) {
                return true;
            }
        }
        boolean result = false;
        // With uniform children, a node is partial only if some child is; no view children gives
        // false.
        for (GeoPackageViewOverlay child : getViewChildren()) {
            if (child.isPartiallySelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @ScriptCallable
    @Override
    public void setEnabled(Boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Ignores this instance and the tree it heads: every view overlay on the displayed map panel
     * has its cached features cleared and its subtree synced. Nothing happens when no map panel is
     * displayed.
     */
    @ScriptCallable
    public void updateViews(int portfolioId) {
        if (MapPanel.getDisplayedMapPanel() != null) {
            for (Overlay overlay : MapPanel.getDisplayedMapPanel().getOverlays()) {
                if (overlay instanceof GeoPackageViewOverlay) {
                    GeoPackageViewOverlay view = (GeoPackageViewOverlay) overlay;
                    view.clearCachedFeatures();
                    updateView(view, portfolioId);
                }
            }
        }
    }

    /**
     * Disables a node whose view children are all disabled and enables one whose view children are
     * all enabled; mixed children or none leave it as is. The database row is written only when
     * the flag actually changes. The node is decided before its children are synced, so a change
     * deeper down reaches it only on a later call.
     */
    private void updateView(GeoPackageViewOverlay view, int portfolioId) {
        if (view.childrenDisabled()) {
            if (view.isEnabled()) {
                SQL.execute("update user.service_layers set enabled = ? where portfolio_id = ? and layer_name = ?", new Object[]{false, portfolioId, view.getUniqueIdentifier()});
            }
            view.setEnabled(false);
        } else if (view.childrenEnabled()) {
            if (!view.isEnabled()) {
                SQL.execute("update user.service_layers set enabled = ? where portfolio_id = ? and layer_name = ?", new Object[]{true, portfolioId, view.getUniqueIdentifier()});
            }
            view.setEnabled(true);
        }
        for (GeoPackageViewOverlay child : view.getViewChildren()) {
            updateView(child, portfolioId);
        }
    }

    @ScriptCallable
    public boolean childrenDisabled() {
        // No view children gives false here and in childrenEnabled, so updateView never changes a
        // leaf.
        if (getViewChildren().isEmpty()) {
            return false;
        }
        for (GeoPackageViewOverlay child : getViewChildren()) {
            if (child.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @ScriptCallable
    public boolean childrenEnabled() {
        if (getViewChildren().isEmpty()) {
            return false;
        }
        for (GeoPackageViewOverlay child : getViewChildren()) {
            if (!child.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public GeoPackageFeatureLayer getGeoPackageLayer() {
        // Returns the first layer; an empty list throws.
        return geoPackageLayers.get(0);
    }

    @ScriptCallable
    @Override
    public boolean hasEditPermission() {
        // True if any layer grants edit permission.
        for (GeoPackageFeatureLayer layer : getGeoPackageLayers()) {
            if (layer.hasEditPermission()) {
                return true;
            }
        }
        return false;
    }
}
