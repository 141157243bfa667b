// Stand-in for ch.boye.httpclientandroidlib.entity.StringEntity (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.StringEntity (httpcore 4.4).
package ch.boye.httpclientandroidlib.entity;

import java.io.UnsupportedEncodingException;

public class StringEntity extends org.apache.http.entity.StringEntity {
	public StringEntity(String string) throws UnsupportedEncodingException {
		super(string);
	}
}
