package net.dorroria.ccps.search.google;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class responsible for parsing json objects into a Point object.
 * 
 */
final class PointFromJson extends Point
{
    private static final long serialVersionUID = 8739641555226422985L;

    /**
     * constructor to create a point from the given json input.
     * 
     * @param obj
     *            json object to parse.
     * @throws JSONException
     */
    public PointFromJson(JSONObject obj) throws JSONException
    {
        // Point takes x before y, so longitude comes first. Both keys are required, and getDouble
        // throws JSONException if either is missing or not numeric.
        super(SRS.EPSG4326, obj.getDouble("lng"), obj.getDouble("lat"));
    }
}
