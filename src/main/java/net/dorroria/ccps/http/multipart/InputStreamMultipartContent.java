/*
 * A multipart part carrying a stream, its MIME type and a file name, all set at construction.
 */
package net.dorroria.ccps.http.multipart;

import java.io.InputStream;

public final class InputStreamMultipartContent extends MultipartContent { public InputStreamMultipartContent(String mimeType, InputStream content, String filename) { super(mimeType); this.content = content; this.filename = filename; } public InputStream content; public String filename; }
