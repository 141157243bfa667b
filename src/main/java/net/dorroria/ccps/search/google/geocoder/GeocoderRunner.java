/*
 * Runs a keyword search against the geocoding JSON endpoint. It builds the request path from the
 * encoded keyword and, when an area of interest is given, that area's bounding box. It then
 * fetches JSON from the configured host and hands it to GeocoderResult. Any failure is logged with
 * an alert and yields a result with no rows.
 */
package net.dorroria.ccps.search.google.geocoder;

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
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

import org.json.JSONObject;

/**
 * SearchRunner class responsible for executing the google geocoder service.
 * 
 */
public class GeocoderRunner extends SearchRunner
{

    private static final Logger LOG = LoggerFactory.IMPL;
    /**
     * Shared by all instances, so it is used only inside the synchronized block. US symbols keep
     * the decimal separator a dot, and at most eight fraction digits are printed, so 2.0 becomes
     * "2" and 151.20930000 becomes "151.2093".
     */
    private static final DecimalFormat decimalFormater = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    public final SearchResult executeSearch(SearchCriteria searchCriteria)
    {
        List<ResultRow> resultsRows = null;

        try
        {
            StringBuilder geocoderUrlBuilder = new StringBuilder();

            // input parameters
            geocoderUrlBuilder.append("/maps/api/geocode/json?address=" + HTTPRequestHelper.urlEncode(searchCriteria.getKeyword()));

            if (searchCriteria.getAoi() != null)
            {
                Envelope envelope = (searchCriteria.getAoi()).getEnvelope();

                synchronized (decimalFormater)
                {
                    // Bounds are written latitude before longitude, south-west corner first:
                    // minY,minX|maxY,maxX. The whole value is URL-encoded as one parameter.
                    geocoderUrlBuilder.append("&bounds="
                        + HTTPRequestHelper.urlEncode(decimalFormater.format(envelope.getMinY()) + "," + decimalFormater.format(envelope.getMinX()) + "|"
                                                      + decimalFormater.format(envelope.getMaxY()) + "," + decimalFormater.format(envelope.getMaxX())));
                }
            }
            geocoderUrlBuilder.append("&language=en&sensor=true");

            // The host comes from GEOCODER_HOST and defaults to the plain-HTTP public endpoint
            // when that property is unset.
            JSONObject jsonObject = JsonHelper.getJsonObject(HttpClientFactory.createHttpHost(PropertyManager.stringValueForKey("GEOCODER_HOST", "http://maps.googleapis.com")), geocoderUrlBuilder.toString());
            GeocoderResult geocoderResult = new GeocoderResult();

            geocoderResult.populateFromJSON(jsonObject);
            // Stays null when the response is null or has no results key.
            resultsRows = geocoderResult.results;
        }
        catch (Exception e)
        {
            // Catches every exception, including an unknown status value. resultsRows is still
            // null here because it is assigned last.
            LOG.errorShowAlert(GeocoderRunner.class, "Failed to search geocoder.", e);
        }
        return new SearchResult(resultsRows, this);

    }

    @ScriptCallable
    public boolean shouldDisplayPinsOnMap()
    {
        return true;
    }

}
