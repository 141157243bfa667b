// Stand-in for ch.boye.httpclientandroidlib.entity.ByteArrayEntity (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.ByteArrayEntity (httpcore 4.4).
package ch.boye.httpclientandroidlib.entity;

public class ByteArrayEntity extends org.apache.http.entity.ByteArrayEntity {
	public ByteArrayEntity(byte[] b) {
		super(b);
	}
}
