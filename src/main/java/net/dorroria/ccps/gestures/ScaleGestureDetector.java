package net.dorroria.ccps.gestures;

/**
 * <p>Detects scaling gesture events using multiple {@link MotionEvent}s.</p>
 * 
 * <p>Interface defining the capabilities of a platform-specific scale gesture detector.</p> 
 */
public interface ScaleGestureDetector extends GestureDetector {

	/**
	 * These names match android.view.ScaleGestureDetector, so the Android subclass satisfies them
	 * by inheritance.
	 */
	public float getCurrentSpan();
	public float getFocusX();
	public float getFocusY();
	public boolean isInProgress();
}
