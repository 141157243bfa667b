/*
 * Fetches WMTS capabilities through a proxy path on a fixed host and memoizes them per
 * capabilities URL in a static map that this class never clears. A cached entry is returned even
 * when offline. An uncached URL while offline gives null and stores nothing, so a later online
 * call retries.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.IOException;
import java.util.HashMap;

import net.dorroria.ccps.hardware.network.NetworkStatusFactory;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMTSCapabilitiesFetcher {

    private static HashMap<String, WMTSCapabilities> capabilitiesCache = new HashMap();

    public static WMTSCapabilities fetchCapabilities(String capabilitiesUrl) throws JSONException, HttpClientException, IOException {
        WMTSCapabilities capabilities;
        JSONObject jsonCapabilities;

        if (capabilitiesCache.containsKey(capabilitiesUrl)) return capabilitiesCache.get(capabilitiesUrl);

        if (!NetworkStatusFactory.getNetworkStatus().isOnline()) return null;

        jsonCapabilities = JsonHelper.getJsonObject(BasicCredentials.HARDCODED_HOST, "/wes/px/wmts?wmtsUrl=" + HTTPRequestHelper.urlEncode(capabilitiesUrl));

        capabilities = new WMTSCapabilities(capabilitiesUrl);
        capabilities.populateFromJSON(jsonCapabilities);
        // Stored only after parsing succeeds; an exception from the request or from
        // populateFromJSON reaches the caller and leaves no entry.
        capabilitiesCache.put(capabilitiesUrl, capabilities);

        return capabilitiesCache.get(capabilitiesUrl);
    }

}
