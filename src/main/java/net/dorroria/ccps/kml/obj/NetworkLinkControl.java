package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML network link control.
 *
 */
public final class NetworkLinkControl {
	/**
	 * Every value is kept as unparsed text, so periods, lengths and expiry must be converted by
	 * whoever reads them.
	 */
	public String minRefreshPeriod = null;
	public String maxSessionLength = null;
	public String cookie = null;
	public String message = null;
	public String linkName = null;
	public String linkDescription = null;
	public String linkSnippet = null;
	public String expires = null;
	public String maxLines = null;
	public Update update = null;
	
	
	public NetworkLinkControl() {
		// Empty constructor
	}
}
