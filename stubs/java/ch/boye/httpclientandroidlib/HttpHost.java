// Stand-in for ch.boye.httpclientandroidlib.HttpHost (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.HttpHost of httpcore 4.4 (a final class, so wrapped).
package ch.boye.httpclientandroidlib;

public final class HttpHost {
	private final org.apache.http.HttpHost host;

	public HttpHost(String hostname, int port, String scheme) {
		host = new org.apache.http.HttpHost(hostname, port, scheme);
	}

	public String getHostName() {
		return host.getHostName();
	}

	public String toHostString() {
		return host.toHostString();
	}

	public String toURI() {
		return host.toURI();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HttpHost && host.equals(((HttpHost) obj).host);
	}

	@Override
	public int hashCode() {
		return host.hashCode();
	}
}
