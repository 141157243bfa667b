package net.dorroria.ccps.http.multipart;

public final class StringMultipartContent extends MultipartContent { public StringMultipartContent(String content) { super(null); this.content = content; } public String content; } // mimeType MUST always be null!
