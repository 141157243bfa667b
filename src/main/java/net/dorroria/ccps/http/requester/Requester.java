/*
 * Sends POST requests with a string body and returns the response body, and loads request
 * templates from classpath resources. Failures of any kind come back as null rather than as
 * exceptions, so callers must check for null.
 */
package net.dorroria.ccps.http.requester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.dorroria.ccps.http.CsltHttpClient;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpPost;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class Requester {
    private static final Logger LOG = LoggerFactory.IMPL;
    
    public static String xmlRequest(String requestURL, String requestXML) {
        return Requester.request(requestURL, requestXML, "text/xml");
    }

    private static String request(final String requestUrl,
                                  final String requestStr,
                                  final String contentType) {

        HttpResponse httpResponse = null;

        try {

            // A null body returns null without contacting the server.
            if (requestStr != null) {

                final HttpHost httpHost = HttpClientFactory.createHttpHost(requestUrl);

                final HttpPost httpPost = HttpClientFactory.createHttpPost(requestUrl);

                httpPost.addHeader("Content-Type", contentType);
                httpPost.setRequestString(requestStr);

                // Built through HttpClientFactory.createHttpClient on each call, not taken from
                // HttpClientManager's cache.
                final CsltHttpClient httpClient = HttpClientFactory.createHttpClient(httpHost);
                httpResponse = httpClient.execute(httpHost, httpPost);

                // A null response keeps 500, which lies outside the 2xx range and so yields null.
                int statusCode = 500;
                if (httpResponse != null) {
                    statusCode = httpResponse.getStatusCode();
                }

                // check the response code.
                if (statusCode >= 200 && statusCode <= 299) {
                    // The body is read into the string before the finally block consumes the
                    // content.
                    return HttpResponse.convertStreamToString(httpResponse.getContentAsStream());
                }

            }
        } catch (Exception e) {
            LOG.warn(Requester.class, "Error occurred in request, returning null:", e);
        } finally {
            if (httpResponse != null) {
                // Runs whenever a response was obtained: on success, on a non-2xx status and after
                // a caught exception.
                httpResponse.consumeContent();
            }
        }
        return null;
    }

    public static String readRequestFromFile(String requestFile) {
        BufferedReader br = null;
        try {
            String line; 
            final StringBuilder strBuilder = new StringBuilder();
            // Class.getResourceAsStream resolves a name without a leading slash relative to this
            // class's package; a missing resource gives null.
            final InputStream in = Requester.class.getResourceAsStream(requestFile);
            if (in == null) {
                return null;
            }
            br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                // Each line, including the last, gets a trailing newline; the reader decodes with
                // the platform default charset.
                strBuilder.append(line).append("\n");
            }
            return strBuilder.toString();
        } catch (IOException e) {
            LOG.error(Requester.class, "Failed to readRequest: ", e);
        } finally {
            try {
                // A failure while closing is ignored, so it cannot replace the result already
                // chosen.
                if (br != null) br.close();
            } catch (IOException e) { }
        }
        return null;
    }
}
