/*
 * Converts a value between units using a fixed table of multipliers, keyed by the two lower-cased
 * unit names joined together.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

public class UnitUtils {

	/**
	 * Each entry means one first unit equals factor second units. The reverse direction is found
	 * by dividing, so each pair needs only one entry, and there is no chaining through a third
	 * unit.
	 */
	private static Map<String, Double> conversionMap = new HashMap<String, Double>();

	static {
		conversionMap.put("milesmeters", 1609.344);
		conversionMap.put("kilometersmeters", 1000.0);

		conversionMap.put("mileskilometers", 1.609344);
	}

	@ScriptCallable
	public static Double convertUnit(String fromUnits, String toUnits, Double value) throws CCPSConversionException {
		fromUnits = fromUnits.toLowerCase();
		toUnits = toUnits.toLowerCase();

		if (value == null) {
			throw new CCPSConversionException("Value must not be null");
		} else {
			if (!toUnits.equalsIgnoreCase(fromUnits)) {
				if (conversionMap.containsKey(fromUnits + toUnits)) {
					return value * conversionMap.get(fromUnits + toUnits);
				} else if (conversionMap.containsKey(toUnits + fromUnits)) {
					return value / conversionMap.get(toUnits + fromUnits);
				} else {
					throw new CCPSConversionException("Conversion from " + fromUnits + " to " + toUnits + " is undefined");
				}
			} else {
				return value;
			}
		}
	}

}
