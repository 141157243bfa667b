// Stand-in for ch.boye.httpclientandroidlib.entity.mime.content.StringBody (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.mime.content.StringBody (httpmime 4.5).
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.UnsupportedEncodingException;

public class StringBody extends org.apache.http.entity.mime.content.StringBody implements ContentBody {
	public StringBody(String text) throws UnsupportedEncodingException {
		super(text);
	}
}
