// Stand-in for ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.mime.content.InputStreamBody (httpmime 4.5).
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.InputStream;

public class InputStreamBody extends org.apache.http.entity.mime.content.InputStreamBody implements ContentBody {
	public InputStreamBody(InputStream in, String mimeType, String filename) {
		super(in, mimeType, filename);
	}
}
