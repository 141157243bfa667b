/*
 * Gives scripts a short vibration: on the UI thread it gets the vibrator and audio services from
 * the current activity and vibrates unless the ringer is silent.
 */
package net.dorroria.ccps.script;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;

public class VibrationController {

	@ScriptCallable
	public static void vibrate() {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				Vibrator vibrator = (Vibrator) ActivityRegistry.getCurrentInstance().getSystemService(Context.VIBRATOR_SERVICE);
				AudioManager manager = (AudioManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.AUDIO_SERVICE);
				if (manager != null && vibrator != null && manager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					// The pattern is off 0 ms, on 200, off 200, on 200, off 200, so it makes two
					// pulses; repeat index -1 plays it once.
					vibrator.vibrate(
							new long[] { 0, 200, 200, 200, 200 }, -1
					);
				}
			}
		});
	}
}
