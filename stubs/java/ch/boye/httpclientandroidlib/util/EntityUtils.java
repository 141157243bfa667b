// Stand-in for ch.boye.httpclientandroidlib.util.EntityUtils (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.util.EntityUtils (httpcore 4.4).
package ch.boye.httpclientandroidlib.util;

import java.io.IOException;

import ch.boye.httpclientandroidlib.HttpEntity;

public final class EntityUtils {
	public static byte[] toByteArray(HttpEntity entity) throws IOException {
		return org.apache.http.util.EntityUtils.toByteArray(entity);
	}

	public static void consume(HttpEntity entity) throws IOException {
		org.apache.http.util.EntityUtils.consume(entity);
	}
}
