/*
 * Represents one row of a GeoPackage feature table as a draggable, styleable map feature that
 * scripts can query and edit. Geometries are collected first and wrapped once into a cached
 * BufferedGeometry, while attribute rows are held in a lower-cased map that processData fills
 * lazily, decodes against the layer's attribute dictionary and column metadata, and then
 * brace-escapes. Title and description lookups scan that decoded data once and cache both the hit
 * and a tri-state flag until clearData resets them. Edits are staged by setMetadataForKey and
 * written by flushUpdatedData, either to feature columns or to an auxiliary JSON record. Dragging
 * replaces the geometry, disables caching and collision detection, and dragFinished persists the
 * result and reloads the data.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.attribs.Attribute;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.attribs.AttributeValue;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DraggableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FastRenderFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureWithClass;
import net.dorroria.ccps.obj.panel.map.overlay.feature.GeoImageFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFeature;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.MIMETypeUtils;

import org.json.JSONObject;

public class GeoPackageFeature extends FastRenderFeature implements DraggableFeature, FeatureWithClass, GeoImageFeature, MarkerTypeFeature {

    /**
     * Placeholder values that getData drops when includeInvalidData is false; values are
     * upper-cased with the default locale before the check, so "n/a" matches "N/A".
     */
    private static final List<String> IGNORE_VALUES = Arrays.asList("UNK", "UNKNOWN", "N/A", "N_A", "NOT APPLICABLE", "<NULL>", "NULL");

    protected String title;
    protected String description;

    private JSONObject auxiliaryData;

    /**
     * Keyed by relation type with insertion order kept; getAssociatedData also adds an empty list
     * for every relation the layer declares, so keys may exist with no rows.
     */
    private Map<String, List<GeoPackageAssociatedFeature>> associatedData = new LinkedHashMap<String, List<GeoPackageAssociatedFeature>>();
    private GeoPackageFeatureData titleData;
    private GeoPackageFeatureData descriptionData;
    /**
     * Built on the first getBufferedGeometry call and then reused; setGeometry and
     * dragLocationUpdated change its geometry in place rather than rebuilding it.
     */
    private BufferedGeometry bufferedGeometry;
    private String uuid;
    /**
     * Name of the script function that displayFeature calls with this feature as its argument; a
     * null name makes displayFeature do nothing.
     */
    private String featuredSelectedFunctionId = "GeoPackageFeatureSelected";
    private boolean shouldDrawGeoImage = false;
    /**
     * Pending edits keyed by lower-cased name; a null value asks flushUpdatedData to remove that
     * key from the auxiliary JSON. getMetadataForKey reads these before any stored value.
     */
    private Map<String, String> updatedData = new HashMap<String, String>();
    /**
     * True from the first dragLocationUpdated until dragFinished; while it is set, isCacheable
     * reports false.
     */
    private boolean dragging = false;


    private boolean cacheable = true;

    private final GeoPackageFeatureLayer geoPackageFeatureLayer;
    private Long id;
    private final Long geometryId;
    private final List<Geometry> geometries;
    private final Map<String, GeoPackageFeatureData> data;
    private final List<Long> appliedStyleIds;
    private Style style;
    /**
     * Guards processData so details load and decode once; clearData sets it back to false to force
     * a reload.
     */
    private boolean detailsLoaded;
    /**
     * Tri-state cache: null means not searched yet, TRUE means a match is cached, FALSE means the
     * last scan found nothing, so no rescan happens until clearData.
     */
    private Boolean hasTitleData;
    private Boolean hasDescriptionData;
    private boolean staged;

    /**
     * allocData only sizes the attribute map. Geometries arrive later through addGeometry, and
     * attribute details stay unloaded until processData runs.
     */
    public GeoPackageFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId, int allocData, Style style) {
        this.geoPackageFeatureLayer = geoPackageFeatureLayer;
        this.id = id;
        this.geometryId = geometryId;

        geometries = new ArrayList<Geometry>(1);
        data = new LinkedHashMap<String, GeoPackageFeatureData>(allocData);
        appliedStyleIds = new ArrayList<Long>(2);
        this.style = style;
        this.detailsLoaded = false;
    }

    public final JSONObject getAuxiliaryData() {
        return auxiliaryData;
    }

    @Override
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        // A single geometry is wrapped directly. Zero or several are wrapped in a MultiGeometry
        // that takes its SRS from the first geometry, or from the layer when the list is empty.
        // The HashSet drops geometries that are equal to one another and does not keep list order.
        if (bufferedGeometry == null) {
            Geometry geom;
            if (geometries.size() == 1) {
                geom = geometries.get(0);
            } else {
                final Set<Geometry> geoms = new HashSet<Geometry>(geometries);
                SRS srs;
                if (geometries.isEmpty()) {
                    srs = geoPackageFeatureLayer.getSRS();
                } else {
                    srs = geometries.get(0).getSrs();
                }
                geom = new MultiGeometry(srs, geoms);
            }
            bufferedGeometry = new BufferedGeometry(geom);
        }
        return bufferedGeometry;
    }

    /**
     * Appends to the list that getBufferedGeometry wraps on its first call; once that wrapper
     * exists, later additions are not put into it.
     */
    public final void addGeometry(Geometry geometry) {
        geometries.add(geometry);
    }

    @ScriptCallable
    public Geometry getGeometry() {
        return getBufferedGeometry().getGeometry();
    }

    /**
     * Replaces the list with a single geometry and also patches any cached wrapper, so holders of
     * the BufferedGeometry see the new shape without it being rebuilt.
     */
    public final void setGeometry(Geometry geometry) {
        this.geometries.clear();
        this.geometries.add(geometry);
        if (this.bufferedGeometry != null) {
            this.bufferedGeometry.geometry = geometry;
        }
    }

    @ScriptCallable
    @Override
    public Style getStyle() {
        // A highlight style registered for this feature by setUseHighlightStyle takes precedence;
        // getFallbackStyle always returns the feature's own style.
        Style highlightStyle = GeoPackageFeatureHighlightStyles.getHighlightedFeatureStyle(this);
        if (highlightStyle == null) {
            return style;
        } else {
            return highlightStyle;
        }
    }

    @Override
    public Style getFallbackStyle() {
        return style;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    public final Long getRawId() {
        return id;
    }

    /**
     * Two GeoPackage features match when their layers have the same identifier and they share a
     * non-null id. A DrawCanvasFeature matches when its id equals "<layer identifier>-<id>", e.g.
     * layer "roads" and id 42 give "roads-42".
     */
    public final boolean matchesOtherFeature(Feature feature) {
        boolean matches = false;
        if (feature instanceof GeoPackageFeature) {
            final GeoPackageFeature otherFeature = (GeoPackageFeature)feature;
            if (otherFeature.geoPackageFeatureLayer.getIdentifier().equals(this.geoPackageFeatureLayer.getIdentifier()) &&
                    otherFeature.getId() != null && otherFeature.getId().equals(getId())) {
                matches = true;
            }
        } else if (feature instanceof DrawCanvasFeature) {
            matches = ((DrawCanvasFeature) feature).getId().equals(geoPackageFeatureLayer.getIdentifier() + "-" + getId());
        }
        return matches;
    }

    @ScriptCallable
    @Override
    public String getId() {
        return id != null ? id.toString() : null;
    }

    public final Long getGeometryId() {
        return geometryId;
    }

    @ScriptCallable
    @Override
    public void displayFeature() {
        // The selection hook is resolved by name at call time through Functions, with this feature
        // passed to it.
        if (featuredSelectedFunctionId != null) {
            Functions.callFunction(featuredSelectedFunctionId, this);
        }
    }

    @Override
    public boolean isCacheable() {
        return cacheable && !dragging;
    }

    public final void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Resets the data, the associated rows and the title/description caches, so the next
     * processData or title lookup reloads from the store; the cached title string in title is
     * kept.
     */
    public final void clearData() {
        data.clear();
        associatedData.clear();
        titleData = null;
        descriptionData = null;
        hasTitleData = null;
        hasDescriptionData = null;
        detailsLoaded = false;
    }

    public final void addData(String identifier, String value) {
        if (identifier != null) {
            // Keys are lower-cased so that lookups ignore case, while the datum keeps the original
            // spelling. A later add under the same name in any case replaces the earlier entry; a
            // null identifier is ignored.
            data.put(identifier.toLowerCase(), new GeoPackageFeatureData(identifier, value));
        }
    }

    public final void addData(GeoPackageFeatureData data) {
        // Unlike the string overload, there is no null check here; the key comes from the datum's
        // own lower-cased name.
        this.data.put(data.getDataName().toLowerCase(), data);
    }

    public final void addAssociatedData(String type, GeoPackageAssociatedFeature associatedFeature) {
        // Creates the list on the first use of a type, then appends, so rows keep their insertion
        // order within a type.
        List<GeoPackageAssociatedFeature> associatedFeatures = associatedData.get(type);
        if (associatedFeatures == null) {
            associatedFeatures = new ArrayList<GeoPackageAssociatedFeature>();
            associatedData.put(type, associatedFeatures);
        }
        associatedFeatures.add(associatedFeature);
    }

    @ScriptCallable
    public Map<String, List<GeoPackageAssociatedFeature>> getAssociatedData() {
        // Mutates and returns the live map, adding an empty list for each relation name of the
        // layer's related tables; as a result, hasAssociatedData is true whenever the layer has
        // any related table, even with no rows.
        if(this.geoPackageFeatureLayer.getRelatedTables() != null) {
            for (List<GeoPackageRelatedTable> relationTableList : this.geoPackageFeatureLayer.getRelatedTables().values()) {
                for (GeoPackageRelatedTable relation : relationTableList) {

                    if (!associatedData.containsKey(relation.getRelationName())) {
                        associatedData.put(relation.getRelationName(), new ArrayList<GeoPackageAssociatedFeature>());
                    }
                }
            }
        }
        return associatedData;
    }

    @ScriptCallable
    public boolean hasAssociatedData() {
        final Map<String, List<GeoPackageAssociatedFeature>> data = getAssociatedData();
        return data.isEmpty() == false;
    }

    @ScriptCallable
    public void moveAssociatedData(GeoPackageAssociatedFeature feature, String relatedDataType, int newPosition) {
        // The item is removed before it is inserted, so newPosition indexes the shortened list:
        // moving a in [a,b,c] to 2 gives [b,c] and then [b,c,a]. The new order is then persisted
        // and names are recomputed, and any renames go to the default script callback wrapped in a
        // one-element array.
        final List<GeoPackageAssociatedFeature> associatedFeatures = this.associatedData.get(relatedDataType);
        associatedFeatures.remove(feature);
        associatedFeatures.add(newPosition, feature);

        //Update sort data on database so sort order persists
        GeoPackageFeatureWriter.updateAssociatedFeatureSortPosition(feature, this, newPosition);

        // Update naming as this may have changed ordering
        Map<String, String> renameMap = GeoPackageRelatedDataNamer.performNamingForAllData(this, false);

        FunctionBasedCallback dataRenameCallback = getDefaultRenameCallback();
        if( dataRenameCallback != null && renameMap != null && !renameMap.isEmpty() ) {
            dataRenameCallback.callback( new Object[]{renameMap} );
        }
    }

    @ScriptCallable
    public boolean hasAnyLocalAssociatedData() {
        final Map<String, List<GeoPackageAssociatedFeature>> assoData = getAssociatedData();
        if (assoData == null || assoData.isEmpty()) {
            return false;
        }
        final Collection<List<GeoPackageAssociatedFeature>> values = assoData.values();
        for (List<GeoPackageAssociatedFeature> value:values) {
            for(GeoPackageAssociatedFeature feature:value) {
                if(feature.hasDownloadData()) {
                    return true;
                }
            }
        }
        return false;
    }

    @ScriptCallable
    public boolean hasAllLocalAssociatedData() {
        final Map<String, List<GeoPackageAssociatedFeature>> assoData = getAssociatedData();
        if (assoData == null || assoData.isEmpty()) {
            return true;
        }
        final Collection<List<GeoPackageAssociatedFeature>> values = assoData.values();
        for (List<GeoPackageAssociatedFeature> value:values) {
            for(GeoPackageAssociatedFeature feature:value) {
                if(feature.hasDownloadData() == false) {
                    return false;
                }
            }
        }
        return true;
    }

    @ScriptCallable
    public boolean hasEditableRelatedTables() {
        return ! getEditableRelatedTables().isEmpty();
    }

    @ScriptCallable
    public List<GeoPackageRelatedTable> getEditableRelatedTables() {
        // Details are loaded first, because the layer's editable related tables are only asked for
        // after this feature's data has been processed.
        processData();
        return this.geoPackageFeatureLayer.getEditableRelatedTables();
    }

    @ScriptCallable
    public GeoPackageRelatedTable getEditableRelatedTable(String name) {
        // Compares by exact relation name, so name must not be null; returns null when no editable
        // table matches.
        for( GeoPackageRelatedTable table : getEditableRelatedTables() ) {
            if( name.equals( table.getRelationName()) ) {
                return table;
            }
        }

        return null;
    }

    @ScriptCallable
    public String getUuid() {
        return uuid;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public GeoPackage getGeoPackage() {
        return geoPackageFeatureLayer.getGeoPackage();
    }

    @ScriptCallable
    public String getUniqueKey() {
        // Joins the package path, the table name and the raw id with "|", e.g. "a.gpkg|roads|42";
        // a null id appears as "null".
        String uniqueKey = getGeoPackage().getGeoPackagePath()+"|"+getTableName()+"|"+id;
        return uniqueKey;
    }

    @ScriptCallable
    public void insertFeatureAttributeUpdate(String attributeName, String attributeValue) {
        GeoPackageFeatureWriter.updateFeature(geoPackageFeatureLayer, this, attributeName,attributeValue);
    }

    @ScriptCallable
    public HashMap<String, String> getFeatureChanges() {
        return GeoPackageManager.getInstance().getFeatureChanges(geoPackageFeatureLayer, geoPackageFeatureLayer.getTableName(), this.getId());
    }

    @ScriptCallable
    public boolean isFieldEditable(String name) {
        // A null name is never editable; other names are checked against the layer's column
        // metadata.
        return (name == null) ? false : getDataColumns().isColumnEditable(name);
    }

    @ScriptCallable
    public boolean hasTitleData() {
        // Uses the cached flag when present; otherwise runs the search in getTitleData, which sets
        // the flag.
        return (hasTitleData != null) ? hasTitleData : getTitleData() != null;
    }

    @ScriptCallable
    public boolean isTitleEditable() {
        return hasTitleData() && getTitleData().isEditable();
    }

    @ScriptCallable
    public GeoPackageFeatureData getTitleData() {
        // The scan walks getData(true, null), which is sorted by display name. The first datum
        // whose meaning is "title" (any case) or exactly "point_name" wins at once. Otherwise the
        // last datum with meaning "route_name" is used, and the outcome, including null, is cached
        // along with the flag.
        GeoPackageFeatureData item = null;
        if (titleData != null) {
            item = titleData;
        } else if (hasTitleData == null || hasTitleData) {
            GeoPackageFeatureData last = null;
            for (final Iterator<GeoPackageFeatureData> iterator = getData(true, null).iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                if ("title".equalsIgnoreCase(item.meaning) || "point_name".equals(item.meaning) ) {
                    titleData = item;
                    hasTitleData = Boolean.TRUE;
                    return item;
                } else if( "route_name".equals(item.meaning)) {
                    //Set last to route name to use query column route_name if no title column is available
                    last = item;
                }
            }
            titleData = last;
            hasTitleData = Boolean.valueOf(last != null);
            item = last;
        }
        return item;
    }

    @ScriptCallable
    public boolean hasDescriptionData() {
        return (hasDescriptionData != null) ? hasDescriptionData : getDescriptionData() != null;
    }

    @ScriptCallable
    public boolean isDescriptionEditable() {
        return hasDescriptionData() && getDescriptionData().isEditable();
    }

    @ScriptCallable
    public GeoPackageFeatureData getDescriptionData() {
        // Same caching scheme as getTitleData, but only the meaning "description" (any case)
        // matches, with no fallback; a miss caches FALSE.
        GeoPackageFeatureData item = null;
        if (descriptionData != null) {
            item = descriptionData;
        } else if (hasDescriptionData == null || hasDescriptionData) {
            for (final Iterator<GeoPackageFeatureData> iterator = getData(true, null).iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                if ("description".equalsIgnoreCase(item.meaning)) {
                    descriptionData = item;
                    hasDescriptionData = Boolean.TRUE;
                    return item;
                }
            }
            hasDescriptionData = Boolean.FALSE;
            item = null;
        }
        return item;
    }

    @ScriptCallable
    public int getMarkerTypesCount() {
        return this.geoPackageFeatureLayer.getLayerMetadata().getMarkerTypes().size();
    }

    @Override
    @ScriptCallable
    public MarkerType getMarkerType() {
        // A marker type is returned only when the layer metadata defines exactly one; zero or
        // several give null.
        final int count = getMarkerTypesCount();
        return ( count == 0 || count>1 ? null : this.geoPackageFeatureLayer.getLayerMetadata().getMarkerTypes().iterator().next() );
    }

    @ScriptCallable
    public void setMarkerType(String markerTypeID) {
        // NOP - not implemented for GPKG features
    }

    private static FunctionBasedCallback getDefaultRenameCallback() {
        // Looks up the script global under this name and casts it, so a global of another type
        // fails here with a ClassCastException.
        return (FunctionBasedCallback)Global.get("DefaultGpkgDataRenameCallback");
    }

    @Override
    @ScriptCallable
    public void setMetadataForKey(Object value, String name) {
        setMetadataForKey( value, name, getDefaultRenameCallback() );
    }

    @ScriptCallable
    public void setMetadataForKey(Object value, String name, FunctionBasedCallback dataRenameCallback) {
        // The value is staged as a string under a lower-cased key; nothing is written until
        // flushUpdatedData. If the attribute feeds related-data naming, naming is recomputed at
        // once and any renames are passed to the given callback.
        updatedData.put(name.toLowerCase(), value == null ? null : value.toString());

        if( GeoPackageRelatedDataNamer.attributeAffectsDataNaming(this, name ) ) {
            // Update naming as this may have changed
            Map<String, String> renameMap = GeoPackageRelatedDataNamer.performNamingForAllData(this, true);

            if( dataRenameCallback != null && renameMap != null && !renameMap.isEmpty() ) {
                dataRenameCallback.callback( new Object[]{renameMap} );
            }
        }
    }

    @Override
    @ScriptCallable
    public String getMetadataForKey(String name) {
        // Lookup order: the staged edit first, even when its staged value is null; then the
        // feature column when its value is non-null; then the auxiliary JSON, where optString
        // yields "" for a missing key. name must not be null.
        if (updatedData.containsKey(name.toLowerCase())) {
            return updatedData.get(name.toLowerCase());
        } else {
            GeoPackageFeatureData data = this.data.get(name.toLowerCase());
            if (data != null && data.getDataValue() != null) {
                return data.getDataValue();
            } else {
                loadAuxiliaryData();
                return auxiliaryData.optString(name.toLowerCase());
            }
        }
    }

    private void loadAuxiliaryData() {
        // Loads at most once. An empty object stands in for a missing record, so later calls skip
        // the query and callers can read from it safely.
        if (auxiliaryData == null) {
            auxiliaryData = GeopackageMetadataDao.loadAuxiliaryData(geoPackageFeatureLayer, getId());
            if (auxiliaryData == null) {
                auxiliaryData = new JSONObject();
            }
        }
    }

    @ScriptCallable
    public void flushUpdatedData() {
        flushUpdatedData(true);
    }

    @SneakyThrows
    public final void flushUpdatedData(boolean redraw) {
        Map<String, String> featureTableAttributes = new HashMap<String, String>();
        Map<String, String> auxDataAttributes = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : updatedData.entrySet()) {
            if (data.containsKey(entry.getKey().toLowerCase())) {
                featureTableAttributes.put(entry.getKey(), entry.getValue());
                data.get(entry.getKey().toLowerCase()).setDataValue(entry.getValue());
            } else {
                auxDataAttributes.put(entry.getKey(), entry.getValue());
            }
        }
        AttributeList dict = getAttributeList();
        if (dict != null) {
            decodeValues(dict);
        }
        if (!auxDataAttributes.isEmpty()) {
            loadAuxiliaryData();
            for (Map.Entry<String, String> entry : auxDataAttributes.entrySet()) {
                if (entry.getValue() == null) {
                    auxiliaryData.remove(entry.getKey());
                } else {
                    auxiliaryData.put(entry.getKey(), entry.getValue());
                }
            }
            GeopackageMetadataDao.writeAuxiliaryData(this.geoPackageFeatureLayer, this.getId(), auxiliaryData);
        }
        if (!featureTableAttributes.isEmpty()) {
            GeoPackageFeatureWriter.updateFeature(geoPackageFeatureLayer, this, featureTableAttributes, true, redraw);
        }else if(!auxDataAttributes.isEmpty()){
            //update the feature even when only auxiliary data changed
            GeoPackageFeatureWriter.updateFeature(geoPackageFeatureLayer, this, null, true, redraw);
        }
        updatedData.clear();
    }

    @ScriptCallable
    public boolean canDelete() {
        // Deletion is allowed exactly when editing is, so both follow hasEditPermission.
        return hasEditPermission();
    }

    @ScriptCallable
    public void delete() {
        GeoPackageFeatureWriter.deleteFeature(this);
    }

    @ScriptCallable
    public List<GeoPackageFeatureData> getData() {
        // Includes placeholder and empty values but leaves out the data used as title and
        // description; getData lower-cases meanings before it compares them with these names.
        return getData(true, new HashSet<String>(Arrays.asList("title", "description")));
    }

    protected AttributeList getAttributeList() {
        return geoPackageFeatureLayer.prepareAttributeDictionary();
    }

    /**
     * Decoding runs before escaping, so code-list matching sees raw values. The escape turns
     * "a{b}" into "a\{b\}" and is applied once per load because detailsLoaded guards reentry.
     */
    public final void processData() {
        if (detailsLoaded) { return; }
        final AttributeList dict = getAttributeList();
        if (geoPackageFeatureLayer != null) {
            GeoPackageManager.getInstance().loadGeoPackageFeatureDetails(geoPackageFeatureLayer, this);
        }
        if (dict != null) {
            decodeValues(dict);
        }
        for (GeoPackageFeatureData datum : data.values()) {
            //Escape curly braces in the values
            if( datum.dataValue != null ) {
                datum.dataValue = datum.dataValue.replace("{","\\{").replace("}","\\}");
            }
        }
        detailsLoaded = true;
    }

    /**
     * Returns the live map without calling processData, so entries may be undecoded or absent if
     * details have not been loaded.
     */
    public final Map<String, GeoPackageFeatureData> getUnfilteredData() {
        return data;
    }

    @ScriptCallable
    public List<GeoPackageFeatureData> getData(boolean includeInvalidData, Set<String> excludedMeanings) {
        processData();
        final List<GeoPackageFeatureData> filteredData = new ArrayList<GeoPackageFeatureData>();
        for (GeoPackageFeatureData datum : data.values()) {
            if (datum.isDisplayable() && (excludedMeanings == null || datum.meaning == null || !excludedMeanings.contains(datum.meaning.toLowerCase()))) {
                if (includeInvalidData) {
                    filteredData.add(datum);
                } else {
                    if (datum.dataValue == null || datum.dataValue.trim().isEmpty() || IGNORE_VALUES.contains(datum.dataValue.toUpperCase(Locale.getDefault()))) {
                        continue;
                    }
                    if (datum.dataValueDecoded == null || !IGNORE_VALUES.contains(datum.dataValueDecoded.toUpperCase(Locale.getDefault()))) {
                        filteredData.add(datum);
                    }
                }

            }
        }
        // Sorts by the decoded name when it is non-blank, else by the raw name, ignoring case:
        // "a_col" sorts before "Alpha" because '_' (95) is less than 'l' (108).
        Collections.sort(filteredData, new Comparator<GeoPackageFeatureData>() {
            @Override
            public final int compare(GeoPackageFeatureData left, GeoPackageFeatureData right) {
                final String leftName = left.dataNameDecoded != null && !left.dataNameDecoded.trim().equals("") ? left.dataNameDecoded : left.dataName;
                final String rightName = right.dataNameDecoded != null && !right.dataNameDecoded.trim().equals("") ? right.dataNameDecoded : right.dataName;
                return leftName.compareToIgnoreCase(rightName);
            }
        });
        return filteredData;
    }

    @ScriptCallable
    public List<AttributeValue> getCodeListByDataName(String name) {
        final AttributeList dict = geoPackageFeatureLayer.prepareAttributeDictionary();
        if (dict != null) {
            // The dictionary is keyed by upper-case names in the default locale. The live code
            // list is returned, or null when there is no dictionary or no such attribute.
            final Attribute attrib = dict.attributes.get(name.toUpperCase(Locale.getDefault()));
            if (attrib != null) {
                return attrib.codeList;
            }
        }
        return null;
    }

    protected String getPkColumn() {
        return geoPackageFeatureLayer.getPkColumn();
    }

    protected GeoPackageDataColumns getDataColumns() {
        return geoPackageFeatureLayer.getDataColumns();
    }

    /**
     * The primary-key column is hidden and read-only unless the column metadata describes it, in
     * which case that metadata decides. Display names come from the column title, falling back to
     * the dictionary description. Displayability also depends on whether the value is non-blank.
     */
    private void decodeValues(AttributeList dict) {
        for (GeoPackageFeatureData datum : data.values()) {
            boolean isPk = datum.getDataName().equals(this.getPkColumn());
            if (isPk) {
                datum.displayable = false;
                datum.editable = false;
            }
            Attribute attrib = dict.attributes.get(datum.dataName.toUpperCase(Locale.getDefault()));
            GeoPackageDataColumns dataColumns = getDataColumns();
            datum.dataNameDecoded = dataColumns.getColumnTitle(datum.dataName);
            if (datum.dataNameDecoded == null && attrib != null) {
                datum.dataNameDecoded = attrib.description;
            }
            datum.meaning = dataColumns.getColumnMeaning(datum.dataName);
            datum.mimeType = dataColumns.getColumnMimeType(datum.dataName);
            if (!isPk || dataColumns.hasColumnInfo(datum.dataName)) {
                datum.editable = dataColumns.isColumnEditable(datum.dataName);
                datum.displayable = dataColumns.isColumnDisplayable(datum.dataName, datum.dataValue != null && !datum.dataValue.trim().equals(""));
            }
            if (datum.dataValue != null) {
                String decoded = null;
                // For FCODE, each code-list entry is tried with the prefixes P, L and A in turn,
                // and the first entry in list order that matches any of them wins: value "AL013"
                // matches an entry "PAL013". Other columns need an exact code match ignoring case;
                // no match leaves the decoded value null.
                if ("FCODE".equalsIgnoreCase(datum.dataName) && attrib != null) {
                    for (AttributeValue value : attrib.codeList) {
                        if (value.getCode().equalsIgnoreCase("P" + datum.dataValue)) {
                            decoded = value.getLabel();
                            break;
                        }
                        if (value.getCode().equalsIgnoreCase("L" + datum.dataValue)) {
                            decoded = value.getLabel();
                            break;
                        }
                        if (value.getCode().equalsIgnoreCase("A" + datum.dataValue)) {
                            decoded = value.getLabel();
                            break;
                        }
                    }
                } else if (attrib != null) {
                    for (AttributeValue value : attrib.codeList) {
                        if (value.getCode().equalsIgnoreCase(datum.dataValue)) {
                            decoded = value.getLabel();
                            break;
                        }
                    }
                }
                datum.dataValueDecoded = decoded;
            }
        }
    }

    @ScriptCallable
    public String getData(String name) {
        GeoPackageFeatureData d = data.get(name.toLowerCase());
        return d == null ? null : d.getDataValue();
    }

    public final String getRawData(String name) {
        final GeoPackageFeatureData d = data.get(name.toLowerCase());
        return d == null ? null : d.rawDataValue;
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        // An explicit or cached title wins. Otherwise the title datum's decoded label, or its raw
        // value, is cached. As a last resort, one trailing "s" is removed from the layer title and
        // the id is appended, e.g. "Roads" and 7 give "Road 7"; this fallback is not cached.
        if (this.title != null) {
            return this.title;
        }
        final GeoPackageFeatureData titleData = getTitleData();
        if (titleData != null) {
            this.title = titleData.dataValueDecoded != null ? titleData.dataValueDecoded : titleData.dataValue;
            if (this.title != null) {
                return this.title;
            }
        }
        String layerTitle = this.geoPackageFeatureLayer.getTitle();
        if (layerTitle.endsWith("s")) {
            layerTitle = layerTitle.substring(0, layerTitle.length() - 1);
        }
        return layerTitle + " " + id;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getGeopackageName() {
        return this.geoPackageFeatureLayer.getGeoPackage().getName();
    }

    @ScriptCallable
    public String getTableName() {
        return this.geoPackageFeatureLayer.getTableName();
    }

    @Override
    @ScriptCallable
    public CharSequence getDescription() {
        return (description != null ? description : "Click for feature information.");
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public final boolean shouldDrawGeoImage() {
        return shouldDrawGeoImage;
    }

    public final void setShouldDrawGeoImage(boolean shouldDrawGeoImage) {
        this.shouldDrawGeoImage = shouldDrawGeoImage;
    }

    public final void updateStyle(Long id, Style otherStyle) {
        // The feature's own style only takes the id when it has none. Each merged style's id is
        // recorded, so a repeated merge records its id twice.
        if (id != null && style.getId() == null) {
            style.setId(id);
        }
        if (otherStyle != null) {
            style.merge(otherStyle);
            appliedStyleIds.add(otherStyle.getId());
        }
    }

    /**
     * Drops the record of merged styles, since the new style replaces all of them.
     */
    public final void overwriteStyle(Style newStyle) {
        style = newStyle;
        appliedStyleIds.clear();
    }

    @ScriptCallable
    public GeoPackageFeatureLayer getGeoPackageFeatureLayer() {
        return geoPackageFeatureLayer;
    }

    public final List<Long> getAppliedStyleIds() {
        return appliedStyleIds;
    }

    @ScriptCallable
    public boolean hasMetadata() {
        return true;
    }

    @ScriptCallable
    public boolean hasEditPermission() {
        // Editing requires both a style table on the layer and the package's edit permission flag.
        return geoPackageFeatureLayer.hasStyleTable() && geoPackageFeatureLayer.getGeoPackage().hasEditPermission;
    }

    @ScriptCallable
    public boolean checkAttachmentMimeType(String desiredMimeType) {
        return MIMETypeUtils.checkAttachmentMimeType(desiredMimeType, this);
    }

    @Override
    public void dragLocationUpdated(Geometry geometry) {
        // A null geometry leaves the list empty. The cached wrapper is built if needed, then
        // pointed at the new geometry. Only the first update of a drag flips dragging, turns off
        // collision detection and invalidates the overlay; later updates only move the shape.
        geometries.clear();
        if (geometry != null) {
            geometries.add(geometry);
        }
        getBufferedGeometry().geometry = geometry;
        if (dragging == false) {
            dragging = true;

            if( this.style != null ) {
                // Disable collision detection while dragging
                this.style.supportsCollisionDetection = false;
            }

            if (geoPackageFeatureLayer.getOverlay() != null) {
                ((GeoPackageFeatureOverlay) geoPackageFeatureLayer.getOverlay()).invalidateOverlay();
            }
        }

    }

    @Override
    public final void dragFinished() {
        dragFinished(true);
    }

    public void dragFinished(boolean saveChanges) {
        // When saving, the geometry is written and then the data is cleared and reloaded so the
        // attributes reflect the stored row. With false nothing is written, and the moved geometry
        // stays in memory.
        if (saveChanges) {
            GeoPackageFeatureWriter.updateFeatureGeometry(geoPackageFeatureLayer, getId(), getBufferedGeometry().getGeometry());
            clearData();
            processData();
        }
        // Undoes the drag state only when a drag was actually in progress, so a repeated call does
        // not invalidate the overlay twice.
        if (dragging) {
            dragging = false;

            if( this.style != null ) {
                // Re-enable collision detection now that dragging is finished
                this.style.supportsCollisionDetection = true;
            }
            if (geoPackageFeatureLayer.getOverlay() != null) {
                ((GeoPackageFeatureOverlay) geoPackageFeatureLayer.getOverlay()).invalidateOverlay();
            }
        }
    }

    @ScriptCallable
    public void setUseHighlightStyle(boolean highlight) {
        // Builds a deep copy of the feature's own style and inverts the top style and its direct
        // sub styles; deeper nested sub styles are cloned but keep their colors. getStyle returns
        // the registered copy until highlighting is turned off.
        if (highlight) {
            Style highlightStyle = cloneStyle(this.style);
            swapColors(highlightStyle);
            for (int i=0; i<highlightStyle.getNumSubStyles(); i++) {
                swapColors(highlightStyle.getSubStyle(i));
            }
            GeoPackageFeatureHighlightStyles.addHighlightedFeatureStyle(this, highlightStyle);
        } else {
            GeoPackageFeatureHighlightStyles.removeHighlightedFeatureStyle(this);
        }
    }
    private Style cloneStyle(Style styletoClone) {
        // After the copy constructor, sub styles are rebuilt as recursive clones so the color
        // swaps cannot reach the original's sub styles. A null input still yields whatever new
        // Style(null) produces.
        Style newStyle = new Style(styletoClone);
        if (styletoClone != null) {
            newStyle.subStyles = null; // sub styles are re-added below as clones
            for (int i=0; i<styletoClone.getNumSubStyles(); i++) {
                newStyle.addSubStyle(cloneStyle(styletoClone.getSubStyle(i)));
            }
            return newStyle;
        } else {
            return newStyle;
        }
    }

    /**
     * Every color that is set is inverted, and images and line patterns are replaced with
     * highlighted bitmaps; unset values stay unset.
     */
    private static void swapColors(Style styleToSwap) {
        if (styleToSwap.getStrokeColor() != null) {
            styleToSwap.setStrokeColor(invertColor(styleToSwap.getStrokeColor()));
        }
        if (styleToSwap.getFillColor() != null) {
            styleToSwap.setFillColor(invertColor(styleToSwap.getFillColor()));
        }
        if (styleToSwap.getTextColor() != null) {
            styleToSwap.setTextColor(invertColor(styleToSwap.getTextColor()));
        }
        if (styleToSwap.getHaloColour() != null) {
            styleToSwap.setHaloColour(invertColor(styleToSwap.getHaloColour()));
        }
        if (styleToSwap.getImage() != null) {
            styleToSwap.image = highlightImage(styleToSwap.getImage());
        }
        if (styleToSwap.getLinePattern() != null) {
            styleToSwap.setLinePattern(highlightImage(styleToSwap.getLinePattern()));
        }
    }

    /**
     * Alpha is kept and each RGB channel becomes 255 minus itself, so opaque red (255,0,0) becomes
     * cyan (0,255,255). An unparsable string is logged and treated as black, which inverts to
     * white.
     */
    private static String invertColor(String hexColor) {
        int color = Color.BLACK;

        try {
            color = Color.parseColor(hexColor);
        } catch(IllegalArgumentException e) {
            LoggerFactory.IMPL.warn(GeoPackageFeature.class, "Invalid color: " + hexColor, e);
        }
        return Color.getHexColorString( Color.argb( Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)) );
    }

    private static Image highlightImage(Image image) {
        return Image.createHighlightedImage( image.getBitmap().getHighlightedBitmap() );
    }

    @Override
    @ScriptCallable
    public String getFeatureClass() {
        return this.geoPackageFeatureLayer.getTitle();
    }

    public final boolean isStaged() {
        return staged;
    }

    public final void setStaged(boolean staged) {
        this.staged = staged;
    }

    @ScriptCallable
    public boolean isStartOrEnd() {
        return false; //irrelevant for GPKG point features
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geoPackageFeatureLayer == null) ? 0 : geoPackageFeatureLayer.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, even for the same row.
        if (getClass() != obj.getClass()) { return false; }
        GeoPackageFeature other = (GeoPackageFeature) obj;
        if (geoPackageFeatureLayer == null) {
            if (other.geoPackageFeatureLayer != null) {
                return false;
            }
        } else if (!geoPackageFeatureLayer.equals(other.geoPackageFeatureLayer)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
