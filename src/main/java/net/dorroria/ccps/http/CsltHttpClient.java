package net.dorroria.ccps.http;

/**
 * An HTTP client bound to one configuration (host, credentials, certificate).
 */
public interface CsltHttpClient {
    /**
     * Sends the request to the host. Connection and I/O failures are thrown as
     * {@link HttpClientException}.
     * 
     * @param host
     * @param request
     * @return the response
     * @throws HttpClientException
     */
    HttpResponse execute(HttpHost host, HttpRequest request) throws HttpClientException;

    /**
     * Closes the client and its connections.
     */
    void shutdown();
}
