// Stand-in for ch.boye.httpclientandroidlib.Header (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.message.BasicHeader (httpcore 4.4).
package ch.boye.httpclientandroidlib;

public class Header extends org.apache.http.message.BasicHeader {
	private static final long serialVersionUID = 1L;

	public Header(String name, String value) {
		super(name, value);
	}
}
