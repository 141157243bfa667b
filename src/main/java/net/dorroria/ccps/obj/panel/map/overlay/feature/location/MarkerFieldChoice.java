/*
 * Represents one pick-list option of a marker field: a stored value, a display label, an optional
 * description, the id of a further metadata screen (transitionTo) and a map of extra attributes.
 * populateFromJSON loads it, toJSON writes back value, label, description and transitionTo, and
 * clone copies it. When transitionTo names a screen of the feature's marker type,
 * getDescription(feature) appends that screen's summary if this choice is the feature's current
 * value, and removeTransitionMetadata clears that screen's fields recursively.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarkerFieldChoice {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Metadata key of the field this choice belongs to, used to read which value the feature has
     * selected.
     */
    private String fieldKey;
    private String value;
    private String label;
    private String description;
    private String transitionTo;
    /**
     * Created only when an attribute is loaded, so it stays null when the JSON has no color.
     */
    private Map<String, String> attributes;

    public MarkerFieldChoice(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @ScriptCallable
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @ScriptCallable
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    /**
     * Returns the description and then, only when the feature's value for fieldKey equals this
     * choice's value, a blank line and the transition screen's summary. A JSON error while reading
     * the value returns an empty string, dropping the description as well.
     */
    @ScriptCallable
    public String getDescription(MarkerTypeFeature location) {
        StringBuilder sb = new StringBuilder();
        if (description != null && !description.trim().equals("")) {
            sb.append(description);
        }

        if (transitionTo != null && !transitionTo.trim().equals("")) {
            String selectedVal = null;
            try {
                selectedVal = location.getMetadataForKey(fieldKey);
            } catch (JSONException e) {
                LOG.error(getClass(), e.getMessage(), e);
                return "";
            }
            if (value.equals(selectedVal)) {
                MarkerMetadataScreen screen = location.getMarkerType().getMetadataScreen(transitionTo);
                if (screen != null) {
                    String screenDesc = screen.getDescriptionString(location);
                    StringBuilder extra = new StringBuilder();
                    if (screenDesc != null && !screenDesc.trim().equals("")) {
                        for (String s : screenDesc.split("\n")) {
                            if (extra.length() > 0) {
                                extra.append("\n");
                            }
                            extra.append(s);
                        }
                    }
                    // The blank-line separator is added only when both the description and the
                    // screen summary have text.
                    if (extra.length() > 0) {
                        if (sb.length() > 0) {
                            sb.append("\n\n");
                        }
                        sb.append(extra);
                    }
                }
            }
        }

        return sb.toString();
    }


    @ScriptCallable
    public String getTransitionTo() {
        return transitionTo;
    }

    /**
     * Remove any metadata generated or set directly by this pick-list choice,
     * or by other pick list choices recursively transitioned-to by this choice.
     *
     * @param location - location with metadata to be removed
     */
    @ScriptCallable
    public void removeTransitionMetadata(MarkerTypeFeature location) {
        if (transitionTo != null && !transitionTo.trim().equals("")) {
            MarkerMetadataScreen screen = location.getMarkerType().getMetadataScreen(transitionTo);
            if (screen != null) {
                for (MarkerTypeField field : screen.getFields()) {
                    location.setMetadataForKey(null, field.getKey());
                    if (field.getChoices() != null) {
                        for (MarkerFieldChoice choice : field.getChoices()) {
                            choice.removeTransitionMetadata(location);
                        }
                    }
                }
            }
        }
    }

    @ScriptCallable
    public String getAttribute(final String key) {
        return attributes == null ? null : attributes.get(key);
    }

    public void populateFromJSON(JSONObject obj) throws JSONException {
        // A null fallback leaves value and label null when missing, while description and
        // transitionTo get optString's default of an empty string.
        value = obj.optString("value", null);
        label = obj.optString("label", null);
        description = obj.optString("description");
        // A missing or blank value takes the label and the reverse; for example {"label":" Red "}
        // gives value " Red " and label "Red", because only the label is trimmed afterwards.
        if (value == null || value.trim().equals("")) {
            value = label;
        } else if (label == null || label.trim().equals("")) {
            label = value;
        }

        if (label != null) {
            label = label.trim();
        }

        transitionTo = obj.optString("transitionTo");

        // Color is the only attribute loaded, stored under the key "color" for getAttribute.
        String color = obj.optString("color", null);
        if (color != null) {
            if (attributes == null) {
                attributes = new HashMap<String, String>();
            }
            attributes.put("color", color);
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("value", value);
        obj.putOpt("label", label);
        // Blank description and transitionTo are left out, and putOpt skips a null value or label.
        if (description != null && description.trim().length() > 0) {
            obj.putOpt("description", description);
        }

        if (transitionTo != null && transitionTo.trim().length() > 0) {
            obj.putOpt("transitionTo", transitionTo);
        }
        return obj;
    }

    @Override
    public MarkerFieldChoice clone() {
        MarkerFieldChoice choice = new MarkerFieldChoice(fieldKey);
        choice.value = value;
        choice.label = label;
        choice.description = description;
        choice.transitionTo = transitionTo;
        if (attributes != null) {
            // The clone gets its own attribute map, so putting into one does not change the other;
            // the strings themselves are shared.
            choice.attributes = new HashMap<String, String>(attributes);
        }
        return choice;
    }
}
