/*
 * Marker type for PUT requests, which carry a request entity.
 */
package net.dorroria.ccps.http;

public interface HttpPut extends HttpEntityEnclosingRequest {
}
