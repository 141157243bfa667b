/*
 * Groups the map overlays of one GeoPackage under a single manageable entry that scripts can use,
 * and keeps a group-level filter that mirrors the queries sent to its layers. The constructor
 * takes the overlay lists and reads the enabled flag from the user database when that database is
 * attached. It then adds either the view overlays or the source overlays as children, depending on
 * hasViews. Query methods send each condition to every feature overlay that has the column, then
 * record it in queryDefinition or subQueryDefinition, so the group's filter describes what the
 * layers received. Lookups such as getFeatureOverlays and getGeoPackagePath scan sourceOverlays,
 * while getDrawableFeatureOverlays scans the added children.
 */
package net.dorroria.ccps.geopackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns.DataColumn;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.HasGeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageFilter;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageSubQueryDefinition;
import net.dorroria.ccps.geopackage.layers.filter.LogicOperator;
import net.dorroria.ccps.geopackage.toc.filter.CondComparison;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;
import net.dorroria.ccps.script.SQL;

public class GeoPackageGroup extends GroupOverlay {

    /**
     * Holds the conditions added through addQuery, in order; it is null before the first one and
     * again after clearQuery.
     */
    private GeoPackageFilter queryDefinition;
    /**
     * Built only by the four-argument addSubQuery, separately from queryDefinition, and clearQuery
     * leaves it as it is.
     */
    private GeoPackageSubQueryDefinition subQueryDefinition;
    private List<GeoPackageFeatureLayer> featureLayers;
    private List<Overlay> sourceOverlays;
    /**
     * Stores the constructor flag that hasViews() reports; the same value is also written to the
     * parent's field.
     */
    private boolean hasViews;

    public GeoPackageGroup() {
    }

    public GeoPackageGroup(String identifier, String geopackageName, String geopackageDescription,
            List<ManageableOverlay> geopackageOverlays, List<Overlay> sourceOverlays,
            List<GeoPackageFeatureLayer> featureLayers, boolean hasViews) {
        setGroupTitle(geopackageName);
        setGroupType("GEOPACKAGE");
        setGroupDescription(geopackageDescription);
        setManageable(true);
        // A layer stays enabled unless a user.service_layers row keyed by the identifier says
        // otherwise; with no attached user database or no matching row, it remains true.
        boolean enabled = true;
        DataModel.getInstance();
        if (DataModel.isDatabaseAttached("user")) {
            @SuppressWarnings("rawtypes")
            HashMap map = SQL.selectRow("select enabled from user.service_layers where layer_name = ?", new String[]{identifier});
            if (map != null) {
                // When a row exists, its enabled value must be non-null, because it is converted
                // through toString before SQL.stringToBool parses it.
                enabled = SQL.stringToBool(map.get("enabled").toString());
            }
        }
        setEnabled(enabled);
        this.featureLayers = featureLayers;
        this.sourceOverlays = sourceOverlays;
        super.hasViews = hasViews;
        this.hasViews = hasViews;
        setUniqueIdentifier(identifier);
        // With views, the view overlays become the children and the sources are reachable only
        // through getSourceOverlays; without views, the sources themselves become the children.
        if (hasViews) {
            for (ManageableOverlay mo : geopackageOverlays) {
                addOverlay(mo);
            }
        } else {
            for (Overlay source : sourceOverlays) {
                addOverlay(source);
            }
        }
    }

    @Override
    @ScriptCallable
    public List<Overlay> getSourceOverlays() {
        return sourceOverlays;
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        return new Image(new Resource("gpkg.png"));
    }

    @Override
    @ScriptCallable
    public boolean hasFeatureOverlays() {
        // Checks sourceOverlays rather than the children, so the answer is the same whether or not
        // the group has views.
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                return true;
            }
        }
        return false;
    }

    @Override
    @ScriptCallable
    public boolean hasViews() {
        return hasViews;
    }

    @ScriptCallable
    public boolean hasEditableFeatureOverlays() {
        // Returns true as soon as one source feature overlay supports editing; a group with no
        // feature overlays gives false.
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.supportsFeatureEditing()) {
                return true;
            }
        }
        return false;
    }

    @ScriptCallable
    public List<GeoPackageFeatureOverlay> getFeatureOverlays() {
        List<GeoPackageFeatureOverlay> overlays = new LinkedList<GeoPackageFeatureOverlay>();
        for (Overlay overlay : getSourceOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                overlays.add((GeoPackageFeatureOverlay) overlay);
            }
        }
        return overlays;
    }

    /**
     * Unlike getFeatureOverlays, this scans the overlays added as children, so with views it
     * returns only the feature overlays among the view overlays and may be empty even when the
     * sources have features.
     */
    public final List<GeoPackageFeatureOverlay> getDrawableFeatureOverlays() {
        List<GeoPackageFeatureOverlay> overlays = new LinkedList<GeoPackageFeatureOverlay>();
        for (Overlay overlay : getOverlays()) {
            if (overlay instanceof GeoPackageFeatureOverlay) {
                overlays.add((GeoPackageFeatureOverlay) overlay);
            }
        }
        return overlays;
    }

    @ScriptCallable
    public List<GeoPackageFeatureLayer> getFeatureLayers() {
        return featureLayers;
    }

    @ScriptCallable
    public String getGeoPackagePath() {
        // Returns null when no source overlay carries a GeoPackage layer; otherwise the first such
        // overlay's file decides the path.
        String geopackagePath = null;
        List<Overlay> overlays = getSourceOverlays();
        if (!overlays.isEmpty()) {
            for (Overlay overlay : overlays) {
                if (overlay instanceof HasGeoPackageLayer) {
                    HasGeoPackageLayer hasGeoPackageLayer = (HasGeoPackageLayer) overlay;
                    geopackagePath = hasGeoPackageLayer.getGeoPackageLayer().getGeoPackageFile().getAbsolutePath();
                    break;
                }
            }
        }
        return geopackagePath;
    }

    @ScriptCallable
    public void clearQuery() {
        queryDefinition = null;
    }

    @ScriptCallable
    public Collection<DataColumn> getQueryableFields() {
        List<DataColumn> queryableColumns = new ArrayList<DataColumn>();
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            queryableColumns.addAll(overlay.getGeoPackageLayer().getDataColumns().getQueryableColumns());
        }
        // Sorting before filling the LinkedHashSet keeps title order while dropping duplicates: a
        // column whose DataColumn objects are equal across two layers appears once, at the
        // position of its first occurrence.
        Collections.sort(queryableColumns, GeoPackageDataColumns.TITLE_ORDER);
        Collection<DataColumn> dcs = new LinkedHashSet<DataColumn>();
        dcs.addAll(queryableColumns);
        return dcs;
    }

    @ScriptCallable
    public Collection<FilterOperator> getQueryOperators(DataColumn dc, Boolean negated) {
        // The column argument is not consulted; the operator set depends only on the negated flag.
        return CondComparison.Operator.values(negated);
    }

    @ScriptCallable
    public Collection<MarkerFieldChoice> getFieldValues(String field) {
        Collection<MarkerFieldChoice> choices;
        // Only the first marker type of each layer is checked, and the first layer whose field has
        // a non-null choice collection wins; with no match, a new empty set is returned.
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            Collection<MarkerType> markerTypes = overlay.getGeoPackageLayer().getLayerMetadata().getMarkerTypes();
            if (markerTypes.isEmpty()) {
                continue;
            }
            MarkerType type = markerTypes.iterator().next();
            if (type == null) {
                continue;
            }
            MarkerTypeField mtField = type.getField(field);
            if (mtField != null && mtField.getChoices() != null) {
                choices = mtField.getChoices();
                return choices;
            }
        }
        choices = new HashSet<MarkerFieldChoice>();
        return choices;
    }

    @ScriptCallable
    public void addQuery(DataColumn dc, FilterOperator op, Map<String, MarkerFieldChoice> values, String logicOp) {
        // Each overlay gets the condition only if its layer has the column, so layers without that
        // column keep their filter unchanged.
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.getGeoPackageLayer().hasDataColumn(dc)) {
                overlay.addQuery(dc, op, values, logicOp);
            }
        }
        // The first definition carries no logic operator. Later ones need logicOp to name a
        // LogicOperator constant, matched after upper-casing, so "and" looks up "AND". values must
        // be non-empty, because its first choice is stored next to all of its keys.
        if (queryDefinition == null) {
            queryDefinition = new GeoPackageFilter();
            queryDefinition.addDefinition(new GeoPackageQueryDefinition(dc, op, values.values().iterator().next(), values.keySet(), null));
        } else {
            queryDefinition.addDefinition(new GeoPackageQueryDefinition(dc, op, values.values().iterator().next(), values.keySet(), LogicOperator.valueOf(logicOp.toUpperCase())));
        }
    }

    @ScriptCallable
    public void addSubQuery() {
        // Layers group their own conditions first. The group's current definitions are then
        // wrapped in one sub-query that replaces them, so later addQuery calls append after the
        // grouped block. With no definitions, the group filter is left as it is.
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            overlay.addSubQuery();
        }
        if (queryDefinition != null && !queryDefinition.definitions.isEmpty()) {
            GeoPackageSubQueryDefinition subQuery = new GeoPackageSubQueryDefinition();
            // The definitions are handed to the sub-query before clear(), so they are taken while
            // the filter still holds them.
            subQuery.addDefinitions(queryDefinition.definitions);
            queryDefinition.clear();
            queryDefinition.addDefinition(subQuery);
        }
    }

    public final List<Overlay> getSources() {
        return sourceOverlays;
    }

    @ScriptCallable
    public GeoPackageFilter getQueryDefinition() {
        return queryDefinition;
    }

    @ScriptCallable
    public void addSubQuery(DataColumn dc, FilterOperator op, Map<String, MarkerFieldChoice> values, String logicOp) {
        for (GeoPackageFeatureOverlay overlay : getFeatureOverlays()) {
            if (overlay.getGeoPackageLayer().hasDataColumn(dc)) {
                overlay.addSubQuery(dc, op, values, logicOp);
            }
        }
        // Follows the same pattern as addQuery: the first entry has a null logic operator, later
        // ones parse logicOp, and values must be non-empty.
        if (subQueryDefinition == null) {
            subQueryDefinition = new GeoPackageSubQueryDefinition();
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(dc, op, values.values().iterator().next(), values.keySet(), null));
        } else {
            subQueryDefinition.addDefinition(new GeoPackageQueryDefinition(dc, op, values.values().iterator().next(), values.keySet(), LogicOperator.valueOf(logicOp.toUpperCase())));
        }
    }

    @ScriptCallable
    public GeoPackageSubQueryDefinition getSubQueryDefinition() {
        return subQueryDefinition;
    }

    @Override
    @ScriptCallable
    public String getUniqueIdentifier() {
        // Returns the inherited field set in the constructor, which is also the key used for the
        // service_layers lookup.
        return uniqueIdentifier;
    }

    @Override
    @ScriptCallable
    public String getServiceEndpoint() {
        // The endpoint reported for this group is its type, which the constructor sets to
        // GEOPACKAGE.
        return getGroupType();
    }
}
