/*
 * Adapts the library's POST request to this package's HttpPost, adding a socket timeout setter and
 * body setters for a string, raw bytes or a multipart form. The static multipart converter is
 * shared with AndroidHttpPut and turns each named string or input-stream part into the library's
 * MIME body types.
 */
package net.dorroria.ccps.http;

import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;
import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.dorroria.ccps.http.multipart.HttpMultipartEntity;
import net.dorroria.ccps.http.multipart.InputStreamMultipartContent;
import net.dorroria.ccps.http.multipart.MultipartContent;
import net.dorroria.ccps.http.multipart.StringMultipartContent;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * An HTTP POST to be used in an HTTP request.
 */
public class AndroidHttpPost extends ch.boye.httpclientandroidlib.client.methods.HttpPost implements HttpPost {
	private static final Logger LOG = LoggerFactory.IMPL;

	protected AndroidHttpPost() {
		super();
	}
	
	protected AndroidHttpPost(final String url) {
		super(url);
	}

	/* (non-Javadoc)
	 * @see net.dorroria.ccps.http.Request#setTimeout(int)
	 */
	@Override
	public final void setTimeout(final int timeoutInMilliseconds) {
		// When the request has no params object, one is created and attached first, so the socket
		// timeout, in milliseconds, is stored on the request.
		HttpParams requestParams = this.getParams();
		if (requestParams == null) {
			requestParams = new BasicHttpParams();
			this.setParams(requestParams);
		}
		HttpConnectionParams.setSoTimeout(requestParams, timeoutInMilliseconds);
	}

	@Override
	public final void setRequestString(final String requestString) {
		try {
			// Each body setter replaces any entity set before it. An unsupported encoding is
			// logged, and the previous entity stays in place.
			super.setEntity(new StringEntity(requestString));
		} catch (final UnsupportedEncodingException e) {
			LOG.error(AndroidHttpPost.class, e.getMessage(), e);
		}
	}

	@Override
	public final void setRequestBytes(final byte[] requestBytes) {
		super.setEntity(new ByteArrayEntity(requestBytes));
	}
	
	@Override
	public final void setMultipartEntity(final HttpMultipartEntity multipartEntity) {
		super.setEntity(toMultipartEntity(multipartEntity));
	}
	
	/**
	 * Converts an instance of {@link net.dorroria.ccps.http.multipart.HttpMultipartEntity} to
	 * an instance of ch.boye.httpclientandroidlib.entity.mime.MultipartEntity.
	 * 
	 * @param multipartEntity
	 * @return
	 */
	protected static MultipartEntity toMultipartEntity(final HttpMultipartEntity multipartEntity) {
		final MultipartEntity multipartEntityObject = new MultipartEntity();
		// Parts are added under their map keys in the map's iteration order, read straight from
		// the entity's content field.
		for (final Map.Entry<String, MultipartContent> entry: multipartEntity.content.entrySet()) {
			final MultipartContent content = entry.getValue();
			ContentBody contentBody;
			try {
				// Only string and input-stream parts are converted; any other MultipartContent
				// type is skipped without a log entry.
				if (content instanceof StringMultipartContent) {
					contentBody = new StringBody(((StringMultipartContent) content).content);
				} else if (content instanceof InputStreamMultipartContent) {
					final InputStreamMultipartContent inputStreamMultipartContent = (InputStreamMultipartContent) content;
					// The stream is wrapped here with its MIME type and file name, not read.
					contentBody = new InputStreamBody(inputStreamMultipartContent.content,
									inputStreamMultipartContent.mimeType,
									inputStreamMultipartContent.filename);
				} else {
					continue;
				}
			} catch (final Exception e) {
				// A part whose body cannot be built is logged and dropped, and the remaining parts
				// are still added.
				LOG.error(AndroidHttpPost.class, e.getMessage(), e);
				continue;
			}
			multipartEntityObject.addPart(entry.getKey(), contentBody);
		}
		return multipartEntityObject;
	}
}
