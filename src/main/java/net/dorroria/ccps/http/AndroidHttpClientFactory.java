/*
 * Builds the Android versions of the HTTP host, client, request and downloader types for
 * HttpClientFactory. A host is parsed from a URL string, and each client wraps a host after
 * casting it to AndroidHttpHost. Each request type gets a URL-less instance when the URL is null
 * or blank.
 */
package net.dorroria.ccps.http;

import java.net.MalformedURLException;
import java.net.URL;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.PKCS12;

/**
 * Creates instances of Android-specific implementations of HTTP classes.
 * 
 * @see AndroidHttpClient
 * @see AndroidHttpDelete
 * @see AndroidHttpGet
 * @see AndroidHttpHost
 * @see AndroidHttpPost
 * @see AndroidHttpPut
 * @see AndroidHttpResponse
 * 
 */
public final class AndroidHttpClientFactory extends HttpClientFactory {
	private static final Logger LOG = LoggerFactory.IMPL;
	
	@Override
	protected final HttpHost _createHttpHost(final String serverUrl) {
		// Stays null, and is returned as null, when the URL is null, blank or malformed.
		HttpHost httpHost = null;
		try {
			if (serverUrl != null && !serverUrl.trim().equals("")) {
				URL url = new URL(serverUrl);
				int tempPort = url.getPort();
				// URL.getPort returns -1 when no port is written, so the scheme default takes its
				// place; an https URL without a port yields 443, and an http one yields 80.
				if (tempPort == -1){
					tempPort = url.getDefaultPort();
				}
				httpHost = new AndroidHttpHost(new ch.boye.httpclientandroidlib.HttpHost(
						url.getHost(),
						tempPort,
						url.getProtocol()));
			}
		} catch (MalformedURLException e) {
			// A malformed URL is logged with an alert instead of being thrown, so callers receive
			// a null host.
			LOG.errorShowAlert(HttpClient.class, "Failed to getHttpHostFromServerUrl. ", e);
		}
		return httpHost;
	}

	@Override
	protected final CsltHttpClient _createHttpClient(final HttpHost host) {
		// The cast requires a host made by _createHttpHost; any other HttpHost implementation
		// throws ClassCastException, and the same holds for the two clients below.
		return new AndroidHttpClient((AndroidHttpHost) host);
	}

	@Override
	protected final CsltHttpClient _createBasicAuthHttpClient(final HttpHost host, final String username, final String password) {
		return new AndroidHttpClient((AndroidHttpHost) host, username, password);
	}

	@Override
	protected final CsltHttpClient _createPKIHttpClient(final HttpHost host, final PKCS12 pkcs12Cert) {
		return new AndroidHttpClient((AndroidHttpHost) host, pkcs12Cert);
	}

	@Override
	protected final HttpGet _createHttpGet(final String url) {
		// A null or blank URL, checked after trimming, yields a request with no URI. The PUT, POST
		// and DELETE factories below follow the same rule.
		if (url != null && !url.trim().equals("")) {
			return new AndroidHttpGet(url);
		} else {
			return new AndroidHttpGet();
		}
	}

	@Override
	protected final HttpPost _createHttpPost(final String url) {
		if (url != null && !url.trim().equals("")) {
			return new AndroidHttpPost(url);
		} else {
			return new AndroidHttpPost();
		}
	}

	@Override
	protected final HttpDelete _createHttpDelete(final String url) {
		if (url != null && !url.trim().equals("")) {
			return new AndroidHttpDelete(url);
		} else {
			return new AndroidHttpDelete();
		}
	}

	@Override
	protected final HttpPut _createHttpPut(final String url) {
		if (url != null && !url.trim().equals("")) {
			return new AndroidHttpPut(url);
		} else {
			return new AndroidHttpPut();
		}
	}

	@Override
	protected final LargeFileDownloader _createLargeFileDownloader(final String callbackId, final String downloadedFilePathAsString) {
		return new AndroidLargeFileDownloader(callbackId, downloadedFilePathAsString);
	}

}
