/*
 * Holds a map server's capability details (service URLs, version, title, abstract, preferred
 * formats, supported image formats) and fills them from a JSON object that has a "server" member.
 * Subclasses build it with the URL the capabilities came from. populateFromJSON overwrites only
 * the fields whose keys are present, so calling it again merges into what is already set.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class Capabilities {
    public String bestImageFormat;
    public String bestInfoFormat;
    public String getCapabilitiesUrl;
    public String getFeatureInfoUrl;
    public String getMapUrl;
    /**
     * Stays null until the JSON supplies "imageFormats", so isImageMapSupported is false before
     * population.
     */
    private Set<String> imageFormats;
    public String serverAbstract;
    public String title;
    public String version;
    public String capabilitiesUrl;

    public Capabilities(String capabilitiesUrl) {
        this.capabilitiesUrl = capabilitiesUrl;
    }

    public final boolean isImageMapSupported() {
        // An image map is offered only when the server lists "text/html" among its image formats.
        return imageFormats != null && imageFormats.contains("text/html");
    }

    public void populateFromJSON(JSONObject jsonObject) throws JSONException {
        // A null object or one without "server" leaves every field unchanged; a present key with a
        // non-string value makes getString throw JSONException.
        if (jsonObject != null && jsonObject.has("server")) {
            JSONObject serverObj = jsonObject.getJSONObject("server");
            if (serverObj.has("getMapUrl")) {
                getMapUrl = serverObj.getString("getMapUrl");
            }
            if (serverObj.has("version")) {
                version = serverObj.getString("version");
            }
            if (serverObj.has("bestInfoFormat")) {
                bestInfoFormat = serverObj.getString("bestInfoFormat");
            }
            if (serverObj.has("bestImageFormat")) {
                bestImageFormat = serverObj.getString("bestImageFormat");
            }
            if (serverObj.has("abstract")) {
                serverAbstract = serverObj.getString("abstract");
            }
            if (serverObj.has("getFeatureInfoUrl")) {
                getFeatureInfoUrl = serverObj.getString("getFeatureInfoUrl");
            }
            if (serverObj.has("getCapabilitiesUrl")) {
                getCapabilitiesUrl = serverObj.getString("getCapabilitiesUrl");
            }
            if (serverObj.has("title")) {
                title = serverObj.getString("title");
            }
            if (serverObj.has("imageFormats")) {
                JSONArray imageFormatsArr = serverObj.getJSONArray("imageFormats");
                // A fresh set replaces any earlier list rather than adding to it; LinkedHashSet
                // keeps the server's order and drops duplicate entries.
                imageFormats = new LinkedHashSet<>();
                for (int i = 0; i < imageFormatsArr.length(); i++) {
                    imageFormats.add(imageFormatsArr.getString(i));
                }
            }
        }
    }
}
