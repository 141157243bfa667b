/*
 * Mutable result of the JsonHelper sends: a success flag plus the body or a "code - reason" text.
 */
package net.dorroria.ccps.json;

public final class SendResponse {
	public boolean success = false;
	public String response = null;
}
