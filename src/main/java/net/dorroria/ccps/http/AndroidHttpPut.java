/*
 * Adapts the library's PUT request to this package's HttpPut, with the same timeout and body
 * setters as AndroidHttpPost, and reuses its multipart converter.
 */
package net.dorroria.ccps.http;

import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.UnsupportedEncodingException;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * An HTTP PUT to be used in an HTTP request.
 */
public final class AndroidHttpPut extends ch.boye.httpclientandroidlib.client.methods.HttpPut implements HttpPut {
	protected AndroidHttpPut() {
		super();
	}
	
	protected AndroidHttpPut(final String url) {
		super(url);
	}

	/* (non-Javadoc)
	 * @see net.dorroria.ccps.http.Request#setTimeout(int)
	 */
	@Override
	public final void setTimeout(final int timeoutInMilliseconds) {
		// A params object is created and attached when absent, so the socket timeout, in
		// milliseconds, is stored on the request.
		HttpParams requestParams = this.getParams();
		if (requestParams == null) {
			requestParams = new BasicHttpParams();
			this.setParams(requestParams);
		}
		HttpConnectionParams.setSoTimeout(requestParams, timeoutInMilliseconds);
	}

	@Override
	public final void setRequestString(final String requestString) {
		try {
			// Replaces any earlier entity. An unsupported encoding is logged and leaves the
			// earlier entity unchanged.
			super.setEntity(new StringEntity(requestString));
		} catch (final UnsupportedEncodingException e) {
			LoggerFactory.IMPL.error(AndroidHttpPost.class, e.getMessage(), e);
		}
	}

	@Override
	public final void setRequestBytes(final byte[] requestBytes) {
		super.setEntity(new ByteArrayEntity(requestBytes));
	}
	
	@Override
	public final void setMultipartEntity(final HttpMultipartEntity multipartEntity) {
		// Uses AndroidHttpPost's converter, so multipart PUT and POST bodies are built the same
		// way, including which parts are dropped.
		super.setEntity(AndroidHttpPost.toMultipartEntity(multipartEntity));
	}
}
