/*
 * Adapts the library's GET request to this package's HttpGet and adds a setter for the socket read
 * timeout.
 */
package net.dorroria.ccps.http;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

/**
 * An HTTP GET to be used in an HTTP request.
 */
public final class AndroidHttpGet extends ch.boye.httpclientandroidlib.client.methods.HttpGet implements HttpGet {

	protected AndroidHttpGet() {
		super();
	}

	protected AndroidHttpGet(final String url) {
		super(url);
	}

	/* (non-Javadoc)
	 * @see net.dorroria.ccps.http.Request#setTimeout(int)
	 */
	@Override
	public final void setTimeout(final int timeoutInMilliseconds) {
		// When the request has no params object, one is created and attached first, so the timeout
		// is stored on the request itself; the value is in milliseconds.
		HttpParams requestParams = this.getParams();
		if (requestParams == null) {
			requestParams = new BasicHttpParams();
			this.setParams(requestParams);
		}
		HttpConnectionParams.setSoTimeout(requestParams, timeoutInMilliseconds);
	}
}
