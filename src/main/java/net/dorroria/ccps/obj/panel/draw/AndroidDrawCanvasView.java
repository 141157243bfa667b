/*
 * Wraps an Android SurfaceView so that its touch events and draw passes reach the shared draw
 * canvas view logic, wrapped in platform-neutral event and canvas types. The surface is created
 * with the current activity when the object is built. The constructor then lets it draw through
 * onDraw, puts it above other surfaces and gives it a transparent pixel format so the content
 * beneath shows through.
 */
package net.dorroria.ccps.obj.panel.draw;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.gestures.AndroidMotionEvent;
import net.dorroria.ccps.graphics.AndroidCanvas;

public final class AndroidDrawCanvasView extends DrawCanvasView {

	private SurfaceView surfaceView = new SurfaceView(ActivityRegistry.getCurrentInstance()) {
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			return AndroidDrawCanvasView.this.onTouchEvent(new AndroidMotionEvent(event));
		}
		@SuppressLint("DrawAllocation")
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			AndroidDrawCanvasView.this.draw(new AndroidCanvas(canvas));
		}
	};
	@Override
	public final Object getView() {
		return this.surfaceView;
	}

	AndroidDrawCanvasView(DrawCanvasPanel drawCanvasPanel) {
		super(drawCanvasPanel);

		// A SurfaceView skips onDraw by default, so without this draw would never be called.
		surfaceView.setWillNotDraw(false);
		surfaceView.setZOrderOnTop(true);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public final void _invalidate() {
		this.surfaceView.invalidate();
	}
	@Override
	public final void postInvalidate() {
		this.surfaceView.postInvalidate();
	}

	@Override
	public final void destroy() {
		surfaceView = null;
	}
}
