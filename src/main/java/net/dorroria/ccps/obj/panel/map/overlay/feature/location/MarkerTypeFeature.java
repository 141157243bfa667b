/*
 * A map feature with a marker type, whose metadata values are read and set by key.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.location;

import org.json.JSONException;

public interface MarkerTypeFeature {

    public MarkerType getMarkerType();

    public String getMetadataForKey(String key) throws JSONException;

    public void setMetadataForKey(Object value, String key);
}
