package net.dorroria.ccps.search.google;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for parsing json objects into an Envelope object.
 * 
 */
final class EnvelopeFromJson extends Envelope
{

    private static final long serialVersionUID = -176212158744609884L;

    /**
     * Create the envelop with the given json object.
     * @param obj
     *            json object containing southwest & northeast point.
     * @throws JSONException
     */
    public EnvelopeFromJson(JSONObject obj) throws JSONException
    {
        super(SRS.EPSG4326);

        // Both corners are required: getJSONObject throws JSONException if either key is missing,
        // so a partial bounds object fails the whole parse.
        Point southwest = new PointFromJson(obj.getJSONObject("southwest"));
        Point northeast = new PointFromJson(obj.getJSONObject("northeast"));

        // Southwest supplies the minimums and northeast the maximums with no ordering check, so
        // minX greater than maxX is kept as given.
        minX = southwest.getX();
        minY = southwest.getY();
        maxX = northeast.getX();
        maxY = northeast.getY();
    }
}
