/*
 * Turns a geocoder response into a status and a list of rows. Each entry of the results array is
 * parsed by its own GeocoderResultRow and added in array order. Callers read the package-visible
 * results field after populateFromJSON returns.
 */
package net.dorroria.ccps.search.google.geocoder;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.search.ResultRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for holding the results of the google geocoder service.
 * 
 */
public final class GeocoderResult
{
    List<ResultRow> results;
    private GeocoderResult.STATUS_CODE status;

    public final void populateFromJSON(JSONObject obj) throws JSONException
    {
        // A null response leaves both fields unset, so results stays null.
        if (obj == null)
        {
            return;
        }

        if (obj.has("status"))
        {
            // valueOf throws IllegalArgumentException for any status text that is not one of the
            // enum constants, and that stops parsing before results is read.
            this.status = GeocoderResult.STATUS_CODE.valueOf(obj.getString("status"));
        }
        if (obj.has("results"))
        {
            // The list is created before iterating, so an empty array gives an empty list while a
            // missing key leaves results null.
            this.results = new ArrayList<ResultRow>();
            JSONArray resultsArray = obj.getJSONArray("results");
            if (resultsArray == null)
            {
                return;
            }
            for (int i = 0; i < resultsArray.length(); i++)
            {
                GeocoderResultRow geocoderResultRow = new GeocoderResultRow();
                geocoderResultRow.populateFromJSON(resultsArray.getJSONObject(i));
                this.results.add(geocoderResultRow);
            }
        }
    }

    /**
     * Enum used to define status from google service.
     * 
     */
    public enum STATUS_CODE
    {
        OK, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST
    }
}
