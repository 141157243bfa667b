// Stand-in for ch.boye.httpclientandroidlib.client.CookieStore (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// a wrapped org.apache.http.client.CookieStore (httpclient 4.5).
package ch.boye.httpclientandroidlib.client;

import java.util.ArrayList;
import java.util.List;

import ch.boye.httpclientandroidlib.cookie.Cookie;

public class CookieStore {
	private final org.apache.http.client.CookieStore store;

	public CookieStore(org.apache.http.client.CookieStore store) {
		this.store = store;
	}

	public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (org.apache.http.cookie.Cookie cookie : store.getCookies()) {
			cookies.add(new Cookie(cookie));
		}
		return cookies;
	}
}
