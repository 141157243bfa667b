/*
 * Checks, under Robolectric, that location fixes from the shadowed LocationManager pass through
 * the app's locator to a script callback, and that the locator keeps only fixes it judges better.
 * Location permissions are granted and both the GPS and network providers are enabled before the
 * panel's "Start" function registers its listener and starts the locator. Each simulated fix is
 * followed by Host.idle so that queued callbacks can reach the "Moved" function, which stores the
 * location in Global under "loc".
 */
package net.dorroria.ccps.hardware.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	/**
	 * "Start" gets the locator, registers a listener that calls "Moved", and starts it at "HIGH".
	 * "Moved" receives the location as its loc argument and stores it in Global, which is how the
	 * test sees each delivery.
	 */
	private static final String APP = "<Function id=\"Start\"><Script>local l = LocatorFactory:getLocator();"
			+ " l:requestUpdates(FuntionLocationUpdatedListener:createListener(\"Moved\")); l:startLocator(\"HIGH\");"
			+ "</Script></Function>"
			+ "<Function id=\"Moved\"><Arg name=\"loc\"/><Script>Global:put(\"loc\", loc);</Script></Function>";

	@Test
	public void deviceFixesReachTheScriptListenerOnlyWhenBetter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		PanelScreens.show(APP);
		Functions.callFunction("Start");
		Host.idle(500);
		// No fix has been simulated yet, so after idling the listener must not have fired.
		assertNull(Global.get("loc"));

		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.5, 5f));
		Host.idle(300);
		// The stored value is the app's Location type from this package, not
		// android.location.Location.
		assertEquals(45.5, ((Location) Global.get("loc")).getLatitude(), 1e-9);
		// an older, much less accurate fix is not better and is dropped
		android.location.Location worse = fix(LocationManager.NETWORK_PROVIDER, 46.0, 500f);
		// Subtracting 1000 ms from its timestamp makes this fix one second older than the GPS fix
		// above.
		worse.setTime(worse.getTime() - 1000);
		shadowOf(lm).simulateLocation(worse);
		Host.idle(300);
		assertEquals(45.5, ((Location) Global.get("loc")).getLatitude(), 1e-9);
		// The best known location still matches the first fix, so the rejected fix was not kept
		// anywhere.
		assertEquals(45.5, LocatorFactory.getLocator().getBestKnownLocation().getLatitude(), 1e-9);
		// a script makes the locator forget it
		Host.run("LocatorFactory:getLocator():forgetLocation();");
		assertNull(LocatorFactory.getLocator().getBestKnownLocation());
	}

	/**
	 * Builds a fix with the longitude fixed at -75.7 and the time set to now. Only the provider,
	 * latitude and accuracy change between calls.
	 */
	private static android.location.Location fix(String provider, double lat, float accuracy) {
		android.location.Location l = new android.location.Location(provider);
		l.setLatitude(lat);
		l.setLongitude(-75.7);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
