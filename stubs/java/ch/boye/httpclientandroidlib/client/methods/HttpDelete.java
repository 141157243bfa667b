// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpDelete (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.client.methods.HttpDelete (httpclient 4.5); its params are this package's HttpParams.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

public class HttpDelete extends org.apache.http.client.methods.HttpDelete {
	public HttpDelete() {
		setParams(new BasicHttpParams());
	}

	public HttpDelete(String uri) {
		super(uri);
		setParams(new BasicHttpParams());
	}

	@Override
	public HttpParams getParams() {
		return (HttpParams) super.getParams();
	}
}
