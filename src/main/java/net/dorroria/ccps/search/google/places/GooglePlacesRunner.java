/*
 * Runs a keyword search against the places JSON endpoint. Given an area of interest, it sends the
 * area's centroid as the location. As the radius it sends the great-circle distance in metres from
 * that centroid to the envelope's north-east corner. The API key comes from properties. The JSON
 * is parsed by GooglePlacesResult, and failures are logged with an alert and give a result with no
 * rows.
 */
package net.dorroria.ccps.search.google.places;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;
import net.dorroria.ccps.search.google.geocoder.GeocoderRunner;

import org.json.JSONObject;

/**
 * SearchRunner class responsible for executing the google places service.
 * 
 */
public class GooglePlacesRunner extends SearchRunner
{

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Static and shared, so it is used only inside the synchronized block. US symbols force a dot
     * separator, and at most eight fraction digits are printed.
     */
    private static final DecimalFormat decimalFormater = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    public final SearchResult executeSearch(SearchCriteria searchCriteria)
    {
        List<ResultRow> resultsRows = null;

        try
        {
            StringBuilder placesUrlBuilder = new StringBuilder();
            // input parameters
            placesUrlBuilder.append("/maps/api/place/search/json?keyword=" + HTTPRequestHelper.urlEncode(searchCriteria.getKeyword()));

            if (searchCriteria.getAoi() != null)
            {

                Point centroid = searchCriteria.getAoi().getCentroid();
                Envelope envelope = searchCriteria.getAoi().getEnvelope();

                synchronized (decimalFormater)
                {
                    String lat = decimalFormater.format(centroid.getY());
                    String lng = decimalFormater.format(centroid.getX());

                    // convert angles from degree to radians
                    double lat1 = Math.toRadians(centroid.getY());
                    // The far point is the envelope corner at maxY, maxX, so the longitude
                    // difference below uses maxX as well.
                    double lat2 = Math.toRadians(envelope.getMaxY());

                    double dLng = Math.toRadians(envelope.getMaxX() - centroid.getX());

                    // do the distance calc
                    double p1 = Math.sin(dLng) * Math.cos(lat2);
                    // p1 and p2 are the numerator terms and d the denominator of the spherical
                    // Vincenty formula. atan2 of their magnitude and d gives the central angle in
                    // radians and stays accurate for both small and large angles.
                    double p2 = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
                    double d = Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLng) + Math.sin(lat1) * Math.sin(lat2);

                    // Example: a centroid at 0,0 and a corner at 1,1 give about 0.02468 radians,
                    // which times 6378137 is about 157400 metres.
                    double centroidMaxYDistance = Math.atan2(Math.sqrt(p1 * p1 + p2 * p2), d);
                    // This is the WGS84 equatorial radius in metres. The product is truncated to
                    // whole metres by the long cast.
                    long wgs84r = 6378137;
                    placesUrlBuilder.append("&location=" + lat + "," + lng + "&radius=" + (long) (centroidMaxYDistance * wgs84r));
                }
            }

            // The key is read from the GOOGLE_API_KEY property and is empty when that property is
            // unset.
            placesUrlBuilder.append("&language=en&sensor=true&key="
                                    // apiKey
                                    + PropertyManager.getInstance().getPropertyValue("GOOGLE_API_KEY", ""));

            JSONObject jsonObject = JsonHelper.getJsonObject(HttpClientFactory.createHttpHost(PropertyManager.stringValueForKey("PLACES_HOST", "https://maps.googleapis.com")), placesUrlBuilder.toString());

            // A null response leaves resultsRows null, which gives a result with no rows.
            if (jsonObject != null)
            {
                GooglePlacesResult googlePlacesResult = new GooglePlacesResult();

                googlePlacesResult.populateFromJSON(jsonObject);

                resultsRows = googlePlacesResult.results;
            }
        }
        catch (Exception e)
        {
            // Exceptions from building, fetching or parsing all end here, and resultsRows stays
            // null because it is assigned last.
            LOG.errorShowAlert(GeocoderRunner.class, "Failed to search google places.", e);
        }
        return new SearchResult(resultsRows, this);
    }

    @ScriptCallable
    public boolean shouldDisplayPinsOnMap()
    {
        return true;
    }

}
