// Stand-in for ch.boye.httpclientandroidlib.cookie.Cookie (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// a wrapped org.apache.http.cookie.Cookie (httpclient 4.5).
package ch.boye.httpclientandroidlib.cookie;

public class Cookie {
	private final org.apache.http.cookie.Cookie cookie;

	public Cookie(org.apache.http.cookie.Cookie cookie) {
		this.cookie = cookie;
	}

	public String getName() {
		return cookie.getName();
	}

	public String getValue() {
		return cookie.getValue();
	}

	public String getDomain() {
		return cookie.getDomain();
	}
}
