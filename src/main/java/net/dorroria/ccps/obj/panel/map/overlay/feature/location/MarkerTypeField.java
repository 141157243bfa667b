/*
 * Describes one field of a marker type: its key, display name, value type and, for choice fields,
 * the allowed choices. A field is filled from JSON by populateFromJSON or grown one choice at a
 * time by addChoice, and toJSON writes it back in a form populateFromJSON can read again.
 * getChoice and getDescription turn a stored metadata value into a choice label. clone gives a
 * copy with its own choice objects.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarkerTypeField {

    private String type;
    private List<MarkerFieldChoice> choices;
    private boolean multi;
    private String key;
    private String name;
    private boolean optional;
    /**
     * Defaults to true and keeps its current value when populateFromJSON finds no transition
     * entry.
     */
    private boolean transition = true;
    /**
     * Only setChoicesFromGeoPackage changes this, and it only sets it to true; clone copies it.
     */
    private boolean choicesFromGeoPackage = false;

    @ScriptCallable
    public final String getType() {
        // A key equal to URL in any case reports the type URL whatever type was stored.
        return key.equalsIgnoreCase("URL") ? "URL" : type;
    }

    @ScriptCallable
    public final boolean isMulti() {
        return multi;
    }

    @ScriptCallable
    public final String getKey() {
        return key;
    }

    @ScriptCallable
    public final String getName() {
        return name;
    }

    @ScriptCallable
    public final boolean isOptional() {
        return optional;
    }

    @ScriptCallable
    public final List<MarkerFieldChoice> getChoices() {
        return choices;
    }

    /**
     * Empties the list but keeps it and the CHOICE type, so getDescription then returns the raw
     * metadata value.
     */
    public final void clearChoices() {
        if (choices != null) {
            choices.clear();
        }
    }

    @ScriptCallable
    public final boolean isChoicesFromGeoPackage() {
        return choicesFromGeoPackage;
    }

    public final void setChoicesFromGeoPackage() {
        choicesFromGeoPackage = true;
    }

    @ScriptCallable
    public final List<MarkerFieldChoice> getChoicesSorted() {
        // null if there are no choices
        if (choices == null) {
            return null;
        }

        // Sorts a copy, so the stored order that getChoice and toJSON follow is left unchanged.
        List<MarkerFieldChoice> sortedChoices = new LinkedList<MarkerFieldChoice>(choices);
        Collections.sort(sortedChoices, new Comparator<Object>() {
            @Override
            public int compare(Object choice1, Object choice2) {
                String label1 = ((MarkerFieldChoice) choice1).getLabel();
                String label2 = ((MarkerFieldChoice) choice2).getLabel();
                // Null labels sort after all others and tie among themselves; the rest use
                // case-sensitive String order, so labels b, null and A come out as A, b, null.
                if (label1 == null && label2 == null) {
                    return 0;
                }
                if (label1 == null) {
                    return 1;
                }
                if (label2 == null) {
                    return -1;
                }
                return label1.compareTo(label2);
            }
        });
        return sortedChoices;
    }

    @ScriptCallable
    public final MarkerFieldChoice getChoice(String value) {
        if (value != null && choices != null) {
            // Returns the first choice whose value matches exactly, so with duplicate values the
            // later ones are never found.
            for (MarkerFieldChoice choice : choices) {
                if (value.equals(choice.getValue())) {
                    return choice;
                }
            }
        }
        return null;
    }

    @ScriptCallable
    public final void addChoice(String label, String value) {
        MarkerFieldChoice choice = new MarkerFieldChoice(key);
        choice.setLabel(label);
        choice.setValue(value);

        // The list is created on first use, and adding any choice makes this a CHOICE field
        // whatever its earlier type.
        if (choices == null) {
            choices = new LinkedList<MarkerFieldChoice>();
        }
        type = "CHOICE";
        choices.add(choice);
    }

    @ScriptCallable
    public final String getDescription(MarkerTypeFeature location) {
        String val;
        try {
            val = location.getMetadataForKey(key);
        }
        catch (JSONException e) {
            // A failed metadata read is logged and shown as an empty description instead of being
            // passed on.
            LOG.error(this.getClass(), e.getMessage(), e);
            return "";
        }

        // Without a matching choice the raw metadata value is returned unchanged.
        if (choices != null && !choices.isEmpty()) {
            MarkerFieldChoice choice = getChoice(val);
            if (choice != null) {
                StringBuilder desc = new StringBuilder();
                desc.append(choice.getLabel());
                // A choice naming a transition screen gets that screen's description appended with
                // each line indented by three spaces: label Damaged with screen text Roof and Wall
                // gives Damaged, then a line with three spaces and Roof, then a line with three
                // spaces and Wall.
                if (choice.getTransitionTo() != null && !choice.getTransitionTo().trim().equals("")) {
                    MarkerMetadataScreen scr = location.getMarkerType().getMetadataScreen(choice.getTransitionTo());
                    if (scr != null) {
                        String txt = scr.getDescriptionString(location);
                        StringBuilder txtBuf = new StringBuilder();
                        if (txt != null && !txt.trim().equals("")) {
                            for (String line : txt.split("\n")) {
                                if (txtBuf.length() > 0) {
                                    txtBuf.append("\n");
                                }
                                txtBuf.append("   ").append(line);
                            }
                        }
                        if (txtBuf.length() > 0) {
                            desc.append("\n").append(txtBuf);
                        }
                    }
                }
                val = desc.toString();
            }
        }
        return val;
    }

    @ScriptCallable
    public final boolean isTransition() {
        return transition;
    }

    @ScriptCallable
    public final boolean canAddChoiceValues() {
        if (!"choice".equalsIgnoreCase(type)) {
        	// only applies to choice fields
            return false;
        }

        // only supports listed choices
        if (choices != null && !choices.isEmpty()) {
            for (MarkerFieldChoice c : choices) {
                // unsupported if colors are set
                if (c.getAttribute("color") != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void populateFromJSON(JSONObject json) throws JSONException {
        // Entries missing from the JSON leave the current key, type, name and transition in place,
        // but optional is always reset.
        if (json.has("key")) {
            key = json.getString("key");            
        }

        if (json.has("type")) {
            // Upper-casing lets the CHOICE checks match whatever case the JSON used.
            type = json.getString("type").toUpperCase(Locale.ROOT);

            if ("CHOICE".equals(type)) {

                JSONArray choicesArr = json.getJSONArray("choices");
                if (choicesArr != null) {
                    choices = new ArrayList<MarkerFieldChoice>(choicesArr.length());
                    for (int i = 0; i < choicesArr.length(); i++) {
                        // Each choice is built with the key read above, so key must be parsed
                        // before the choices.
                        MarkerFieldChoice mfc = new MarkerFieldChoice(key);
                        mfc.populateFromJSON(choicesArr.getJSONObject(i));
                        choices.add(mfc);
                    }
                }

                // multi is read only for choice fields and is false when the entry is absent.
                multi = json.optBoolean("multi");
            }
        }

        // label is the fallback for name, matching toJSON, which writes the name under both
        // entries.
        if (json.has("name")) {
            name = json.getString("name");
        }
        else if (json.has("label")) {
            name = json.getString("label");
        }

        if (json.has("optional")) {
            optional = json.getBoolean("optional");
        }
        else {
            // A field with no optional entry counts as optional.
            optional = true;
        }

        if (json.has("transition")) {
            transition = json.getBoolean("transition");
        }
    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        if (key != null) {
            json.put("key", key);
        }

        if (type != null) {
            // The type is written in lower case, and populateFromJSON upper-cases it again when
            // reading.
            json.put("type", type.toLowerCase(Locale.ROOT));

            if (type.equalsIgnoreCase("CHOICE")) {
                JSONArray arr = new JSONArray();
                if (choices != null) {
                    for (MarkerFieldChoice c : choices) {
                        arr.put(c.toJSON());
                    }
                    json.put("choices", arr);
                }
                json.put("choiceType", "text");
            }
        }

        json.put("name", name);
        json.put("label", name);
        json.put("optional", optional);
        json.put("transition", transition);

        return json;
    }

    @Override
    public final MarkerTypeField clone() {
        MarkerTypeField clone = new MarkerTypeField();
        clone.type = type;
        clone.multi = multi;
        clone.key = key;
        clone.name = name;
        clone.optional = optional;
        clone.transition = transition;        
        clone.choicesFromGeoPackage = choicesFromGeoPackage;
        // An empty choice list is not copied, so the clone's choices stay null; each choice is
        // cloned so edits to the copy don't reach the original.
        if (choices != null && !choices.isEmpty()) {
            clone.choices = new LinkedList<MarkerFieldChoice>();
            for (MarkerFieldChoice mfc : choices) {
                clone.choices.add(mfc.clone());
            }
        }
        return clone;
    }

    private static final Logger LOG = LoggerFactory.IMPL;
}
