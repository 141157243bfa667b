package net.dorroria.ccps.http;

import java.io.IOException;

import net.dorroria.ccps.ScriptCallable;

/**
 * Makes calls via HTTP GET or HTTP POST.
 */
public class HttpClient {

    /**
     * Makes a standard HTTP GET request to the URL specified in urlString.
     *
     * @param urlString The URL requested
     * @return The result of the HTTP GET request
     * @throws HttpClientException
     * @throws IOException 
     */
    @ScriptCallable
    public static String doGet(String urlString) throws HttpClientException, IOException {
        HttpHost target = HttpClientFactory.createHttpHost(urlString);
        HttpResponse resp = null;
        String returnString = null;
        if (target != null) {
            try {
                BasicAuthHttpClientWrapper wrapper = HttpClientManager.getBasicAuthHttpClient(target);
                HttpGet get = HttpClientFactory.createHttpGet(urlString);
                resp = wrapper.httpClient.execute(target, get);
                if (resp != null && Integer.toString(resp.getStatusCode()).startsWith("2")) {
                    returnString = HttpResponse.convertStreamToString(resp.getContentAsStream());
                }
            } finally {
                if (resp != null) {
                    resp.consumeContent();
                }
            }
        }
        return returnString;
    }

    /**
     * Performs a standard POST operation on the url specified by urlString with the
     * given body.
     *
     * @param urlString The URL requested
     * @param body The body of the POST request
     * @return The result of the HTTP POST request
     * @throws HttpClientException
     * @throws IOException 
     */
    @ScriptCallable
    public static String doPost(String urlString, String body) throws HttpClientException, IOException {
        HttpHost target = HttpClientFactory.createHttpHost(urlString);
        HttpResponse resp = null;
        String returnString = null;
        if (target != null) {
            try {
                BasicAuthHttpClientWrapper wrapper = HttpClientManager.getBasicAuthHttpClient(target);

                HttpPost post = HttpClientFactory.createHttpPost(urlString);
                post.setRequestString(body);
                resp = wrapper.httpClient.execute(target, post);
                if (resp != null && Integer.toString(resp.getStatusCode()).startsWith("2")) {
                    returnString = HttpResponse.convertStreamToString(resp.getContentAsStream());
                }
            } finally {
                if (resp != null) {
                    resp.consumeContent();
                }
            }
        }
        return returnString;
    }

}
