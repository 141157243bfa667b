package net.dorroria.ccps.gestures;

/**
 * <p>Detects gestures and events using multiple {@link MotionEvent}s.</p>
 * 
 * <p>Interface defining the capabilities of a platform-specific gesture detector.</p> 
 */
public interface GestureDetector {

	public boolean onTouchEvent(MotionEvent ev);
}
