/*
 * Holds the script's function table keyed by id and runs functions by id. Each call binds
 * positional arguments to the function's parameter names before handing off to ScriptRunner. The
 * plain, deferred and UI-thread variants all end in callFunction(String, Object[], boolean).
 * Deferred calls go through DeferredOperation with the function id as the operation id.
 */
package net.dorroria.ccps.script.function;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.ScriptRunner;

public class Functions {
	/**
	 * Null until setFunctions receives a non-null list, and hasFunction needs it set.
	 */
	public static HashMap<String, Function> functionMap;

	/**
	 * A null list keeps the current table. When ids repeat, the last function in the list wins.
	 */
	public static void setFunctions(List<Function> functions) {
		if (functions != null) {
			functionMap = new LinkedHashMap<String, Function>();
			for (Function function: functions) {
				functionMap.put(function.id, function);
			}
		}
	}

	public static boolean hasFunction(String functionId) {
		return functionMap.containsKey(functionId);
	}

	@ScriptCallable
	public static Object callFunction(String functionId) {
		// The cast makes null the argument array itself rather than a one-element array holding
		// null.
		return callFunction(functionId, (Object[])null);
	}
	@ScriptCallable
	public static Object callFunction(String functionId, Object... args) {
		return callFunction(functionId, args, false);
	}

	@ScriptCallable
	public static Object callFunction(String functionId, List<Object> args) {
		return callFunction(functionId, args == null ? null : args.toArray(new Object[args.size()]), false);
	}
	@ScriptCallable
	public static Object callFunction(String functionId, Object[] args, boolean async) {
		Object retVal = null;
		if (functionMap != null) {
			Function function = functionMap.get(functionId);
			if (function != null) {
				HashMap<String, Object> values = new HashMap<String, Object>();
				for (int i=0; i<function.names.size(); i++) {
					// Arguments map to names by position: names [a, b] with args {1} give a=1 and
					// b=null. Extra arguments are dropped.
					values.put(function.names.get(i), (args != null && args.length > i) ? args[i]: null);
				}
				return ScriptRunner.runFunction(function, values, async);
			}
		}
		// An unknown id, or no table, yields null without running anything.
		return retVal;
	}
	@ScriptCallable
	public static void callDeferredFunction(final String functionId, Object[] args, Integer delay) {
		// Because the function id is the operation key, a second deferred call for the same id
		// within the delay replaces the first, so only the latest arguments run. The Integer delay
		// is unboxed to milliseconds.
		DeferredOperation.runDeferredOperation(functionId, delay, new Runnable() {
			@Override
			public final void run() {
				callFunction(functionId, args);
			}
		});
	}
	@ScriptCallable
	public static void callDeferredFunction(String functionId, Integer delay) {
		callDeferredFunction(functionId, (Object[])null, delay);
	}
	@ScriptCallable
	public static void callDeferredFunctionWithKey(String functionId, Object[] args, Integer delay, String iOSKey) {
		callDeferredFunction(functionId, args, delay);
	}
	@ScriptCallable
	public static void callDeferredFunctionWithKey(String functionId, Integer delay, String iOSKey) {
		callDeferredFunction(functionId, (Object[])null, delay);
	}
	@ScriptCallable
	public static Boolean isNull(Object obj) {
		return obj == null? Boolean.TRUE: Boolean.FALSE;
	}
	@ScriptCallable
	public static void callFunctionOnUIThread(final String functionId, final Object[] args) {
		// Once the UI thread picks it up, the function runs synchronously there and its return
		// value is discarded.
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				callFunction(functionId, args);
			}
		});
	}
	@ScriptCallable
	public static void callFunctionOnUIThread(final String functionId) {
		callFunctionOnUIThread(functionId, (Object[])null);
	}
}
