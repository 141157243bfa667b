/*
 * Operations for Street View, directions to a coordinate, and opening URLs in an external or
 * in-app browser.
 */
package net.dorroria.ccps.external;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public interface ExternalActivities {
	public boolean isStreetViewSupported(final Point location);

	public void enterStreetView(final Point location);

	public void showDirections(final double latitude, final double longitude);

	public void openUrlInExternalBrowser(String url);

	public void openUrlInInternalBrowser(String url, boolean showLocation);
}
