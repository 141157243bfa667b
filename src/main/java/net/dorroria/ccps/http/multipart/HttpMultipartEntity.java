/*
 * Holds multipart parts by name in a LinkedHashMap, so insertion order is kept.
 */
package net.dorroria.ccps.http.multipart;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpMultipartEntity { public Map<String, MultipartContent> content = new LinkedHashMap<String, MultipartContent>(); }
