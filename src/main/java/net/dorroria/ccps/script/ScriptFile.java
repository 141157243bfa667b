/*
 * Runs script text stored as an app asset: the file is read through the current activity's
 * AssetManager and executed synchronously by ScriptRunner, optionally with a self object.
 */
package net.dorroria.ccps.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import android.content.res.AssetManager;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.lua.CacheableScript;

public class ScriptFile {

	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static Object runScript(String file) {
		return runScript(file, null);
	}

	@ScriptCallable
	public static Object runScript(String file, Object self) {
		// A new CacheableScript is built on every call, so the file is read and parsed each time
		// and no parsed statements carry over between calls.
		return ScriptRunner.runScript(new CacheableScript(getScriptFromFile(file)), self, false);
	}

	/**
	 * Reads an asset through the current activity. Each line is followed by a newline, so
	 * consecutive lines stay separate. Returns null on an I/O error.
	 */
	private static String getScriptFromFile(String file) {
		InputStream in = null;
		try {
			// Depends on the activity that ActivityRegistry reports as current at the time of the
			// call.
			AssetManager assets = ActivityRegistry.getCurrentInstance().getAssets();
			in = assets.open(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			StringBuffer sb = new StringBuffer();
			String line = reader.readLine();
			while (line != null) {
				sb.append(line).append('\n');
				line = reader.readLine();
			}
			return sb.toString();
		} catch (IOException e) {
			// The exception is not rethrown; control falls through to the final return null.
			LOG.error(ScriptFile.class, "IO Exception while trying to get script from file.");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.warn(ScriptFile.class, "Failed to close input stream");
				}
			}
		}
		return null;
	}

}
