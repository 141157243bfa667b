package net.dorroria.ccps;

/**
 * Threading system specific to Android - run a the Runnable on the UI thread.
 *
 */
public final class AndroidThreadDispatcher extends ThreadDispatcher {

	/**
	 * Needs a registered current activity; with none set, this throws a NullPointerException.
	 */
	@Override
	protected final void _runOnUiThread(Runnable runnable) {
		// run on UI thread - this is the way Android does it
		ActivityRegistry.getCurrentInstance().runOnUiThread(runnable);
	}

}
