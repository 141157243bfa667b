/*
 * Contract for shapes that write themselves to JSON and read back.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.shape;

import org.json.JSONObject;

public interface FeatureShape {

    public JSONObject toJsonObject();

    public void populateFromJsonObject(JSONObject feature);

}
