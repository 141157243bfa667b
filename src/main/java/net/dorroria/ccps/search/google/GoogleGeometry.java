/*
 * Holds the optional point and two boxes of one result's geometry, filled by populateFromJSON from
 * the location, bounds and viewport keys.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleGeometry
{
    public Point location;
    public Envelope bounds;
    public Envelope viewport;

    /**
     * Each key is optional, and an absent key leaves its field untouched, so on a fresh object
     * that field stays null.
     */
    public final void populateFromJSON(JSONObject obj) throws JSONException
    {
        if (obj.has("location"))
        {
            location = new PointFromJson(obj.getJSONObject("location"));
        }
        if (obj.has("bounds"))
        {
            bounds = new EnvelopeFromJson(obj.getJSONObject("bounds"));
        }
        if (obj.has("viewport"))
        {
            viewport = new EnvelopeFromJson(obj.getJSONObject("viewport"));
        }
    }
}
