/*
 * Checks that ReverseGeocoder names a point from the device geocoder's address when that address
 * is near, and gives nil for a farther one. The Service shadow replaces Geocoder for the whole
 * class and answers every lookup with the static answer field, so the test sets answer before each
 * call of the script function Where, which stores the result in the global r.
 */
package net.dorroria.ccps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReverseGeocoderTest.Service.class)
public class ReverseGeocoderTest {

	/**
	 * Shared by the test and the shadow; it must be set before a lookup, since the shadow returns
	 * it as it is.
	 */
	static Address answer;

	/** The device's geocoding service: answers every lookup with one address. */
	@Implements(Geocoder.class)
	public static class Service {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return Collections.singletonList(answer);
		}
	}

	private static Address address(double lat, double lon) {
		Address a = new Address(Locale.CANADA);
		a.setFeatureName("12");
		a.setAddressLine(0, "12 Sparks Street");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	@Test
	public void namesTheNearbyAddressAndIgnoresAFarOne() throws Exception {
		PanelScreens.show("<Function id=\"Where\"><Script>local r = ReverseGeocoder:reverseGeocode("
				+ "GeometryUtils:createNewPointFromDecimal(45.4215, -75.6972), 2000); Global:put(\"r\", r);</Script></Function>");
		// 0.0001 degree off in each direction; the address line becomes the result's name.
		answer = address(45.4216, -75.6973); // about 14 m away
		Functions.callFunction("Where");
		assertEquals("12 Sparks Street", ((ReverseGeocodeResult) Global.get("r")).getName());
		// 0.0085 degree further north; the script stores nil, so Global.get gives null.
		answer = address(45.43, -75.6972); // about 950 m away
		Functions.callFunction("Where");
		assertNull(Global.get("r"));
	}
}
