// Stand-in for ch.boye.httpclientandroidlib.params.BasicHttpParams (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.params.BasicHttpParams (httpcore 4.4), which HttpClient 4.5 still reads per request.
package ch.boye.httpclientandroidlib.params;

public class BasicHttpParams extends org.apache.http.params.BasicHttpParams implements HttpParams {
	private static final long serialVersionUID = 1L;
}
