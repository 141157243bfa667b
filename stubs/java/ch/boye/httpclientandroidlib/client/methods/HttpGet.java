// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpGet (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.client.methods.HttpGet (httpclient 4.5); its params are this package's HttpParams.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

public class HttpGet extends org.apache.http.client.methods.HttpGet {
	public HttpGet() {
		setParams(new BasicHttpParams());
	}

	public HttpGet(String uri) {
		super(uri);
		setParams(new BasicHttpParams());
	}

	@Override
	public HttpParams getParams() {
		return (HttpParams) super.getParams();
	}
}
