// Stand-in for ch.boye.httpclientandroidlib.entity.mime.MultipartEntity (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.mime.MultipartEntity (httpmime 4.5), whose addPart takes this package's ContentBody.
package ch.boye.httpclientandroidlib.entity.mime;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
