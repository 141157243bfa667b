/*
 * Holds only a geometry type name and round-trips it through JSON under geomType, rethrowing
 * JSONException unchecked because the interface methods declare none.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature.shape;

import org.json.JSONException;
import org.json.JSONObject;

public final class ManualDrawShape implements FeatureShape {

    private String geometryType;

    @Override
    public final JSONObject toJsonObject() {
        try {
            JSONObject object = new JSONObject();
            object.put("geomType", geometryType);
            return object;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void populateFromJsonObject(JSONObject object) {
        try {
            // A missing geomType entry reaches the caller as a JSONException.
            geometryType = object.getString("geomType");
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it, as the interface methods declare none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e), and the
        // original exception is rethrown as it is.
        throw (T) thrown;
    }

}
