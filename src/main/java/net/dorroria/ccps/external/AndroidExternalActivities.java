/*
 * Carries out map, directions and browser requests on Android by starting activities from the
 * activity that ActivityRegistry currently holds. Street View support is tested by asking the
 * package manager whether any activity resolves the same intent that enterStreetView starts.
 * Directions start from the locator's best known position, and the in-app browser is shown as a
 * dialog fragment.
 */
package net.dorroria.ccps.external;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.obj.dialog.WebViewDialogFragment;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class AndroidExternalActivities implements ExternalActivities {
	/**
	 * US symbols keep the decimal point a dot whatever the device locale; up to ten fraction
	 * digits are kept without trailing zeros, e.g. 51.5 gives "51.5".
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##########", DecimalFormatSymbols.getInstance(Locale.US));

	protected AndroidExternalActivities() {
	}

	@Override
	public final boolean isStreetViewSupported(final Point location) {
		boolean result = false;
		if (location != null) {
			final PackageManager packageManager = ActivityRegistry.getCurrentInstance().getPackageManager();
			final List<ResolveInfo> list = packageManager.queryIntentActivities(getStreetViewIntent(location), PackageManager.MATCH_DEFAULT_ONLY);
			// Any matching activity counts as support; a null location returns false without a
			// query.
			if (list != null && list.size() > 0) result = true;
		}
		return result;
	}

	@Override
	public final void enterStreetView(final Point location) {
		ActivityRegistry.getCurrentInstance().startActivity(getStreetViewIntent(location));
	}

	private static Intent getStreetViewIntent(Point location) {
		final String lat;
		final String lng;
		// DecimalFormat is not thread-safe, so the shared instance is locked while formatting.
		synchronized (DECIMAL_FORMAT) {
			// Y is used as latitude and x as longitude, e.g. x=-0.12 and y=51.5 give
			// cbll=51.5,-0.12.
			lat = DECIMAL_FORMAT.format(location.getY());
			lng = DECIMAL_FORMAT.format(location.getX());
		}
		final String uri = "google.streetview:cbll=" + lat + "," + lng + "&cbp=1,180,,0,1.0";
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Override
	public final void showDirections(final double latitude, final double longitude) {
		final Location startPoint = LocatorFactory.getLocator().getBestKnownLocation();
		// With no known start location, nothing is started.
		if (startPoint != null) {
			final StringBuilder sb = new StringBuilder();
			// These coordinates use Java's default double text, not DECIMAL_FORMAT.
			sb.append("http://maps.google.com/maps?saddr=").append(startPoint.getLatitude()).append(",").append(startPoint.getLongitude());
			sb.append("&daddr=").append(latitude).append(",").append(longitude);
			final Uri uri = Uri.parse(sb.toString());
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			ActivityRegistry.getCurrentInstance().startActivity(intent);
		}
	}

	@Override
	public final void openUrlInExternalBrowser(String url) {
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ActivityRegistry.getCurrentInstance().startActivity(intent);
	}

	@Override
	public final void openUrlInInternalBrowser(String url, boolean showLocation) {
		final WebViewDialogFragment dialogFragment = WebViewDialogFragment.newInstance(url, showLocation);
		// The dialog is shown with an empty tag on the current activity's fragment manager.
		dialogFragment.show(ActivityRegistry.getCurrentInstance().getFragmentManager(), "");
	}
}
