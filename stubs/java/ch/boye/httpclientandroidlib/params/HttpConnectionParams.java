// Stand-in for ch.boye.httpclientandroidlib.params.HttpConnectionParams (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.params.HttpConnectionParams (httpcore 4.4).
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {
	public static void setSoTimeout(HttpParams params, int timeout) {
		org.apache.http.params.HttpConnectionParams.setSoTimeout(params, timeout);
	}
}
