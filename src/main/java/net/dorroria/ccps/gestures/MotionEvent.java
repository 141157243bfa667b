package net.dorroria.ccps.gestures;

/**
 * <p>Interface defining the capabilities of a platform-specific implementation of a motion event.</p>
 */
public interface MotionEvent {
	/**
	 * The Android implementation returns the raw action, which can carry pointer-index bits.
	 */
	public int getAction();
	public long getEventTime();
	public int getPointerCount();
	public float getX();
	public float getY();
}
