package net.dorroria.ccps;

import android.app.Activity;

import net.dorroria.ccps.script.lua.Statement;

/**
 * Used to allow static classes to access the Activity without requiring interface changes.
 *
 */
public final class ActivityRegistry {

	private static Activity currentInstance = null;
	
	public static Activity getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * Also passes the activity to Statement, so both always refer to the same instance.
	 */
	public static void setCurrentInstance(Activity currentInstance) {
		ActivityRegistry.currentInstance = currentInstance;
		Statement.setStaticArgument(currentInstance);		
	}
	
}
