/*
 * Marker type for POST requests, which carry a request entity.
 */
package net.dorroria.ccps.http;

public interface HttpPost extends HttpEntityEnclosingRequest {
}
