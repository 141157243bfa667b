/*
 * Starts and stops one background service for scripts. It uses the current activity from
 * ActivityRegistry as the context and keeps the start intent so the same service can be stopped
 * later.
 */
package net.dorroria.ccps.tasks;

import android.content.Context;
import android.content.Intent;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.ScriptCallable;

public class BackgroundServiceManager {

	private static Intent serviceIntent;

	@ScriptCallable
	public static void startBackgroundService() {
		Context context = ActivityRegistry.getCurrentInstance();
		// The current instance must be a CCPSActivity because the service class is read from it;
		// any other context makes this cast throw.
		serviceIntent = new Intent(context, ((CCPSActivity) context).getBackgroundServiceClass());
		context.startService(serviceIntent);
	}

	@ScriptCallable
	public static void stopBackgroundService() {
		// Stopping before any start, or stopping twice, does nothing because the intent is cleared
		// after use.
		if (serviceIntent != null) {
			Context context = ActivityRegistry.getCurrentInstance();
			context.stopService(serviceIntent);
			serviceIntent = null;
		}
	}

}
