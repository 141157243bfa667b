/*
 * Models one WMS layer read from capabilities JSON: name, title, description, queryable and live
 * flags, a feature identifier, style names and supported coordinate reference systems.
 * populateFromJSON fills these fields, and supportsCrs checks a map CRS against the supported
 * list.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMSLayer extends Layer {

    private String name;
    private String title;
    private String description;
    private boolean queryable;
    private String featureUUID;
    private boolean live;

    private List<String> styles = new LinkedList();
    private List<SRS> supportedCrss = new LinkedList();

    @Override
    public final String getName() {
        return name;
    }

    public final boolean getQueryable() {
        return queryable;
    }

    /**
     * Returns the internal list itself, not a copy, so a caller's changes show up in this layer.
     */
    public final List<String> getStyles() {
        return styles;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both this and setLive only switch their flag on; only populateFromJSON can set one back to
     * false.
     */
    public final void setQueryable() {
        queryable = true;
    }

    public final void setLive() {
        live = true;
    }

    public final void setStyles(List<String> styles) {
        this.styles = styles;
    }

    public final List<SRS> getSupportedCrss() {
        return supportedCrss;
    }

    public final void addSupportedCrs(SRS supportedCrs) {
        supportedCrss.add(supportedCrs);
    }

    /**
     * Tests each supported SRS's matches against the string form of crs and stops at the first
     * hit; an empty list yields false without touching crs.
     */
    public final boolean supportsCrs(SRS crs) {
        for (SRS supportedCrs : supportedCrss) {
            if (supportedCrs.matches(crs.toString())) return true;
        }
        return false;
    }

    @Override
    public final void populateFromJSON(JSONObject jsonLayer) throws JSONException {
        JSONArray jsonStyles;
        JSONArray jsonSupportedCrss;
        JSONObject jsonStyle;

        if (jsonLayer == null) return;

        // Each key is read only when present, so missing keys keep earlier values; a present key
        // of the wrong type makes org.json throw JSONException.
        if (jsonLayer.has("name")) name = jsonLayer.getString("name");
        if (jsonLayer.has("title")) title = jsonLayer.getString("title");
        if (jsonLayer.has("description")) description = jsonLayer.getString("description");
        if (jsonLayer.has("queryable")) queryable = jsonLayer.getBoolean("queryable");
        if (jsonLayer.has("live")) live = jsonLayer.getBoolean("live");
        if (jsonLayer.has("FeatureUUID")) featureUUID = jsonLayer.getString("FeatureUUID");
        // Style and CRS entries are appended, not replaced, so populating the same layer twice
        // duplicates them.
        if (jsonLayer.has("styles")) {
            jsonStyles = jsonLayer.getJSONArray("styles");
            if (jsonStyles != null) {
                for (int i = 0; i < jsonStyles.length(); i++) {
                    jsonStyle = jsonStyles.getJSONObject(i);
                    // Style entries without a "name" key are skipped.
                    if ((jsonStyle != null) && jsonStyle.has("name")) styles.add(jsonStyle.getString("name"));
                }
            }
        }
        if (jsonLayer.has("supportedCrss")) {
            jsonSupportedCrss = jsonLayer.getJSONArray("supportedCrss");
            // Returning here skips nothing else because supported CRSs are the last thing parsed.
            if (jsonSupportedCrss == null) return;

            for (int i = 0; i < jsonSupportedCrss.length(); i++) {
                supportedCrss.add(SRS.valueOf(jsonSupportedCrss.getString(i)));
            }
        }
    }

}
