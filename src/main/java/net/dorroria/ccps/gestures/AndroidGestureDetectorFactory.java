package net.dorroria.ccps.gestures;

import net.dorroria.ccps.ThreadDispatcher;

/**
 * <p>Factory for creating various types of {@link GestureDetector}.</p>
 * 
 * <p>This is an Android-specific implementation of {@link GestureDetectorFactory}.</p>
 */
public final class AndroidGestureDetectorFactory extends GestureDetectorFactory {

	/**
	 * <p>Subclass responsibility to create the specific implementation.</p>
	 * 
	 * @param listener	interface to handle {@link GestureDetector} callbacks
	 * @return			new GestureDetector instance
	 */
	@Override
	protected final GestureDetector _createGestureDetector(final GestureListener listener) {
		// A one-element array lets the anonymous Runnable hand the detector back, because captured
		// locals must be final.
		final GestureDetector[] gd = { null };
		// The result is read only after the dispatch call returns. If the Runnable has not run by
		// then, null is returned.
		ThreadDispatcher.runOnUiThreadAndWait(new Runnable() { public final void run() {
			gd[0] = new AndroidGestureDetector(listener);
		}});
		return gd[0];
	}

	/**
	 * <p>Subclass responsibility to create the specific implementation.</p>
	 * 
	 * @param listener	interface to handle {@link ScaleGestureDetector} callbacks
	 * @return			new ScaleGestureDetector instance
	 */
	@Override
	protected final ScaleGestureDetector _createScaleGestureDetector(final ScaleGestureListener listener) {
		// The array serves the same purpose as in _createGestureDetector.
		final ScaleGestureDetector[] sgd = { null };
		ThreadDispatcher.runOnUiThreadAndWait(new Runnable() { public final void run() {
			sgd[0] = new AndroidScaleGestureDetector(listener);
		}});
		return sgd[0];
	}
}
