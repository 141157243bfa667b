package net.dorroria.ccps.http;

/**
 * Helper class to wrap a client with stored credentials.
 *
 */
public final class BasicAuthHttpClientWrapper {

    public CsltHttpClient httpClient;
    String username;
    String password;

    public BasicAuthHttpClientWrapper(CsltHttpClient client, String username, String password) {
        this.httpClient = client;
        this.username = username;
        this.password = password;
    }
}
