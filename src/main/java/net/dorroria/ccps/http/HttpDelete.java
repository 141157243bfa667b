/*
 * Marker type for DELETE requests; it adds nothing to HttpRequest.
 */
package net.dorroria.ccps.http;

public interface HttpDelete extends HttpRequest {
}
