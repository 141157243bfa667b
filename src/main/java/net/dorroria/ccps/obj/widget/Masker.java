/*
 * Keeps a stack of named screen masks in static maps shared by all Masker instances and drives the
 * abstract view hooks from it. Every public call posts its work to the UI thread, where mask and
 * unmask lock ID_TEXT_MAP so the text map, cancelable set and callback map change together. The
 * first mask locks orientation, later ones only swap the text, and removing the last one hides the
 * mask and unlocks orientation.
 */
package net.dorroria.ccps.obj.widget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * A class to mask views.
 */
public abstract class Masker {
	/**
	 * Insertion order matters: maskScreen removes and re-puts an id, so the last entry is always
	 * the most recently shown mask, which unmaskScreen falls back to.
	 */
	private final static LinkedHashMap<String, String> ID_TEXT_MAP = new LinkedHashMap<String, String>();
	final static HashSet<String> ID_CANCELABLE_SET = new HashSet<String>();
	final static HashMap<String, Display.Callback> ID_CANCELABLE_CALLBACKS = new HashMap<String, Display.Callback>();

	protected abstract void _maskScreen(String text);
	protected abstract void _updateProgressText(final String estimatedTimeRemaining);
	protected abstract void _removeCancelCallback();
	protected abstract void _setCancelCallback(Display.Callback c);
	protected abstract void _updateMaskText(String text);
	protected abstract void _unmaskScreen();
	

	/*
	 * Public interface starts here
	 */

	public final void maskScreen(String text) {
		maskScreen("GENERAL_MASKER", text, false);
	}

	public final void maskScreen(String text, boolean cancelable) {
		maskScreen("GENERAL_MASKER", text, cancelable);
	}

	public final void maskScreen(final String id, final String text) {
		maskScreen(id, text, false);
	}

	public final void maskScreen(final String id, final String text, final boolean cancelable) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				synchronized(ID_TEXT_MAP) {
					// check whether this mask is new
					boolean addMaskNotUpdate = (ID_TEXT_MAP.size() == 0);

					// clean up
					ID_TEXT_MAP.remove(id);
					// A repeated id that is now not cancelable loses its stored callback, while a
					// cancelable repeat keeps it, so the callback survives a text update.
					if (ID_CANCELABLE_SET.remove(id)) {
						if (!cancelable) {
							ID_CANCELABLE_CALLBACKS.remove(id);
						}
					} 
					if (!cancelable) {
						_removeCancelCallback();
					}

					// set up new data
					ID_TEXT_MAP.put(id, text);
					if (cancelable) {
						ID_CANCELABLE_SET.add(id);
					}

					// Emptiness was measured before this id was removed, so re-masking the only
					// active id just updates the text instead of locking orientation again.
					if (addMaskNotUpdate) {
						EnvironmentFactory.lockScreenOrientation();
						_maskScreen(text);
					} else {
						_updateMaskText(text);
					}
				}
			}
		});
	}

	public final void unmaskScreen() {
		unmaskScreen("GENERAL_MASKER");
	}

	public final void unmaskScreen(final String id) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				synchronized(ID_TEXT_MAP) {
					// clean up
					ID_TEXT_MAP.remove(id);
					ID_CANCELABLE_SET.remove(id);
					ID_CANCELABLE_CALLBACKS.remove(id);
					_removeCancelCallback();

					// unmask or show previous mask
					if (ID_TEXT_MAP.size() > 0) {
						@SuppressWarnings("unchecked")
						Map.Entry<String, String>[] maskData = ID_TEXT_MAP.entrySet().toArray(new Map.Entry[]{});
						// Example: mask A, then mask B, then unmask B; the array is [A], index 0
						// gives A, and A's text and stored callback are shown again.
						final Map.Entry<String, String> data = maskData[ID_TEXT_MAP.size() - 1];

						_updateMaskText(data.getValue());

						if (ID_CANCELABLE_SET.contains(data.getKey())) {
							_setCancelCallback(ID_CANCELABLE_CALLBACKS.get(data.getKey()));
						}
					} else {
						_unmaskScreen();
						EnvironmentFactory.unlockScreenOrientation();
					}
				}
			}
		});
	}

	public final void updateProgressText(final String estimatedTimeRemaining) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				_updateProgressText(estimatedTimeRemaining);
			}
		});
	}

	public final void setCancelCallback(final Display.Callback c) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// Only the default mask takes a callback here, and only if it was last masked as
				// cancelable; otherwise the call does nothing.
				if (ID_CANCELABLE_SET.contains("GENERAL_MASKER")) {
					ID_CANCELABLE_CALLBACKS.put("GENERAL_MASKER", c);
					_setCancelCallback(c);
				}
			}
		});
	}

	public final void removeCancelCallback() {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				ID_CANCELABLE_CALLBACKS.remove("GENERAL_MASKER");
				_removeCancelCallback();
			}
		});
	}
}
