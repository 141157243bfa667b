// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpPost (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.client.methods.HttpPost (httpclient 4.5); its params are this package's HttpParams.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

public class HttpPost extends org.apache.http.client.methods.HttpPost {
	public HttpPost() {
		setParams(new BasicHttpParams());
	}

	public HttpPost(String uri) {
		super(uri);
		setParams(new BasicHttpParams());
	}

	@Override
	public HttpParams getParams() {
		return (HttpParams) super.getParams();
	}
}
