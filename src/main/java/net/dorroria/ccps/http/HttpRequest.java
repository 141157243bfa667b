package net.dorroria.ccps.http;

/**
 * The {@link HttpRequest} interface is implemented by all request objects. It allows callers to add headers
 * to the request, abort the request and set the connection timeout before the request is about to get sent.
 *
 */
public interface HttpRequest {
    /**
     * Add a header to the request using name and value pair
     * 
     * @param headerName
     * @param headerValue
     */
    public void addHeader(String headerName, String headerValue);
    
    /**
     * Sets the request timeout in milliseconds.
     * 
     * @param timeout
     */
    public void setTimeout(final int timeout);
    
    /**
     * Abort the request.
     */
    public void abort();
}
