/*
 * Holds one WMTS map layer read from a JSON entry and builds tile request URLs by filling
 * placeholders in URL templates. populateFromJSON reads the layer's names, tile matrix set links
 * and resource URL templates, and compiles each template into a reusable matcher.
 * getReplacedGetTileTemplate fills a shared token map with the tile's values plus a fixed style
 * and format, picks the next template in rotation and substitutes each placeholder. Templates must
 * be added before tile URLs are requested, or the result is null.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMTSLayer extends Layer {

    private static final Logger LOG = LoggerFactory.IMPL;

    private String description;
    private String identifier;

    /**
     * Placeholders match case-insensitively, and group 1 holds the bare name, so "{TileMatrix}"
     * gives "TileMatrix".
     */
    private Pattern pattern = Pattern.compile("(?i)\\{(style|layer|format|tilematrixset|tilematrix|tilecol|tilerow|quadtreeid)\\}");
    /**
     * Starts at 0 and is incremented before use, so with a single template the index is always 0.
     */
    private int nextTemplate = 0;
    /**
     * The token map, the buffer and the matchers are fields reused on every call, so each call
     * overwrites the tokens, empties the buffer and resets the matcher it used.
     */
    private Map<String, String> tokens = new HashMap<String, String>();
    private StringBuffer sb = new StringBuffer();

    private List<String> tileMatrixSetLinks = new ArrayList<String>();
    private List<Matcher> getTileTemplates = new ArrayList<Matcher>();
    private String title;
    private String featureUUID;


    @Override
    public final String getName() {
        // The layer is named by its identifier, so getName and getIdentifier return the same
        // value.
        return identifier;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
	
	 @ScriptCallable
    public String getFeatureUUID() {
        return featureUUID;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final List<String> getTileMatrixSetLinks() {
        return tileMatrixSetLinks;
    }

    public final String getReplacedGetTileTemplate(String tileMatrixSetId, String tileMatrixId, int curCol, int curRow, String quadTreeId) {

        tokens.put("style", "opti_nat");
        try {
            // The identifier is URL-encoded because it is placed into a request URL; UTF-8 is a
            // charset every Java runtime must support.
            tokens.put("layer", URLEncoder.encode(this.identifier, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.warn(WMTSLayer.class, e.getMessage(), e);
        }
        tokens.put("format", "image/png");
        tokens.put("tilematrixset", tileMatrixSetId);
        tokens.put("tilematrix", tileMatrixId);
        tokens.put("tilecol", Integer.toString(curCol));
        tokens.put("tilerow", Integer.toString(curRow));
        if (quadTreeId != null) {
            tokens.put("quadtreeid", quadTreeId);
        }

        // Round-robin over the templates, incrementing before use: with 3 templates, calls use
        // index 1, 2, 0, 1 and so on. A layer without templates has no tile URL.
        if (getTileTemplates.isEmpty()) {
            return null;
        }
        nextTemplate++;
        nextTemplate = nextTemplate % getTileTemplates.size();
        Matcher matcher = getTileTemplates.get(nextTemplate);

        sb.delete(0, sb.length());
        while (matcher.find()) {
            String match = matcher.group(1);
            // Tokens are keyed in lowercase, so the match is lowercased with Locale.ROOT;
            // "{TILECOL}" looks up "tilecol" and becomes the column number.
            String replacement = tokens.get(match.toLowerCase(Locale.ROOT));
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);
        // Resetting lets the next call on this template search from the start of the string again.
        matcher.reset();

        return sb.toString();
    }

    /**
     * Replaces every template with this one, while addGetTileTemplate appends to the rotation.
     */
    public final void setGetTileTemplate(String getTileTemplate) {
        getTileTemplates.clear();
        getTileTemplates.add(pattern.matcher(getTileTemplate));
    }

    public final void addGetTileTemplate(String getTileTemplate) {
        getTileTemplates.add(pattern.matcher(getTileTemplate));
    }

    @Override
    public final void populateFromJSON(JSONObject jsonObject) throws JSONException {

        // getString throws JSONException when identifier or title is absent, whereas optString
        // gives an empty string for a missing abstract or FeatureUUID.
        identifier = jsonObject.getString("identifier");
        title = jsonObject.getString("title");
        description = jsonObject.optString("abstract");
		featureUUID = jsonObject.optString("FeatureUUID");

        if (jsonObject.has("tileMatrixSetLinks")) {
            JSONArray tileMatrixSetLinksArray = jsonObject.getJSONArray("tileMatrixSetLinks");
            for (int i = 0; i < tileMatrixSetLinksArray.length(); i++) {
                // Links are appended to the existing list, so populating twice keeps the earlier
                // entries.
                tileMatrixSetLinks.add(tileMatrixSetLinksArray.getString(i));
            }
        }

        if (jsonObject.has("resourceUrls")) {
            JSONArray resourceUrls = jsonObject.getJSONArray("resourceUrls");
            if (resourceUrls != null) {
                for (int i = 0; i < resourceUrls.length(); i++) {
                    // Each resource URL entry must be an object with a "template" string, or a
                    // JSONException ends populating.
                    addGetTileTemplate(resourceUrls.getJSONObject(i).getString("template"));
                }
            }
        }
    }
}
