/*
 * Base for multipart parts; subclasses pass their MIME type to the constructor.
 */
package net.dorroria.ccps.http.multipart;

public abstract class MultipartContent { protected MultipartContent(String mimeType) { this.mimeType = mimeType; } public String mimeType; }
