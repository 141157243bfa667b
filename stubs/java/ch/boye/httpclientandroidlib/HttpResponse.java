// Stand-in for ch.boye.httpclientandroidlib.HttpResponse (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// a response of org.apache.http (httpcore 4.4), wrapped so headers and entity come back as this package's types.
package ch.boye.httpclientandroidlib;

public class HttpResponse {
	private final org.apache.http.HttpResponse response;

	public HttpResponse(org.apache.http.HttpResponse response) {
		this.response = response;
	}

	public org.apache.http.StatusLine getStatusLine() {
		return response.getStatusLine();
	}

	public Header[] getAllHeaders() {
		org.apache.http.Header[] headers = response.getAllHeaders();
		Header[] ret = new Header[headers.length];
		for (int i = 0; i < headers.length; i++) {
			ret[i] = new Header(headers[i].getName(), headers[i].getValue());
		}
		return ret;
	}

	public HttpEntity getEntity() {
		return response.getEntity() == null ? null : new HttpEntity(response.getEntity());
	}
}
