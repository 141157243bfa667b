/*
 * Script-callable boolean helpers that treat missing values as false rather than failing. The
 * array forms of and/or, toBool and the one-argument getObjectAsBoolean all go through the
 * two-argument getObjectAsBoolean, so its rules for Strings, Integers and unrecognised values
 * decide every loose conversion here.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Provides helper functions applicable to boolean and Logic.
 */
public class BooleanUtils {

	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static Boolean and(Boolean object1, Boolean object2) {
		// A null operand makes the result false, so and(null, true) is false.
		if (object1 == null || object2 == null) {
			return false;
		}
		return object1 && object2;
	}

	@ScriptCallable
	public static Boolean and(Object[] values) {
		// Stops at the first element that converts to false; an empty array yields true.
		for (Object object : values) {
			boolean value = getObjectAsBoolean(object);
			if (!value) {
				return false;
			}
		}
		return true;
	}

	@ScriptCallable
	public static Boolean or(Boolean object1, Boolean object2) {
		boolean rval = false;
		// Null counts as false: or(null, true) is true and or(null, null) is false.
		if (object1 == null) {
			if (object2 != null) {
				rval = object2;
			}
		} else if (object2 != null) {
			rval = object1 || object2;
		} else {
			rval = object1;
		}
		return rval;
	}

	@ScriptCallable
	public static Boolean or(Object[] values) {
		// Stops at the first element that converts to true; an empty array yields false.
		for (Object object : values) {
			boolean value = getObjectAsBoolean(object);
			if (value) {
				return true;
			}
		}
		return false;
	}

	@ScriptCallable
	public static Boolean getObjectAsBoolean(Object value) {
		return getObjectAsBoolean(value, null);
	}

	@ScriptCallable
	public static Boolean getObjectAsBoolean(Object value, Object debugObj) {
		if (value != null) {
			if (value instanceof Boolean) {
				return (Boolean) value;
			} else if (value instanceof String) {
				String string = (String) value;
				// The value is trimmed before comparing, so " TRUE " and "1" give true, while
				// "yes" gives false without any warning.
				return ("1".equals(string.trim()) || "true".equalsIgnoreCase(string.trim())) ? true : false;
			} else if (value instanceof Integer) {
				// Only exactly 1 is true, so 2 gives false; other number types such as Long fall
				// through to the warning and give false.
				return ((Integer) value).equals(1);
			}
		}
		LOG.warn(BooleanUtils.class,
				"If clause evaluated to null, returning false." + (debugObj != null ? " Details:\n" + debugObj.toString() : ""));
		return false;
	}

	@ScriptCallable
	public static Boolean toBool(Object object) {
		return getObjectAsBoolean(object);
	}

	@ScriptCallable
	public static Object conditional(Boolean condition, Object trueValue, Object falseValue) {
		return condition == null || !condition ? falseValue : trueValue;
	}

	@ScriptCallable
	public static String toString(Boolean bool) {
		return bool == null ? null : "" + bool;
	}

}
