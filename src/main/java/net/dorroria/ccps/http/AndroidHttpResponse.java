package net.dorroria.ccps.http;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Response from a server when making an HTTP request.
 * 
 * This is a light wrapper on httpclientandroidlib's HttpResponse.
 * 
 */
public final class AndroidHttpResponse extends HttpResponse {
	private ch.boye.httpclientandroidlib.HttpResponse httpResponse;

	protected AndroidHttpResponse(final ch.boye.httpclientandroidlib.HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	/**
	 * Returns the status code of this response.
	 * 
	 * @return the status code of this response.
	 */
	@Override
	public final int getStatusCode() {
		// A missing status line is reported as 0, which no real HTTP status uses.
		return ((httpResponse.getStatusLine() != null) ? httpResponse.getStatusLine().getStatusCode() : 0);
	}

	/**
	 * Returns the reason phrase of this response.
	 * 
	 * @return the reason phrase of this response, or null 
	 */
	@Override
	public final String getReasonPhrase() {
		return ((httpResponse.getStatusLine() != null) ? httpResponse.getStatusLine().getReasonPhrase() : null);
	}

	/**
	 * Returns all the headers of this response.
	 * 
	 * @return all the headers of this response
	 */
	@Override
	public final HttpHeader[] getAllHeaders() {
		// Each header is copied as a name/value pair. A null header array stays null, and an empty
		// one gives an empty array.
		final Header[] headers = httpResponse.getAllHeaders();
		final HttpHeader[] ret;
		if (headers == null) {
			ret = null;
		} else {
			ret = new HttpHeader[headers.length];
			for (int i=0; i<headers.length; i++) {
				ret[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
			}
		}
		return ret;
	}

	/**
	 * Tells the length of the content, if known.

	 * @return  the number of bytes of the content, 0 if there is no content, or
	 *          a negative number if unknown. If the content length is known
	 *          but exceeds {@link java.lang.Long#MAX_VALUE Long.MAX_VALUE},
	 *          a negative number is returned.
	 */
	@Override
	public final long getContentLength() {
		// No entity gives 0, the same as an empty body. A negative value means the length is
		// unknown.
		return ((httpResponse.getEntity() != null) ? httpResponse.getEntity().getContentLength() : 0);
	}

	/**
	 * Get the response as a stream.
	 * 
	 * @return  the entity content as a stream, or null
	 *          if there is no content
	 * @throws IOException Signals a failure to create the content byte array or stream.
	 */
	@Override
	public final InputStream getContentAsStream() throws IOException {
		return ((httpResponse.getEntity() != null) ? httpResponse.getEntity().getContent() : null);
	}

	/**
	 * Get the response as a byte array.
	 * 
	 * @return  the entity content as a byte[], or null
	 *          if there is no content
	 * @throws IOException Signals a failure to create the content byte array or stream.
	 */
	@Override
	public final byte[] getContentAsByteArray() throws IOException {
		// Reads the whole body into memory, so large responses belong in getContentAsStream().
		return ((httpResponse.getEntity() != null) ? EntityUtils.toByteArray(httpResponse.getEntity()) : null);
	}

	@Override
	public final void consumeContent() {
		// Consuming the entity lets the connection be reused. IOException is ignored so this call
		// never throws.
		if (httpResponse.getEntity() != null) {
			final HttpEntity entity = httpResponse.getEntity();
			try {
				EntityUtils.consume(entity);
			} catch (final IOException e) {
				// Nothing to do
			}
		}
	}
}
