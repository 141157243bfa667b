/*
 * Holds one server sync reply: a response code, a request id and a data type as package-visible
 * fields, plus a message that scripts read through getMessage.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

class ServerSyncResponse {

	ResponseCodeType responseCode;
	String requestId;
	String dataType;

	private String message;

	public ServerSyncResponse(ResponseCodeType responseCode, String requestId, String message, String dataType) {
		this.responseCode = responseCode;
		this.requestId = requestId;
		this.message = message;
		this.dataType = dataType;
	}

	@ScriptCallable
	public String getMessage() {
		return message;
	}

}
