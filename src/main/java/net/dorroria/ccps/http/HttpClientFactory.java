/*
 * Pluggable factory for HTTP hosts, clients and request objects: each static method forwards to
 * the matching protected abstract method on the single instance held in IMPL, so callers such as
 * FileDownloader and HttpClient never name a concrete implementation.
 */
package net.dorroria.ccps.http;

import net.dorroria.ccps.script.PKCS12;

public abstract class HttpClientFactory {

    /**
     * Must be assigned a concrete subclass before any static method runs; while it is null every
     * static call fails with a NullPointerException.
     */
    public static HttpClientFactory IMPL = null;

    public static HttpHost createHttpHost(String url) {
        return IMPL._createHttpHost(url);
    }

    public static CsltHttpClient createHttpClient(HttpHost host) {
        return IMPL._createHttpClient(host);
    }

    /**
     * Client variants cover plain, username/password and PKCS12 certificate access; choosing among
     * them is left to the callers.
     */
    public static CsltHttpClient createBasicAuthHttpClient(HttpHost host, String username, String password) {
        return IMPL._createBasicAuthHttpClient(host, username, password);
    }

    public static CsltHttpClient createPKIHttpClient(HttpHost host, PKCS12 cert) {
        return IMPL._createPKIHttpClient(host, cert);
    }

    public static HttpGet createHttpGet(String url) {
        return IMPL._createHttpGet(url);
    }

    public static HttpPost createHttpPost(String url) {
        return IMPL._createHttpPost(url);
    }

    public static HttpDelete createHttpDelete(String url) {
        return IMPL._createHttpDelete(url);
    }

    public static HttpPut createHttpPut(String url) {
        return IMPL._createHttpPut(url);
    }

    public static LargeFileDownloader createLargeFileDownloader(String callbackId, String location) {
        return IMPL._createLargeFileDownloader(callbackId, location);
    }

    /**
     * Subclasses supply the real behaviour here; each hook receives its arguments unchanged from
     * the public static method of the same name without the underscore.
     */
    protected abstract HttpHost _createHttpHost(String url);

    protected abstract CsltHttpClient _createHttpClient(HttpHost host);

    protected abstract CsltHttpClient _createBasicAuthHttpClient(HttpHost host, String username, String password);

    protected abstract CsltHttpClient _createPKIHttpClient(HttpHost host, PKCS12 cert);

    protected abstract HttpGet _createHttpGet(String url);

    protected abstract HttpPost _createHttpPost(String url);

    protected abstract HttpDelete _createHttpDelete(String url);

    protected abstract HttpPut _createHttpPut(String url);

    protected abstract LargeFileDownloader _createLargeFileDownloader(String callbackId, String location);
}
