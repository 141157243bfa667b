/*
 * Fetches WMS capabilities through a proxy path on a fixed host and memoizes them per capabilities
 * URL in a static map. A cached entry is returned even when offline. An uncached URL while offline
 * gives null and stores nothing, so a later call retries.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMSCapabilitiesFetcher {

    private static HashMap<String, WMSCapabilities> capabilitiesCache = new HashMap();

    public static WMSCapabilities fetchWMSCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
        WMSCapabilities capabilities;
        JSONObject jsonCapabilities;

        // The cache is keyed by the exact URL string, so URLs that differ only in spelling or
        // parameter order are fetched and stored separately.
        if (capabilitiesCache.containsKey(capabilitiesUrl)) return capabilitiesCache.get(capabilitiesUrl);

        if (!NetworkStatusFactory.getNetworkStatus().isOnline()) return null;

        jsonCapabilities = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/wms?wmsUrl=" + HTTPRequestHelper.urlEncode(capabilitiesUrl));

        capabilities = new WMSCapabilities(capabilitiesUrl);
        capabilities.populateFromJSON(jsonCapabilities);
        // Stored only after parsing succeeds; if the request or populateFromJSON throws, the
        // exception reaches the caller and no entry is kept.
        capabilitiesCache.put(capabilitiesUrl, capabilities);

        return capabilitiesCache.get(capabilitiesUrl);
    }

}
