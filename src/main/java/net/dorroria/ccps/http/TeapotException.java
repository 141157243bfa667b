/*
 * A payload-free HttpClientException subtype, told apart only by its type.
 */
package net.dorroria.ccps.http;

public final class TeapotException extends HttpClientException { private static final long serialVersionUID = 3098675272047670638L; }
