/*
 * Builds typed layer objects from a JSON array of layer descriptions and appends them to the
 * caller's list, honouring a saved per-portfolio display order when one exists. The service key is
 * the capabilities' own GetCapabilities URL if set, otherwise the URL the Capabilities was created
 * with. With stored rows, layers are first collected by name, emitted in stored order, then the
 * remainder appended. With no stored rows they are appended in array order. The layer class needs
 * an accessible no-argument constructor.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.SQL;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class CapabilitiesLayerFetcher {

    private static final Logger LOG = LoggerFactory.IMPL;


    /**
     * Lombok's SneakyThrows lets a JSONException from parsing leave the method undeclared; only
     * instantiation failures are caught and logged, skipping that one layer.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public static <T extends Layer> void populate(JSONArray layersArray, Capabilities capabilities, List<T> layers, Class<T> layerClass) {

        String service = null;
        // A null property means no portfolio was chosen in properties, so the query falls back to
        // the one saved in user.preferences.
        String selectedPortfolio = PropertyManager.stringValueForKey("SelectedPortfolioId", null);
        if (capabilities.getCapabilitiesUrl != null) {
            service = capabilities.getCapabilitiesUrl;
        } else {
            service = capabilities.capabilitiesUrl;
        }

        List<HashMap<String, Object>> storedLayers;

        //1st check DB
        if (selectedPortfolio == null) {
            storedLayers = SQL.selectObjects("SELECT layer_name FROM user.service_layers WHERE portfolio_id = (SELECT value FROM user.preferences where key = 'selected_portfolio_id') AND service_endpoint = ? ORDER BY display_order asc", new Object[]{service});
        } else {
            storedLayers = SQL.selectObjects("SELECT layer_name FROM user.service_layers WHERE portfolio_id = ? AND service_endpoint = ? ORDER BY display_order asc", new Object[]{selectedPortfolio, service});
        }

        if (storedLayers != null && storedLayers.size() > 0) {
            java.util.ArrayList<String> orderedNames = new java.util.ArrayList<String>();
            for (HashMap<String, Object> map : storedLayers) {
                orderedNames.add((String) map.get("layer_name"));
            }

            HashMap<String, T> hashlayers = new HashMap<String, T>();
            for (int i = 0; i < layersArray.length(); i++) {
                try {
                    T layer = layerClass.newInstance();
                    layer.populateFromJSON(layersArray.getJSONObject(i));
                    // Layers are keyed by name, so a later layer with the same name replaces an
                    // earlier one and only one survives.
                    hashlayers.put(layer.getName(), layer);
                } catch (InstantiationException | IllegalAccessException e) {
                    LOG.error(CapabilitiesLayerFetcher.class, e.getMessage(), e);
                }
            }

            // Removing each match both moves it into stored order and keeps it from being appended
            // again below; a name stored twice is added once, and stored names with no matching
            // layer are skipped.
            for (String name : orderedNames) {
                if (hashlayers.get(name) != null) {
                    layers.add(hashlayers.remove(name));
                }
            }

            // Layers absent from the saved order follow in HashMap iteration order, which is
            // unspecified, not the array's order.
            for (String name : hashlayers.keySet()) {
                layers.add(hashlayers.get(name));
            }
        } else {

            // No saved order: every layer is appended in the order the JSON array lists it.
            for (int i = 0; i < layersArray.length(); i++) {
                try {
                    T layer = layerClass.newInstance();
                    layer.populateFromJSON(layersArray.getJSONObject(i));
                    layers.add(layer);
                } catch (InstantiationException | IllegalAccessException e) {
                    LOG.error(CapabilitiesLayerFetcher.class, e.getMessage(), e);
                }
            }
        }
    }

}
