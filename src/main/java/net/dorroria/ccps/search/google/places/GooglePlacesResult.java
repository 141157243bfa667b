/*
 * Turns a places search response into GooglePlacesResultRow objects by setting their
 * package-visible fields directly. Each row gets its name, its vicinity as the description, and
 * its parsed geometry, and rows are added in array order. The status string is parsed with the
 * geocoder's status enum.
 */
package net.dorroria.ccps.search.google.places;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.google.GoogleGeometry;
import net.dorroria.ccps.search.google.geocoder.GeocoderResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for holding the results of the google places service.
 * 
 */
public final class GooglePlacesResult
{
    List<ResultRow> results;
    private GeocoderResult.STATUS_CODE status;

    public final void populateFromJSON(JSONObject obj) throws JSONException
    {
        // There is no null check here, so obj must be non-null. An unknown status string makes
        // valueOf throw IllegalArgumentException.
        if (obj.has("status"))
        {
            status = GeocoderResult.STATUS_CODE.valueOf(obj.getString("status"));
        }

        if (obj.has("results"))
        {
            // An absent key leaves results null, and an empty array gives an empty list.
            results = new ArrayList<ResultRow>();
            JSONArray resultsArray = obj.getJSONArray("results");
            if (resultsArray == null)
            {
                return;
            }

            for (int i = 0; i < resultsArray.length(); i++)
            {
                GooglePlacesResultRow googlePlacesResultRow = new GooglePlacesResultRow();
                JSONObject jsonObject = resultsArray.getJSONObject(i);

                if (jsonObject.has("name"))
                {
                    googlePlacesResultRow.name = jsonObject.getString("name");
                    // the row's own name field hides the inherited one, so set both
                    ((ResultRow) googlePlacesResultRow).name = googlePlacesResultRow.name;
                }

                if (jsonObject.has("vicinity"))
                {
                    googlePlacesResultRow.vicinity = jsonObject.getString("vicinity");
                    // The vicinity text becomes the displayed description as it is, without the
                    // line wrapping applied to geocoder addresses.
                    googlePlacesResultRow.description = googlePlacesResultRow.vicinity;
                }

                if (jsonObject.has("geometry"))
                {
                    GoogleGeometry geometry = new GoogleGeometry();
                    geometry.populateFromJSON(jsonObject.getJSONObject("geometry"));
                    googlePlacesResultRow.placesGeometry = geometry;
                }

                // Uses the same choice as geocoder rows: viewport first, then bounds, then
                // location. A row without a geometry key keeps its inherited geometry as
                // constructed.
                if (googlePlacesResultRow.placesGeometry != null)
                {
                    if (googlePlacesResultRow.placesGeometry.viewport != null)
                    {
                        googlePlacesResultRow.geometry = googlePlacesResultRow.placesGeometry.viewport;
                    }
                    else if (googlePlacesResultRow.placesGeometry.bounds != null)
                    {
                        googlePlacesResultRow.geometry = googlePlacesResultRow.placesGeometry.bounds;
                    }
                    else if (googlePlacesResultRow.placesGeometry.location != null)
                    {
                        googlePlacesResultRow.geometry = googlePlacesResultRow.placesGeometry.location;
                    }
                }
                this.results.add(googlePlacesResultRow);
            }
        }
    }
}
