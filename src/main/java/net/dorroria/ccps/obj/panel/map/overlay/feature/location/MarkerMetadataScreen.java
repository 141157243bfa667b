/*
 * Describes one metadata screen of a marker type: an id, a title shown to the user and an ordered
 * list of fields. populateFromJSON loads it and toJSON writes it back. getSplitFields groups the
 * fields for layout so that each textarea field stands alone. getDescriptionString turns a
 * feature's stored values into a "Name: value" summary, showing choice labels and indenting the
 * summary of any screen a selected choice transitions to. It finds that screen through
 * MarkerType.getMetadataScreen.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerMetadataScreen {

    private static final Logger LOG = LoggerFactory.IMPL;

    private String id;
    private String title;
    /**
     * Null until populateFromJSON runs, which always sets a list, empty when the JSON has no
     * fields.
     */
    private List<MarkerTypeField> fields;

    /**
     * The unique identifier for this screen.
     *
     * @return the id
     */
    @ScriptCallable
    public String getId() {
        return id;
    }

    /**
     * The title of this screen as it will be shown to the user.
     *
     * @return the title
     */
    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public List<MarkerTypeField> getFields() {
        return fields;
    }

    @ScriptCallable
    public List<List<MarkerTypeField>> getSplitFields() {
        // Example: fields [text A, text B, textarea C, text D] give [[A, B], [C], [D]]; after a
        // textarea curList is null, so the next field opens a new group.
        List<List<MarkerTypeField>> splitFields = new ArrayList<List<MarkerTypeField>>();

        List<MarkerTypeField> curList = new ArrayList<MarkerTypeField>();
        for (MarkerTypeField field : fields) {
            if ("textarea".equalsIgnoreCase(field.getType())) {
                curList = new ArrayList<MarkerTypeField>();
                curList.add(field);
                splitFields.add(curList);
                curList = null;
            } else if (curList == null) {
                curList = new ArrayList<MarkerTypeField>();
                curList.add(field);
                splitFields.add(curList);
            } else {
                // The first group is added only when its first non-textarea field arrives, so a
                // list starting with a textarea gets no empty leading group.
                if (!splitFields.contains(curList)) {
                    splitFields.add(curList);
                }
                curList.add(field);
            }
        }

        // With no fields at all, the untouched first list is added here, so the result is one
        // empty group.
        if (curList != null && !splitFields.contains(curList)) {
            splitFields.add(curList);
        }

        return splitFields;
    }

    @ScriptCallable
    public String getDescriptionString(MarkerTypeFeature location) {
        // Fields with no or blank value are left out; a JSON error reading a value is logged and
        // that field is treated as empty.
        StringBuilder sb = new StringBuilder();
        for (MarkerTypeField field : fields) {
            String metadataValue = null;
            try {
                metadataValue = location.getMetadataForKey(field.getKey());
            } catch (JSONException e) {
                LOG.error(MarkerMetadataScreen.class, e.getMessage(), e);
            }
            StringBuilder extra = new StringBuilder();
            if (metadataValue != null && !metadataValue.trim().equals("")) {
                if (field.getChoices() != null && !field.getChoices().isEmpty()) {
                    MarkerFieldChoice choice = field.getChoice(metadataValue);
                    if (choice != null) {
                        // When a matching choice exists its label replaces the raw value;
                        // otherwise the raw value is shown.
                        metadataValue = choice.getLabel();
                        String transitionTo = choice.getTransitionTo();
                        if (transitionTo != null && !transitionTo.trim().equals("")) {
                            MarkerMetadataScreen transitionScreen = location.getMarkerType().getMetadataScreen(transitionTo);
                            if (transitionScreen != null) {
                                String transDesc = transitionScreen.getDescriptionString(location);
                                if (transDesc != null && !transDesc.trim().equals("")) {
                                    for (String s : transDesc.split("\n")) {
                                        if (extra.length() > 0) {
                                            extra.append("\n");
                                        }
                                        // Each nested line gets three leading spaces per level, so
                                        // "Size: Large" under "Kind: Box" prints as "Kind: Box"
                                        // then "   Size: Large".
                                        extra.append("   ").append(s);
                                    }
                                }
                            }
                        }
                    }
                }

                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(field.getName()).append(": ").append(metadataValue);
                if (extra.length() > 0) {
                    sb.append("\n").append(extra);
                }
            }
        }
        return sb.toString();
    }

    /**
     * getString makes id and title required and throws JSONException if either is missing.
     */
    public final void populateFromJSON(final JSONObject obj) throws JSONException {
        id = obj.getString("id");
        title = obj.getString("title");
        // A new list replaces earlier fields, so loading again does not append to them.
        fields = new LinkedList<MarkerTypeField>();
        if (obj.has("fields")) {
            JSONArray fieldsArray = obj.getJSONArray("fields");
            for (int i = 0; i < fieldsArray.length(); i++) {
                MarkerTypeField field = new MarkerTypeField();
                field.populateFromJSON(fieldsArray.getJSONObject(i));
                fields.add(field);
            }
        }
    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("title", title);
        JSONArray jsonArray = new JSONArray();
        // a screen that was never populated has a null list
        if (fields != null) {
            for (MarkerTypeField f : fields) {
                jsonArray.put(f.toJSON());
            }
        }
        obj.put("fields", jsonArray);
        return obj;
    }

    @Override
    public final MarkerMetadataScreen clone() {
        // Fields are copied through their own clone, so editing a cloned field leaves this screen
        // unchanged; a screen never populated gives a clone with null fields.
        MarkerMetadataScreen screen = new MarkerMetadataScreen();
        screen.id = id;
        screen.title = title;
        // An empty field list gives the clone an empty list as well.
        if (fields != null) {
            screen.fields = new LinkedList<MarkerTypeField>();
            for (MarkerTypeField field : fields) {
                screen.fields.add(field.clone());
            }
        }


        return screen;
    }
}
