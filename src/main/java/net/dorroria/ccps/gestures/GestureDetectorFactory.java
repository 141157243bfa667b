/*
 * Static gateway that builds gesture detectors through a platform implementation chosen at
 * runtime.
 */
package net.dorroria.ccps.gestures;

/**
 * <p>Factory for creating various types of {@link GestureDetector}.</p>
 */
public abstract class GestureDetectorFactory {

	/**
	 * Starts as null, and both create methods dereference it, so it must be set before the first
	 * call or they throw NullPointerException.
	 */
	public static GestureDetectorFactory IMPL = null;

	public static GestureDetector createGestureDetector(GestureListener listener) {
		return IMPL._createGestureDetector(listener);
	}

	public static ScaleGestureDetector createScaleGestureDetector(ScaleGestureListener listener) {
		return IMPL._createScaleGestureDetector(listener);
	}

	protected abstract GestureDetector _createGestureDetector(GestureListener listener);

	protected abstract ScaleGestureDetector _createScaleGestureDetector(ScaleGestureListener listener);
}
