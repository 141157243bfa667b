package net.dorroria.ccps.gestures;

/**
 * <p>Specific implementation of a motion event for the Android platform.</p>
 * 
 * <p>This is an Android-specific implementation of {@link MotionEvent}.</p>
 */
public final class AndroidMotionEvent implements MotionEvent {

	/**
	 * Package-private so that the detectors in this package can unwrap it and feed the raw event
	 * to the Android detectors.
	 */
	android.view.MotionEvent motionEvent;
	
	public AndroidMotionEvent(android.view.MotionEvent ev) {
		motionEvent = ev;
	}

	@Override
	public final int getAction() {
		return motionEvent.getAction();
	}

	@Override
	public final long getEventTime() {
		return motionEvent.getEventTime();
	}

	@Override
	public final int getPointerCount() {
		return motionEvent.getPointerCount();
	}

	@Override
	public final float getX() {
		// For multi-touch events, Android reports the first pointer's coordinates here.
		return motionEvent.getX();
	}

	@Override
	public final float getY() {
		return motionEvent.getY();
	}
}
