/*
 * Checked exception for HTTP failures; only the message-and-code constructor records a status
 * code, and every other constructor leaves responseCode at 0.
 */
package net.dorroria.ccps.http;

public class HttpClientException extends Exception {
	
    private static final long serialVersionUID = 1295662101434792623L;
    private int responseCode;
    
	public HttpClientException() {
		super();
	}
	public HttpClientException(String message) {
		super(message);
	}
	public HttpClientException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}
	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}

}
