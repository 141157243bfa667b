// Stand-in for ch.boye.httpclientandroidlib.params.HttpParams (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.params.HttpParams (httpcore 4.4).
package ch.boye.httpclientandroidlib.params;

public interface HttpParams extends org.apache.http.params.HttpParams {
}
