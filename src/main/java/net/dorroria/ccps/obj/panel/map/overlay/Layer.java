/*
 * Base for layer descriptions built from JSON; CapabilitiesLayerFetcher creates them reflectively
 * and orders them by getName.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Layer {
    public abstract void populateFromJSON(JSONObject jsonObject) throws JSONException;

    public abstract String getName();
}
