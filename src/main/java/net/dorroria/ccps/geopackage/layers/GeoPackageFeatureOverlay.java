/*
 * Serves the features of one GeoPackage feature layer to the map as an overlay, and builds the
 * attribute filter used to load them. fetchFeatures drives the work: when the viewport or view
 * size differs from the stored copy, it loads features through GeoPackageManager, merges them into
 * the layer's list under the layer's write lock, applies style rules and sorts by raw id, then
 * takes a snapshot under the read lock. That snapshot is kept in lastFeaturesMap and later read by
 * detectHit and by the uncacheable pass. addQuery, addSubQuery and clearQuery change
 * queryDefinition, which the next reload reads through getExtendedQuery; they do not force a
 * reload themselves, but clearCachedFeatures does.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.ParallelMergeAlgorithm;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageExtendedQuery;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilter;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageSubQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.LogicOperator;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.toc.filter.CondComparison;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewportD;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.obj.panel.map.overlay.generic.GenericFeatureOverlay;

public class GeoPackageFeatureOverlay extends GenericFeatureOverlay implements HasGeoPackageLayer {
    /**
     * Copy of the viewport used for the last reload. Null forces the next cacheable fetch to
     * reload, and during that reload the merge treats no existing feature as matching.
     */
    private MapViewport lastMapViewport;
    private int lastWidth;
    private int lastHeight;
    /**
     * Per-layer snapshot of the layer's whole feature list from the last cacheable pass, keyed by
     * getFeaturesKey. It includes hidden and uncacheable features, because filtering happens only
     * when the return list is built.
     */
    private Map<Object, List<DisplayableFeature>> lastFeaturesMap = new HashMap();
    protected GeoPackageFeatureLayer geoPackageLayer;
    protected String layerName;

    /**
     * Filter built by addQuery and addSubQuery(); null means features are loaded with no where
     * clause or column list.
     */
    private GeoPackageFilter queryDefinition;
    /**
     * Built only by the four-argument addSubQuery and returned by getSubQueryDefinition;
     * fetchFeatures reads queryDefinition instead.
     */
    private GeoPackageSubQueryDefinition subQueryDefinition;

    /**
     * Leaves geoPackageLayer and layerName null, so the layer must be assigned before calls such
     * as getFeatureName, getBounds or detectHit, which dereference it.
     */
    public GeoPackageFeatureOverlay() {
    }

    /**
     * The overlay description is copied from the layer once, here.
     */
    public GeoPackageFeatureOverlay(GeoPackageFeatureLayer geoPackageLayer, String layerName) {
        this.geoPackageLayer = geoPackageLayer;
        this.layerName = layerName;
        this.setOverlayDescription(geoPackageLayer.getDescription());
    }

    @Override
    @ScriptCallable
    public void setAlphaPercent(Integer percent) {
        super.setAlphaPercent(percent);
    }

    @Override
    @ScriptCallable
    public Integer getAlphaPercent() {
        return super.getAlphaPercent();
    }

    @Override
    @ScriptCallable
    public String getLayerName() {
        return layerName;
    }

    /**
     * Makes a singular name by dropping one trailing lowercase "s": "Roads" becomes "Road", while
     * "ROADS" stays unchanged because the check is case sensitive.
     */
    @Override
    public String getFeatureName() {
        String title = geoPackageLayer.getTitle();
        if (title.endsWith("s")) {
            title = title.substring(0, title.length() - 1);
        }

        return title;
    }

    /**
     * Combines the GeoPackage file path and this overlay's path from the root with a hyphen, so
     * the same layer in two GeoPackage files gets two different identifiers.
     */
    @Override
    @ScriptCallable
    public String getUniqueIdentifier() {
        return geoPackageLayer.getGeoPackage().getGeoPackagePath() + "-" + getPathFromRoot();
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @Override
    @ScriptCallable
    public Envelope getBounds() {
        return geoPackageLayer.getBounds();
    }

    /**
     * Overridable key under which snapshots are stored. By default it is the layer identifier, so
     * one overlay can hold separate snapshots for several layers.
     */
    protected Object getFeaturesKey(GeoPackageFeatureLayer geoPackageLayer) {
        return geoPackageLayer.getIdentifier();
    }

    /**
     * Returns null when no cacheable pass has stored a snapshot under this layer's key yet.
     */
    private List<DisplayableFeature> getLastFeatures(GeoPackageFeatureLayer geoPackageLayer) {
        return lastFeaturesMap.get(getFeaturesKey(geoPackageLayer));
    }

    @Override
    public boolean detectHit(PointD mapPointD, MapView mapView) {
        return detectHit(mapPointD, mapView, geoPackageLayer);
    }

    /**
     * Hit-tests against the snapshot from the last cacheable pass without reloading anything, so a
     * hit can lag behind the layer's live list. It returns false when there is no snapshot, the
     * snapshot is empty, or the layer is not identifiable.
     */
    public final boolean detectHit(PointD mapPointD, MapView mapView, GeoPackageFeatureLayer geoPackageLayer) {
        List<DisplayableFeature> lastFeatures = getLastFeatures(geoPackageLayer);

        if (lastFeatures == null || lastFeatures.isEmpty() || !isIdentifiable()) {
            return false;
        }

        // Extract the features that pass the feature selection test.
        List<DisplayableFeature> tappedFeatures = locateFeatures(lastFeatures, mapPointD, mapView, true);

        return (tappedFeatures != null && tappedFeatures.size() > 0);
    }

    /**
     * A new single-element list each call, holding only this overlay's layer.
     */
    @ScriptCallable
    public List<GeoPackageFeatureLayer> getGeoPackageLayers() {
        List<GeoPackageFeatureLayer> list = new ArrayList();
        list.add(geoPackageLayer);

        return list;
    }

    @Override
    public Collection<DisplayableFeature> fetchFeatures(
            MapViewport mapViewport,
            boolean cacheable,
            boolean uncacheable) {
        return fetchFeatures(mapViewport, cacheable, uncacheable, geoPackageLayer);
    }

    /**
     * Returns null when the layer is not optimized or the operation is cancelled. Otherwise it
     * returns a list, possibly empty: the cacheable flag adds displayable cacheable features, and
     * the uncacheable flag adds displayable uncacheable ones. With both flags set, one call
     * returns both groups.
     */
    protected final Collection<DisplayableFeature> fetchFeatures(MapViewport mapViewport, boolean cacheable, boolean uncacheable, GeoPackageFeatureLayer geoPackageLayer) {
        if (!geoPackageLayer.isOptimized()) {
            return null;
        }
        if (CancelledOp.isCancelled()) {
            return null;
        }

        // Looked up once so that, for a layer without overrides, the loops below skip the
        // per-feature override lookup.
        boolean hasOverrides = GeoPackageFeatureOverrides.hasOverrides(geoPackageLayer);

        final List<DisplayableFeature> list = new ArrayList<DisplayableFeature>();

        if (cacheable) {
            double scale;

            // Without a viewport the scale is 0, which passes the start-scale check below for any
            // non-negative start scale.
            if (mapViewport == null) {
                scale = 0.0;
            } else {
                scale = mapViewport.adjustedScale();
            }

            // Zoomed out past the layer's start scale, the whole cacheable pass is skipped,
            // including the snapshot update. For example, with start scale 50000, scale 100000
            // skips the pass and scale 20000 runs it.
            if (geoPackageLayer.getStartScale() != null && scale > geoPackageLayer.getStartScale()) {
                /* Do nothing. */
            } else {
                // Serializes reloads and snapshot updates on this overlay, so two fetches cannot
                // interleave changes to lastMapViewport, the layer's list and lastFeaturesMap.
                synchronized (this) {
                    // If the viewport has changed, retrieve the features for the
                    // new viewport.

                    if (viewportChanged(mapViewport)) {

                        // Always true in this class; an override returning false makes a reload
                        // clear the layer's features instead.
                        if (isEnabled(geoPackageLayer)) {
                            // A null query loads features with no where clause and no column
                            // restriction.
                            GeoPackageExtendedQuery query = getExtendedQuery(geoPackageLayer);

                            final GeoPackageManager.AllFeatureInfo allInfo = GeoPackageManager.getInstance().loadGeoPackageFeatureOverview(
                                    geoPackageLayer,
                                    mapViewport,
                                    true,
                                    null,
                                    null,
                                    query == null ? null : query.getWhere(),
                                    query == null ? null : query.columns);

                            // Returning here, before the layer's list or lastMapViewport is
                            // touched, leaves the viewport marked as changed, so the next fetch
                            // reloads again.
                            if (CancelledOp.isCancelled()) {
                                return null;
                            }

                            final StylePackage stylePackage = geoPackageLayer.findStylePackage();

                            // The write lock covers the merge, the styling, the additions and the
                            // sort together, so a reader taking the read lock never sees a
                            // half-updated list.
                            final Lock writeLock = geoPackageLayer.getFeatureLock().writeLock();
                            writeLock.lock();
                            try {
                                final List<DisplayableFeature> localFeatures = geoPackageLayer.getFeatures();
                                // After construction, clearCachedFeatures or a fetch without a
                                // viewport, lastMapViewport is null, so equal() treats every
                                // existing feature as differing from every loaded one.
                                final boolean keepMatches = (lastMapViewport != null);
                                // Runs the merge over the layer's current features and the loaded
                                // feature pointers; the callbacks below supply the match test
                                // (equal) and an ordering (fastCompare).
                                new ParallelMergeAlgorithm(localFeatures, allInfo.features) {

                                    @Override
                                    protected final boolean equal(Object a, Object b) {
                                        final DisplayableFeature af = (DisplayableFeature) a;
                                        final GeoPackageManager.FeaturePointers bf = (GeoPackageManager.FeaturePointers) b;
                                        if (!keepMatches) {
                                            return false;
                                        }
                                        if (((GeoPackageFeature) af).getRawId() == null) {
                                            if (bf.feature.getRawId() != null) {
                                                return false;
                                            }
                                        } else if (!((GeoPackageFeature) af).getRawId().equals(bf.feature.getRawId())) {
                                            return false;
                                        }
                                        if (((GeoPackageFeature) af).getGeometryId() == null) {
                                            if (bf.geometryId != null) {
                                                return false;
                                            }
                                        } else if (!((GeoPackageFeature) af).getGeometryId().equals(bf.geometryId)) {
                                            return false;
                                        }
                                        if (bf.styleRuleIds.size() != ((GeoPackageFeature) af).getAppliedStyleIds().size()) {
                                            return false;
                                        }
                                        for (GeoPackageManager.FlaggedLong flaggedRuleId : bf.styleRuleIds) {
                                            if (!((GeoPackageFeature) af).getAppliedStyleIds().contains(flaggedRuleId.ruleId)) {
                                                return false;
                                            }
                                        }

                                        return true;
                                    }

                                    @Override
                                    protected final long fastCompare(Object a, Object b) {
                                        final DisplayableFeature af = (DisplayableFeature) a;
                                        final GeoPackageManager.FeaturePointers bf = (GeoPackageManager.FeaturePointers) b;

                                        if (af == null) {
                                            if (bf == null) {
                                                return 0;
                                            } else {
                                                return 1;
                                            }
                                        } else if (bf == null) {
                                            return -1;
                                        }

                                        final Long aId = ((GeoPackageFeature) af).getRawId();
                                        final Long bId = bf.feature.getRawId();
                                        if (aId == null || bId == null) {
                                            return aId == null ? (bId == null ? 0 : -1) : 1;
                                        }
                                        return aId - bId;
                                    }
                                }.execute();

                                // Every loaded feature gets each of its style rules resolved from
                                // the layer's style package, then is added to the layer, whatever
                                // the merge decided.
                                for (final GeoPackageManager.FeaturePointers fp : allInfo.features) {
                                    // Apply each style rule of the feature from the style package.
                                    for (GeoPackageManager.FlaggedLong fl : fp.styleRuleIds) {
                                        final long styleID = fl.ruleId;

                                        final Style style = stylePackage.getAvailableStyle(styleID);

                                        fp.feature.updateStyle(fp.feature.getRawId(), style);
                                    }
                                    geoPackageLayer.addFeature(fp.feature);
                                }

                                // Re-sorts the layer's list by raw id ascending, with null ids
                                // first, matching fastCompare's order.
                                Collections.sort(geoPackageLayer.getFeatures(), new Comparator() {
                                    @Override
                                    public final int compare(Object a, Object b) {
                                        final GeoPackageFeature af = (GeoPackageFeature) a;
                                        final GeoPackageFeature bf = (GeoPackageFeature) b;

                                        if (af.getRawId() == null) {
                                            if (bf.getRawId() == null) {
                                                return 0;
                                            } else {
                                                return -1;
                                            }
                                        } else if (bf.getRawId() == null) {
                                            return 1;
                                        } else {
                                            return af.getRawId().compareTo(bf.getRawId());
                                        }
                                    }
                                });
                            } finally {
                                writeLock.unlock();
                            }
                        } else {
                            // A disabled layer has its features cleared, so the snapshot taken
                            // below is empty.
                            geoPackageLayer.clearAllFeatures();
                        }

                        // Recorded only after a reload or clear finishes, so a cancelled load
                        // never marks the viewport as handled.
                        updateViewPort(mapViewport);
                    }

                    // The list is copied under the read lock so that the loop below and the stored
                    // snapshot are unaffected by later reloads that change the live list.
                    final Lock readLock = geoPackageLayer.getFeatureLock().readLock();
                    readLock.lock();
                    final List<DisplayableFeature> localFeatures;
                    try {
                        localFeatures = new LinkedList<DisplayableFeature>(geoPackageLayer.getFeatures());
                    } finally {
                        readLock.unlock();
                    }

                    // Features are marked cacheable by default. An override can make a feature
                    // uncacheable, hide it or replace its geometry. Because these changes are
                    // written onto the feature, the uncacheable pass below sees them too. For
                    // example, an override with cacheable false and no display setting leaves the
                    // feature out here and includes it there.
                    for (DisplayableFeature d : localFeatures) {
                        if (d == null) {
                            continue;
                        }
                        boolean shouldCache = d.isCacheable();
                        boolean shouldDisplay = true;
                        if (hasOverrides) {
                            GeoPackageFeatureOverrides override = GeoPackageFeatureOverrides.getOverrides((GeoPackageFeature) d);
                            if (override != null) {
                                if (override.getCacheable() != null) {
                                    shouldCache = override.getCacheable();
                                    ((GeoPackageFeature) d).setCacheable(shouldCache);
                                }
                                if (override.getShouldDisplay() != null) {
                                    shouldDisplay = override.getShouldDisplay();
                                }
                                if (override.getGeometry() != null) {
                                    ((GeoPackageFeature) d).setGeometry(override.getGeometry());
                                }
                            } else {
                                ((GeoPackageFeature) d).setCacheable(true);
                                shouldCache = d.isCacheable();
                            }
                        } else {
                            ((GeoPackageFeature) d).setCacheable(true);
                            shouldCache = d.isCacheable();
                        }

                        // Only features that are both displayable and cacheable go into this
                        // pass's part of the result.
                        if (shouldDisplay && shouldCache) {
                            list.add(d);
                        }
                    }
                    // The unfiltered copy is stored, replacing the previous snapshot for this key.
                    lastFeaturesMap.put(getFeaturesKey(geoPackageLayer), localFeatures);
                }
            }
        }

        // Reads the stored snapshot rather than the layer, so this pass returns nothing until some
        // cacheable pass has run. When the cacheable pass was skipped by scale, it uses the older
        // snapshot.
        if (uncacheable) {
            final List<DisplayableFeature> localFeatures = getLastFeatures(geoPackageLayer);

            if (localFeatures != null && !localFeatures.isEmpty()) {
                for (DisplayableFeature d : localFeatures) {
                    if (d == null) {
                        continue;
                    }
                    boolean shouldCache = d.isCacheable();
                    boolean shouldDisplay = true;
                    if (hasOverrides) {
                        GeoPackageFeatureOverrides override = GeoPackageFeatureOverrides.getOverrides((GeoPackageFeature) d);
                        if (override != null) {
                            if (override.getCacheable() != null) {
                                shouldCache = override.getCacheable();
                                ((GeoPackageFeature) d).setCacheable(shouldCache);
                                if (!shouldCache && d.getStyle() != null) {
                                    // Uncacheable features are drawn without collision detection.
                                    d.getStyle().supportsCollisionDetection = false;
                                }
                            }
                            if (override.getShouldDisplay() != null) {
                                shouldDisplay = override.getShouldDisplay();
                            }
                            if (override.getGeometry() != null) {
                                ((GeoPackageFeature) d).setGeometry(override.getGeometry());
                            }
                        } else {
                            ((GeoPackageFeature) d).setCacheable(true);
                        }
                    } else {
                        ((GeoPackageFeature) d).setCacheable(true);
                    }

                    // Only features that are displayable and not cacheable go into this pass's
                    // part of the result.
                    if (shouldDisplay && !shouldCache) {
                        list.add(d);
                    }
                }
            }
        }

        return list;
    }

    /**
     * By the equals contract, comparing with a null lastMapViewport gives false, so after
     * clearCachedFeatures any viewport counts as changed.
     */
    protected final boolean viewportChanged(MapViewport mapViewport) {
        // Viewport equality alone would miss a resize, so the map view's width and height are
        // compared too. A fetch without a viewport always reloads.
        return (mapViewport == null || !mapViewport.equals(lastMapViewport) || lastWidth != mapViewport.getMapView().getWidth() || lastHeight != mapViewport.getMapView().getHeight());
    }

    protected void updateViewPort(MapViewport mapViewport) {
        // Stores a copy rather than the caller's object, so later changes to that object still
        // register as a change. Without a viewport there is nothing to keep.
        if (mapViewport == null) {
            lastMapViewport = null;
            return;
        }
        lastMapViewport = new MapViewportD(mapViewport.getMapView());
        lastMapViewport.copy(mapViewport);
        lastWidth = mapViewport.getMapView().getWidth();
        lastHeight = mapViewport.getMapView().getHeight();
    }

    /**
     * After the base state changes, each displayed view overlay whose sources include this layer's
     * identifier drops its cache so that it reloads. With no displayed map panel, only the base
     * state changes.
     */
    @Override
    @ScriptCallable
    public void setEnabled(Boolean enabled) {
        super.setEnabled(enabled);
        if (MapPanel.getDisplayedMapPanel() == null) {
            return;
        }
        for (final Overlay overlay : MapPanel.getDisplayedMapPanel().getOverlays()) {
            if (overlay instanceof GeoPackageViewOverlay) {
                if (((GeoPackageViewOverlay) overlay).getSourceOverlays().containsKey(getGeoPackageLayer().getIdentifier())) {
                    ((GeoPackageViewOverlay) overlay).clearCachedFeatures();
                }
            }
        }
    }

    /**
     * Hook read by fetchFeatures; this class always loads.
     */
    protected boolean isEnabled(GeoPackageFeatureLayer geoPackageLayer) {
        return true;
    }

    /**
     * The layer argument is ignored; the query comes from the shared filter, or is null when there
     * is none.
     */
    protected GeoPackageExtendedQuery getExtendedQuery(GeoPackageFeatureLayer geoPackageLayer) {

        return queryDefinition == null ? null : queryDefinition.getQuery();
    }

    /**
     * Non-identifiable layers give a fresh empty list rather than the base lookup.
     */
    @Override
    public List<DisplayableFeature> locateFeatures(float x, float y) {
        if (!isIdentifiable()) {
            return new LinkedList<DisplayableFeature>();
        }
        return super.locateFeatures(x, y);
    }

    /**
     * Same identifiable gate as the screen-coordinate lookup above.
     */
    @Override
    public List<DisplayableFeature> locateFeatures(PointD mapPointD, MapView mapView) {
        if (!isIdentifiable()) {
            return new LinkedList<DisplayableFeature>();
        }
        return super.locateFeatures(mapPointD, mapView);
    }

    @Override
    @ScriptCallable
    public boolean isIdentifiable() {
        return geoPackageLayer.isIdentifiable();
    }

    @Override
    @ScriptCallable
    public void setIdentifiable(boolean identifiable) {
        geoPackageLayer.setIdentifiable(identifiable);
    }

    @Override
    public final boolean locateFeaturesOnDown() {
        return true;
    }

    @Override
    public boolean hasDeferredLabels() {
        return true;
    }

    /**
     * Only resets the viewport copy. The next fetch reloads with no matches kept, while detectHit
     * keeps using the old snapshot until that fetch stores a new one.
     */
    @ScriptCallable
    public void clearCachedFeatures() {
        lastMapViewport = null;
    }

    @Override
    @ScriptCallable
    public GeoPackageFeatureLayer getGeoPackageLayer() {
        return geoPackageLayer;
    }

    /**
     * Takes effect at the next reload; features already loaded stay filtered until the viewport
     * changes or clearCachedFeatures is called.
     */
    @ScriptCallable
    public void clearQuery() {
        queryDefinition = null;
    }

    @ScriptCallable
    public Collection<GeoPackageDataColumns.DataColumn> getQueryableFields() {
        return getGeoPackageLayer().getDataColumns().getQueryableColumns();
    }

    /**
     * The field is ignored; the operators returned depend only on the flag.
     */
    @ScriptCallable
    public Collection<FilterOperator> getQueryOperators(GeoPackageDataColumns.DataColumn field, Boolean dependRelatedOperator) {

        return CondComparison.Operator.values(dependRelatedOperator);
    }

    /**
     * Reads choices from the first marker type the layer metadata yields. It returns an empty set
     * when there is no marker type, no such field or no choices.
     */
    @ScriptCallable
    public Collection<MarkerFieldChoice> getFieldValues(final String fieldName) {

        Collection<MarkerType> types = this.getGeoPackageLayer().getLayerMetadata().getMarkerTypes();
        if (!types.isEmpty()) {
            MarkerType type = types.iterator().next();
            if (type != null) {
                MarkerTypeField field = type.getField(fieldName);
                if (field != null && field.getChoices() != null) {

                    return field.getChoices();
                }
            }
        }

        return new HashSet();
    }

    /**
     * The first definition gets no logic operator and ignores choice. Later ones use choice
     * upper-cased as a LogicOperator name, so "and" is looked up as "AND", and an unknown name
     * makes Enum.valueOf throw IllegalArgumentException. The map must not be empty: its first
     * value and all its keys are passed on. The filter is read at the next reload.
     */
    @ScriptCallable
    public void addQuery(GeoPackageDataColumns.DataColumn field, FilterOperator operator, Map<String, MarkerFieldChoice> map, String choice) {
        if (queryDefinition == null) {
            queryDefinition = new GeoPackageFilter();
            queryDefinition.addDefinition(new GeoPackageQueryDefinition(field, operator, map.values().iterator().next(), map.keySet(),
                    null));
        } else {
            queryDefinition.addDefinition(new GeoPackageQueryDefinition(field, operator, map.values().iterator().next(), map.keySet(),
                    LogicOperator.valueOf(choice.toUpperCase())));
        }

    }

    /**
     * Wraps all current definitions into one sub-query, which becomes the filter's only
     * definition, so later addQuery calls combine with the group as a whole. Does nothing when
     * there is no filter or it is empty.
     */
    @ScriptCallable
    public void addSubQuery() {
        if (queryDefinition == null || queryDefinition.definitions.isEmpty()) {
            return;
        }

        GeoPackageSubQueryDefinition sub = new GeoPackageSubQueryDefinition();
        sub.addDefinitions(queryDefinition.definitions);
        queryDefinition.clear();
        queryDefinition.addDefinition(sub);

    }

    /**
     * True only when a layer is set, it has a style table, and it grants edit permission.
     */
    @ScriptCallable
    public boolean supportsFeatureEditing() {
        if(geoPackageLayer != null && geoPackageLayer.hasStyleTable() && geoPackageLayer.hasEditPermission()) {
            return true;
        }
        return false;
    }

    @ScriptCallable
    public GeoPackageFilter getQueryDefinition() {
        return queryDefinition;
    }

    /**
     * Builds the separate subQueryDefinition with the same rules as addQuery: the first entry has
     * no logic operator, later ones take choice upper-cased, and the map must be non-empty.
     */
    @ScriptCallable
    public void addSubQuery(GeoPackageDataColumns.DataColumn field, FilterOperator operator, Map<String, MarkerFieldChoice> map, String choice) {
        if (subQueryDefinition == null) {
            subQueryDefinition = new GeoPackageSubQueryDefinition();

            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(field, operator, map.values().iterator().next(), map.keySet(),
                    null));
        } else {
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(field, operator, map.values().iterator().next(), map.keySet(),
                    LogicOperator.valueOf(choice.toUpperCase())));
        }
    }

    @ScriptCallable
    public GeoPackageSubQueryDefinition getSubQueryDefinition() {
        return subQueryDefinition;
    }

    @ScriptCallable
    public boolean hasEditPermission() {
        return geoPackageLayer.hasEditPermission();
    }
}
