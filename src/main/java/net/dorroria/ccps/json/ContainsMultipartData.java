package net.dorroria.ccps.json;

import java.util.HashMap;

import net.dorroria.ccps.http.multipart.MultipartContent;

/**
 * Data sent as a multipart request body, one part per key.
 */
public interface ContainsMultipartData {
	public HashMap<String, MultipartContent> getMultpartData();
}
