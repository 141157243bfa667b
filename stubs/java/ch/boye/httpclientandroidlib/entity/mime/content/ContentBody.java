// Stand-in for ch.boye.httpclientandroidlib.entity.mime.content.ContentBody (httpclientandroidlib, an Android repackaging of Apache HttpClient; not served): hands on to
// org.apache.http.entity.mime.content.ContentBody (httpmime 4.5).
package ch.boye.httpclientandroidlib.entity.mime.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
