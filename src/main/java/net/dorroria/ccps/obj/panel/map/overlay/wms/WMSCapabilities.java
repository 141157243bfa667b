/*
 * Holds the parsed capability description of a WMS service: the base-class data plus a list of
 * WMSLayer objects built from the "layers" array of the JSON.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WMSCapabilities extends Capabilities {

    public List<WMSLayer> layers = new ArrayList();

    public WMSCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);
    }

    @Override
    public final void populateFromJSON(JSONObject jsonObj) throws JSONException {
        super.populateFromJSON(jsonObj);

        JSONArray jsonLayers;

        if (jsonObj == null) return;

        if (jsonObj.has("layers")) {
            jsonLayers = jsonObj.getJSONArray("layers");
            if (jsonLayers == null) return;

            // Hands the array to the shared layer populator together with this object, the layers
            // list and the layer class. A JSON object without "layers" leaves the list untouched.
            CapabilitiesLayerFetcher.populate(jsonLayers, this, layers, WMSLayer.class);
        }
    }

}
