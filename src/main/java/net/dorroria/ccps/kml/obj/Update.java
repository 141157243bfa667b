/*
 * Mutable holder for one target href string, held by NetworkLinkControl; null until set.
 */
package net.dorroria.ccps.kml.obj;

public final class Update {
	public String targetHref = null;
	
	public Update() {
	}
}
