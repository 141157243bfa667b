/*
 * Adapts Android's platform gesture detector to the library's GestureDetector interface. Each
 * touch event goes first to the listener's onTouchEvent, and only if that returns false is the
 * wrapped Android event passed to the platform detector. The platform then calls the private
 * nested adapter, which wraps its Android events in AndroidMotionEvent and forwards them to the
 * same GestureListener. So one listener sees both raw touches and recognized gestures.
 */
package net.dorroria.ccps.gestures;

import net.dorroria.ccps.ActivityRegistry;

/**
 * <p>Detects various gestures and events using multiple {@link MotionEvent}s.</p>
 * 
 * <p>This is an Android-specific implementation of {@link GestureDetector}.</p> 
 */
public final class AndroidGestureDetector extends android.view.GestureDetector implements GestureDetector {

	/**
	 * Kept here as well as in the adapter so that raw touch events can reach the listener before
	 * gesture detection.
	 */
	private GestureListener listener;
	
	public AndroidGestureDetector(GestureListener listener) {
		super(ActivityRegistry.getCurrentInstance(), new AndroidGestureListener(listener));
		this.listener = listener;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		boolean handled = listener.onTouchEvent(ev);
		if (!handled) {
			// The cast means only AndroidMotionEvent instances are accepted. When the listener
			// consumes an event, the platform detector never sees it.
			handled = super.onTouchEvent(((AndroidMotionEvent)ev).motionEvent);
		}
		return handled;
	}
	
	private static final class AndroidGestureListener extends SimpleOnGestureListener {

		private GestureListener listener;
		
		private AndroidGestureListener(GestureListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		public final boolean onDoubleTap(android.view.MotionEvent e) {
			return listener.onDoubleTap(new AndroidMotionEvent(e));
		}
		
		@Override
		public final boolean onDown(android.view.MotionEvent e) {
			return listener.onDown(new AndroidMotionEvent(e));
		}
		
		@Override
		public final boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
			// Only the velocities are forwarded; the start and end events are dropped.
			return listener.onFling(velocityX, velocityY);
		}
		
		@Override
		public final void onLongPress(android.view.MotionEvent e) {
			listener.onLongPress(new AndroidMotionEvent(e));
		}
		
		@Override
		public final boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
			// Only the latest move event is wrapped. The distances are the platform's, measured
			// since the previous scroll callback.
			return listener.onScroll(new AndroidMotionEvent(e2), distanceX, distanceY);
		}
		
		/**
		 * Android calls this while a press is held before it becomes a tap or long press.
		 */
		@Override
		public final void onShowPress(android.view.MotionEvent e) {
			// Show-press events are not forwarded to the listener.
		}
		
		@Override
		public final boolean onSingleTapConfirmed(android.view.MotionEvent e) {
			return listener.onSingleTapConfirmed(new AndroidMotionEvent(e));
		}
		
		@Override
		public final boolean onSingleTapUp(android.view.MotionEvent e) {
			// Single-tap-up events are not forwarded to the listener.
			return false;
		}
	}
}
