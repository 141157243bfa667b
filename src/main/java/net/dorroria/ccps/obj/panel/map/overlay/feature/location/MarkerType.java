/*
 * Holds a marker type definition: a name, a numeric id, two flags, its fields, its metadata
 * screens, a default symbol group and the geometry types it is limited to. populateFromJSON reads
 * a single "fields" array that mixes plain fields (objects with "key") and screens (objects with
 * "id"), and splits them into two lists. toJSON merges them back into one array, fields first and
 * then screens. getField searches top-level fields and then every screen's fields, and choices and
 * screens call getMetadataScreen to follow transitions.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerType implements Comparable {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Boxed so a type loaded without "id" keeps null, which putOpt then leaves out of toJSON.
     */
    private Long id;
    private String type;
    /**
     * Read and written as "freeform"; isGlobal maps to "available_by_default".
     */
    private boolean isDefault;
    private boolean isGlobal;
    private List<MarkerMetadataScreen> screens;
    private List<MarkerTypeField> fields;
    private String defaultSymbolGroup;
    private List<String> geometryTypes;

    @Override
    public int compareTo(Object o) {
        // Orders types by name; an argument that is not a MarkerType throws ClassCastException.
        MarkerType other = (MarkerType) o;
        return this.getTypeName().compareTo(other.getTypeName());
    }

    @ScriptCallable
    public static MarkerFieldChoice createChoice(final String value) {
        // The same string fills fieldKey, value and label; description and transitionTo stay null.
        MarkerFieldChoice choice = new MarkerFieldChoice(value);
        choice.setValue(value);
        choice.setLabel(value);
        return choice;
    }

    @ScriptCallable
    public Long getId() {
        return id;
    }

    @ScriptCallable
    public String getTypeName() {
        return type;
    }

    @ScriptCallable
    public List<MarkerMetadataScreen> getMetadataScreens() {
        return screens;
    }

    @ScriptCallable
    public MarkerMetadataScreen getMainMetadataScreen() {
        // The first screen counts as the main one; null when there are no screens or before
        // loading.
        return screens != null && !screens.isEmpty() ? screens.get(0) : null;
    }

    @ScriptCallable
    public MarkerMetadataScreen getMetadataScreen(String id) {
        if (screens != null) {
            for (MarkerMetadataScreen screen : screens) {
                // The first screen with a matching id wins when ids repeat.
                if (id.equals(screen.getId())) {
                    return screen;
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public List<MarkerTypeField> getFields() {
        return fields;
    }

    @ScriptCallable
    public MarkerTypeField getField(String key) {
        // Top-level fields win over screen fields with the same key, and earlier screens win over
        // later ones.
        if (fields != null) {
            for (MarkerTypeField field : fields) {
                if (key.equals(field.getKey())) {
                    return field;
                }
            }
        }
        if (screens != null) {
            for (MarkerMetadataScreen screen : screens) {
                if (screen.getFields() != null) {
                    for (MarkerTypeField field : screen.getFields()) {
                        if (key.equals(field.getKey())) {
                            return field;
                        }
                    }
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public String getDefaultSymbolGroupName() {
        return defaultSymbolGroup;
    }

    @ScriptCallable
    public boolean isPointSupported() {
        // No restriction allows every geometry, so a type without "restrict_to_geom_type" supports
        // points; the match against "Point" is case-sensitive.
        return getGeometryTypes() == null || getGeometryTypes().isEmpty() || getGeometryTypes().contains("Point");
    }

    @ScriptCallable
    public List<String> getGeometryTypes() {
        return geometryTypes;
    }

    public final void populateFromJSON(JSONObject obj) throws JSONException {
        // Each key is read only when present, so a missing key leaves the earlier value in place.
        if (obj.has("type")) {
            type = obj.getString("type");
        }
        if (obj.has("id")) {
            id = obj.getLong("id");
        }
        if (obj.has("freeform")) {
            isDefault = obj.getBoolean("freeform");
        }
        if (obj.has("available_by_default")) {
            isGlobal = obj.getBoolean("available_by_default");
        }
        if (obj.has("fields")) {
            JSONArray jsonArray = obj.getJSONArray("fields");
            // Both lists are replaced whenever "fields" exists; elements that are not objects, or
            // that have neither "key" nor "id", are skipped.
            fields = new LinkedList<MarkerTypeField>();
            screens = new LinkedList<MarkerMetadataScreen>();
            // A JSONException in any element ends the loop and is only logged, keeping what was
            // read before it; a failure in the third element leaves the first two loaded.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (object != null) {
                        if (object.has("key")) {
                            MarkerTypeField field = new MarkerTypeField();
                            field.populateFromJSON(object);
                            fields.add(field);
                        } else if (object.has("id")) {
                            MarkerMetadataScreen screen = new MarkerMetadataScreen();
                            screen.populateFromJSON(object);
                            screens.add(screen);
                        }
                    }
                }
            } catch (JSONException e) {
                LOG.warn(MarkerType.class, e.getMessage(), e);
            }
        }
        if (obj.has("symbol-group")) {
            defaultSymbolGroup = obj.getString("symbol-group");
        }
        if (obj.has("restrict_to_geom_type")) {
            // A string such as "Point, LineString" becomes ["Point", "LineString"] after trimming.
            String geometryType = obj.getString("restrict_to_geom_type");
            geometryTypes = new LinkedList<String>();
            for (String geomType : geometryType.split(",")) {
                geometryTypes.add(geomType.trim());
            }
        }
    }

    @ScriptCallable
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("type", type);
        obj.putOpt("id", id);
        // Both flags are always written, defaulting to false; putOpt omits a null type, id or
        // symbol group.
        obj.put("freeform", isDefault);
        obj.put("available_by_default", isGlobal);
        JSONArray jsonArray = new JSONArray();
        // the lists stay null when no fields were loaded or a clone had none
        if (fields != null) {
            for (MarkerTypeField f : fields) {
                jsonArray.put(f.toJSON());
            }
        }
        if (screens != null) {
            for (MarkerMetadataScreen s : screens) {
                jsonArray.put(s.toJSON());
            }
        }
        obj.put("fields", jsonArray);
        obj.putOpt("symbol-group", defaultSymbolGroup);
        if (geometryTypes != null && !geometryTypes.isEmpty()) {
            StringBuilder geometryType = new StringBuilder();
            // Joins without spaces, so "Point, LineString" is written back as "Point,LineString".
            for (int i = 0; i < geometryTypes.size(); i++) {
                if (i > 0) {
                    geometryType.append(",");
                }
                geometryType.append(geometryTypes.get(i));
            }
            obj.putOpt("restrict_to_geom_type", geometryType.toString());
        }
        return obj;
    }

    @Override
    public final MarkerType clone() {
        MarkerType mt = new MarkerType();
        mt.id = this.id;
        mt.type = this.type;
        mt.isDefault = this.isDefault;
        mt.isGlobal = this.isGlobal;
        mt.defaultSymbolGroup = this.defaultSymbolGroup;
        // Empty screen, field or geometry lists become null in the clone rather than empty;
        // screens and fields are copied through their own clone.
        if (screens != null && !screens.isEmpty()) {
            mt.screens = new LinkedList<MarkerMetadataScreen>();
            for (MarkerMetadataScreen screen : screens) {
                mt.screens.add(screen.clone());
            }
        }
        if (fields != null && !fields.isEmpty()) {
            mt.fields = new LinkedList<MarkerTypeField>();
            for (MarkerTypeField field : fields) {
                mt.fields.add(field.clone());
            }
        }
        if (geometryTypes != null && !geometryTypes.isEmpty()) {
            mt.geometryTypes = new LinkedList<String>(geometryTypes);
        }
        return mt;
    }
}
