package net.dorroria.ccps.http;

/**
 * One response header as a name/value pair.
 */
public final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
