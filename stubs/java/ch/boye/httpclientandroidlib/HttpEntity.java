// Stand-in for ch.boye.httpclientandroidlib.HttpEntity (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// the wrapped org.apache.http.HttpEntity (httpcore 4.4).
package ch.boye.httpclientandroidlib;

public class HttpEntity extends org.apache.http.entity.HttpEntityWrapper {
	public HttpEntity(org.apache.http.HttpEntity entity) {
		super(entity);
	}
}
