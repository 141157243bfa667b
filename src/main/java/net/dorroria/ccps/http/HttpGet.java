/*
 * Marker type for GET requests; it adds nothing to HttpRequest.
 */
package net.dorroria.ccps.http;

public interface HttpGet extends HttpRequest {
}
