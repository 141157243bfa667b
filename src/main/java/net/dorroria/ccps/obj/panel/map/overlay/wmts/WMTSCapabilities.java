/*
 * Holds parsed WMTS capabilities: the base-class data, the WMTSLayer list, tile matrix sets keyed
 * by identifier, and a bounds envelope. populateFromJSON fills the layers first and then the
 * matrix sets, each only when its key is present.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WMTSCapabilities extends Capabilities {

    public List<WMTSLayer> layers = new LinkedList();
    public Map<String, TileMatrixSet> tileMatrixSets = new HashMap();
    /**
     * Defaults to the full EPSG:3857 square of ±20037508.3427892 metres, half the equator's length
     * on the Web Mercator sphere; populateFromJSON does not change it.
     */
    public Envelope bounds = new Envelope(SRS.EPSG3857, -20037508.34278920000000, -20037508.34278920000000, 20037508.34278920000000, 20037508.34278920000000);

    public WMTSCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);
    }

    @Override
    public final void populateFromJSON(JSONObject jsonObj) throws JSONException {
        JSONArray jsonArr;

        super.populateFromJSON(jsonObj);

        if (jsonObj == null) return;

        if (jsonObj.has("layers")) {
            jsonArr = jsonObj.getJSONArray("layers");
            if (jsonArr != null) CapabilitiesLayerFetcher.populate(jsonArr, this, layers, WMTSLayer.class);
        }

        if (jsonObj.has("matrixSets")) {
            jsonArr = jsonObj.getJSONArray("matrixSets");
            if (jsonArr == null) return;

            TileMatrixSet tms;

            for (int i = 0; i < jsonArr.length(); i++) {
                tms = new TileMatrixSet();
                tms.populateFromJSON(jsonArr.getJSONObject(i));
                // Sets that share an identifier overwrite each other, so the later one in the
                // array is kept.
                tileMatrixSets.put(tms.getIdentifier(), tms);
            }
        }
    }
}
