/*
 * Builds plain HashMap dictionaries for scripts and converts them to org.json objects by walking
 * nested maps and collections recursively.
 */
package net.dorroria.ccps.script;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryUtils {

	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static Map<String, Object> createNewDictionary() {
		return new HashMap<String, Object>();
	}

	@ScriptCallable
	public static JSONObject dictionaryAsJson(Map<String, Object> dictionary) {
		JSONObject jsonObject = null;
		try {
			// A null dictionary passes through determineJson unchanged and yields null without an
			// alert; any exception during conversion is logged with an alert and also yields null.
			jsonObject = (JSONObject) determineJson(dictionary);
		} catch (Exception e) {
			LOG.errorShowAlert(DictionaryUtils.class, "Failed to create Json from dictionary.", e);
		}
		return jsonObject;
	}

	/**
	 * Collections become JSONArray and Maps become JSONObject, with recursion into their elements;
	 * other values, including null, are returned as they are, so {a=[1, {b=2}]} becomes
	 * {"a":[1,{"b":2}]}.
	 */
	private static Object determineJson(Object objIn) throws JSONException {
		Object result = objIn;
		if (objIn instanceof Collection) {
			Collection<?> collection = (Collection<?>) objIn;
			JSONArray array = new JSONArray();
			result = array;
			for (Object colVal : collection) {
				array.put(determineJson(colVal));
			}
		} else if (objIn instanceof Map) {
			Map<String, ?> map = (Map<String, ?>) objIn;
			JSONObject jsonObject = new JSONObject();
			for (String key : map.keySet()) {
				// With org.json, putting a null value removes the key, so map entries whose value
				// is null are left out of the result.
				jsonObject.put(key, determineJson(map.get(key)));
			}
			result = jsonObject;
		}
		return result;
	}

}
