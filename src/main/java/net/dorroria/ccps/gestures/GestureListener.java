package net.dorroria.ccps.gestures;

/**
 * <p>Interface to handle {@link GestureDetector} callbacks.</p>
 * 
 * <p>An instance of this listener is defined during construction of a GestureDetector.</p> 
 */
public abstract class GestureListener {
	
	/**
     * <p>Called first for every touch event passed to the {@link GestureDetector}, before gesture detection.</p>
     * 
     * @param ev	{@link MotionEvent} to inspect.
     * @return		<b>true</b> if the event has been consumed and gesture detection should be skipped, else <b>false</b>.
     */
	public boolean onTouchEvent(MotionEvent ev) {
		// By default every event goes on to gesture detection.
		return false;
	}
	
    /**
     * <p>Notified when a tap occurs with the down {@link MotionEvent} that triggered it. This will be triggered immediately for every down event. All other events should be preceded by this.</p>
     * 
     * @param e	{@link MotionEvent} that is a down event.
     * @return		<b>true</b> if the event has been consumed, else <b>false</b>.
     */
	public boolean onDown(MotionEvent e) {
		// With this default, a down event reports unhandled unless another callback claims it. An
		// Android view returning that result gets no further events of the gesture.
		return false;
	}
	
    /**
     * <p>Notified when an event within a fling has occurred.</p>
     * 
     * @param velocityX 	pixels/second along the X axis.
     * @param velocityY 	pixels/second along the Y axis.
     * @return				<b>true</b> if the event has been consumed, else <b>false</b>.
     */
	public boolean onFling(float velocityX, float velocityY) {
		// No motion events are supplied, only velocities in pixels per second.
		return false;
	}
	
    /**
     * <p>Notified when an event within a second tap at the same position has occurred.</p>
     * 
     * @param e	{@link MotionEvent} that has a tap occurred.
     * @return	<b>true</b> if the event has been consumed, else <b>false</b>.
     */
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	
    /**
     * <p>Notified when a long press occurs with the initial on down {@link MotionEvent} that triggered it.</p>
     * 
     * @param e The initial on down motion event that started the longpress.
     */
	public void onLongPress(MotionEvent e) {
	}
	
    /**
     * <p>Notified when a scroll occurs with the current move {@link MotionEvent}. The distance in x and y is also supplied for convenience.</p>
     * 
     * @param e2					The move motion event that triggered the current onScroll.
     * @param distanceX				The distance along the X axis that has been scrolled since the last call to onScroll.
     * @param distanceY				The distance along the Y axis that has been scrolled since the last call to onScroll.
     * @return						<b>true</b> if the event is consumed, else <b>false</b>.
     */
	public boolean onScroll(MotionEvent e2, float distanceX, float distanceY) {
		// Distance is the last position minus the current one. For example, moving from x=100 to
		// x=90 gives distanceX 10, so positive means moving toward smaller coordinates.
		return false;
	}

    /**
     * <p>Notified of a tap event.</p>
     * 
     * @param e	{@link MotionEvent} that has been acted upon.
     * @return	<b>true</b> if the event has been consumed, else <b>false</b>.
     */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// On Android this fires only after the double-tap timeout passes without a second tap, so
		// it comes later than the raw tap.
		return false;
	}
}
