/*
 * Adapts Android's scale gesture detector to the library interface. The span, focus and progress
 * getters come from the inherited platform methods. Touch events are unwrapped and fed straight to
 * the platform, which calls the nested adapter. The adapter forwards begin, scale and end to the
 * ScaleGestureListener, passing the detector itself.
 */
package net.dorroria.ccps.gestures;

import net.dorroria.ccps.ActivityRegistry;

/**
 * <p>Detects scaling gesture events using multiple {@link MotionEvent}s.</p>
 * 
 * <p>This is an Android-specific implementation of {@link ScaleGestureDetector}.</p> 
 */
public final class AndroidScaleGestureDetector extends android.view.ScaleGestureDetector implements ScaleGestureDetector {

	public AndroidScaleGestureDetector(ScaleGestureListener listener) {
		super(ActivityRegistry.getCurrentInstance(), new AndroidScaleGestureListener(listener));
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		// Only AndroidMotionEvent instances are accepted, because of the cast.
		return super.onTouchEvent(((AndroidMotionEvent)ev).motionEvent);
	}
	
	private static final class AndroidScaleGestureListener extends SimpleOnScaleGestureListener {

		private ScaleGestureListener listener;
		
		private AndroidScaleGestureListener(ScaleGestureListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public final boolean onScale(android.view.ScaleGestureDetector detector) {
			// The cast holds because this private adapter is only ever registered by the
			// AndroidScaleGestureDetector constructor.
			listener.onScale((AndroidScaleGestureDetector)detector);
			// The listener returns nothing, so the result comes from SimpleOnScaleGestureListener.
			// Here that is false, so the platform keeps accumulating the scale factor across
			// calls.
			return super.onScale(detector);
		}

		@Override
		public final boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
			listener.onScaleBegin((AndroidScaleGestureDetector)detector);
			// SimpleOnScaleGestureListener returns true here, so the platform continues the
			// gesture.
			return super.onScaleBegin(detector);
		}

		@Override
		public final void onScaleEnd(android.view.ScaleGestureDetector detector) {
			listener.onScaleEnd((AndroidScaleGestureDetector)detector);
			super.onScaleEnd(detector);
		}
	}
}
