/*
 * Executes parsed scripts. On first use, a CacheableScript's text is parsed by LuaParser into
 * Statements that are kept on the script object, and later runs reuse them. Statements run in
 * order against a self object and a map of local variables, and the first one that yields a
 * ReturnValue ends the run with its value. A run can be put on a new thread, in which case the
 * caller gets null and learns of completion only through ScriptCallback.done. Functions reuse this
 * path, with their argument map as the local variables.
 */
package net.dorroria.ccps.script;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.ccps.script.lua.LuaParser;
import net.dorroria.ccps.script.lua.ReturnValue;
import net.dorroria.ccps.script.lua.Statement;

public class ScriptRunner {

	private static final Logger LOG = LoggerFactory.IMPL;

	public static Object runScript(CacheableScript script, Object self, boolean asynchronous) {
		return runScript(script, self, asynchronous, new HashMap<String, Object>(), null);
	}

	public static Object runScript(final CacheableScript script, Object self, boolean asynchronous,
			ScriptCallback callback) {
		return runScript(script, self, asynchronous, new HashMap<String, Object>(), callback);
	}

	/**
	 * With asynchronous set, the work goes to a new thread named "Script Thread" and null is
	 * returned at once; otherwise the script's return value is passed back to the caller.
	 */
	private static Object runScript(final CacheableScript script, final Object self, boolean asynchronous,
			final HashMap<String, Object> localVariables, final ScriptCallback callback) {
		if (asynchronous) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					runScript(script, localVariables, self, callback);
				}
			};
			Thread thread = new Thread(runnable, "Script Thread");
			thread.start();
		} else {
			Object scriptReturnValue = runScript(script, localVariables, self, callback);
			return scriptReturnValue;
		}
		return null;
	}

	/**
	 * Any exception is logged with an alert and gives null. The callback's done runs in finally,
	 * so it fires after a return, a failure or the last statement alike, on the thread that ran
	 * the script.
	 */
	private static Object runScript(CacheableScript script, HashMap<String, Object> localVariables, Object self,
			ScriptCallback callback) {
		try {
			// The names already present in localVariables are handed to the parser along with the
			// script text.
			cacheScriptsIfRequired(script, localVariables, self);

			List<Statement> cachedStatements = script.getCachedStatements();
			if (cachedStatements != null) {
				Iterator<Statement> iterator = cachedStatements.iterator();
				while (iterator.hasNext()) {
					Object returnObj = iterator.next().execute(self, localVariables);
					// Only a ReturnValue stops the run; any other non-null result is ignored and
					// execution continues.
					if (returnObj != null) {
						if (returnObj instanceof ReturnValue) {
							return ((ReturnValue) returnObj).value;
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.errorShowAlert(ScriptRunner.class, "Failed to run script: " + script.getScript(), e);
		} finally {
			if (callback != null) {
				callback.done();
			}
		}
		return null;
	}

	/**
	 * Parses only while nothing is cached. A null or empty parse result is not stored, so such a
	 * script is parsed again on every run and executes no statements.
	 */
	private static void cacheScriptsIfRequired(CacheableScript script, HashMap<String, Object> localVariables,
			Object self) {
		if (script.getCachedStatements() == null) {

			HashSet<String> localVariableNames;
			if (localVariables != null) {
				localVariableNames = new HashSet<String>(localVariables.keySet());
			} else {
				localVariableNames = new HashSet<String>();
			}
			List<Statement> statements = LuaParser.parse(script.getScript(), self, localVariableNames);
			if (statements != null && statements.size() > 0) {
				script.setCachedStatements(statements);
			}
		}
	}

	/**
	 * Runs just the first cached statement with a fresh, empty variable map and returns its raw
	 * result without unwrapping a ReturnValue. It runs on the caller's thread, has no callback and
	 * does not catch exceptions.
	 */
	public static Object runReturnableScript(CacheableScript script, Object self) {
		cacheScriptsIfRequired(script, null, self);
		List<Statement> cachedStatements = script.getCachedStatements();
		if (cachedStatements != null && cachedStatements.size() > 0) {
			return cachedStatements.get(0).execute(self, new HashMap<String, Object>());
		}
		return null;
	}

	/**
	 * The function itself is passed as self and args as the local variables. For a
	 * synchronizedFunc, calls lock on the function object; in asynchronous mode that lock covers
	 * only starting the thread, not the script's execution.
	 */
	public static Object runFunction(Function function, HashMap<String, Object> args, boolean asynchronous) {
		if (function.synchronizedFunc) {
			synchronized (function) {
				Object scriptReturnValue = runScript(function.script, function, asynchronous, args, null);
				return scriptReturnValue;
			}
		} else {
			Object scriptReturnValue = runScript(function.script, function, asynchronous, args, null);
			return scriptReturnValue;
		}
	}

	public interface ScriptCallback {

		public void done();

	}

}
