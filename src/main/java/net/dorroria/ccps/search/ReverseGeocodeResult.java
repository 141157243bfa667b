/*
 * Builds a display name from an Android Address returned by reverse geocoding.
 */
package net.dorroria.ccps.search;

import android.location.Address;

import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;

final class ReverseGeocodeResult {
	private static final Pattern ONLY_STREET_NUMBER = Pattern.compile("^\\d+[a-zA-Z]*$");
	private final Address address;

	public ReverseGeocodeResult(final Address address) {
		this.address = address;
	}

	@ScriptCallable
	public final String getName() {
		String name = address.getFeatureName();

		// getMaxAddressLineIndex() is -1 when there are no address lines
		if (address.getMaxAddressLineIndex() >= 0) {
			String addressLine1 = address.getAddressLine(0);
			// A missing feature name, or one that is only a street number such as "12" or "12b",
			// gives way to the first address line. So does a name that the line begins with, such
			// as "Main St" in "Main St 5".
			if (name == null || ONLY_STREET_NUMBER.matcher(name).matches()) {
				name = addressLine1;
			} else if (addressLine1.startsWith(name)) {
				name = addressLine1;
			}
		}

		return name;
	}
}
