package net.dorroria.ccps.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Contains static helper methods for dealing with HttpRequest(s)
 * @see HttpRequest
 *
 */
public class HTTPRequestHelper {

	private final static Logger LOG = LoggerFactory.IMPL;

	/**
	 * Encode a url using UTF-8 encoding.
	 * 
	 * @param url The url string to encode
	 * @return The encoded url string
	 */
	@ScriptCallable
	public static String urlEncode(String url){
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.errorShowAlert(HTTPRequestHelper.class, "Failed to encode url: "+url, e);
		}
		return null;
	}

}
