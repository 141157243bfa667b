/*
 * Copies a parsed org.json tree into ArrayList and HashMap instances. convertValue recurses
 * through nested arrays and objects, and every other value is kept as it is. Array order is
 * preserved, but a map does not keep the order of the object's keys.
 */
package net.dorroria.ccps.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns parsed JSON into plain Lists and Maps that scripts can loop over and read by key.
 * JSON null becomes null.
 */
public final class JSONConverter {
	private JSONConverter() {
	}

	public static List<Object> convert(JSONArray array) throws JSONException {
		final List<Object> result = new ArrayList<Object>(array.length());
		for (int i = 0; i < array.length(); i++) {
			result.add(convertValue(array.get(i)));
		}
		return result;
	}

	public static Map<String, Object> convert(JSONObject object) throws JSONException {
		final Map<String, Object> result = new HashMap<String, Object>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			final String key = keys.next();
			result.put(key, convertValue(object.get(key)));
		}
		return result;
	}

	/**
	 * Example: {"a":[1,null]} becomes a map in which "a" maps to a list of 1 and null.
	 */
	private static Object convertValue(Object value) throws JSONException {
		if (value instanceof JSONArray) {
			return convert((JSONArray) value);
		} else if (value instanceof JSONObject) {
			return convert((JSONObject) value);
		}
		// JSONObject.NULL is a sentinel object rather than Java null, so it has to be compared and
		// replaced here.
		return value == JSONObject.NULL ? null : value;
	}
}
