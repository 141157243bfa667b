// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpPut (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.client.methods.HttpPut (httpclient 4.5); its params are this package's HttpParams.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

public class HttpPut extends org.apache.http.client.methods.HttpPut {
	public HttpPut() {
		setParams(new BasicHttpParams());
	}

	public HttpPut(String uri) {
		super(uri);
		setParams(new BasicHttpParams());
	}

	@Override
	public HttpParams getParams() {
		return (HttpParams) super.getParams();
	}
}
