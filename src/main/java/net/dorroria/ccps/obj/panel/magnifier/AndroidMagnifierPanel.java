/*
 * Overlays a transparent SurfaceView that, while a finger drags across it, shows an enlarged
 * circular view of the area under the finger, taken from the drawing caches of the chosen widgets.
 * The outer panel builds this view lazily and switches those drawing caches on or off with the
 * enabled flag. Drag events go to a gesture listener that starts a background thread. The thread
 * renders the zoomed bitmap, asks for a redraw, then sleeps on its own thread object until it gets
 * a new point or the finger lifts. onDraw copies the bitmap near the finger, and the bitmap itself
 * is the lock shared by both threads.
 */
package net.dorroria.ccps.obj.panel.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.http.AndroidBitmapDownloader;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.Display;

public final class AndroidMagnifierPanel extends MagnifierPanel {
	private MagnifierPanelSurfaceView surfaceView = null;
	/**
	 * Views whose drawing caches the render thread reads; filled once in createView and emptied by
	 * destroy.
	 */
	List<View> viewsToZoom = new LinkedList<>();

	@Override
	public final Object getView() {
		// Both getView and render go through createView, so repeated calls return the same surface
		// view until destroy.
		return createView();
	}

	@Override
	public final Object render(StylesWrapper style, Object view, Renderable renderable, RenderState renderState) {
		return createView();
	}

	@ScriptCallable
	@Override
	public final void setEnabled(final boolean enabled) {
		// Acts only on a change, so passing the current value again does nothing. Each zoomable
		// view's drawing cache follows the flag because the render thread reads those caches, and
		// the invalidate lets onDraw show or hide the lens at once.
		if(this.enabled != enabled) {
			super.setEnabled(enabled);
			if(viewsToZoom != null) {
				for(View viewToZoom: viewsToZoom) {
						viewToZoom.setDrawingCacheEnabled(enabled);
						viewToZoom.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				}
			}
			if(surfaceView != null) {
				surfaceView.postInvalidate();
			}
		}
	}
	
	private View createView() {
		if(surfaceView == null) {
			surfaceView = new MagnifierPanelSurfaceView(ActivityRegistry.getCurrentInstance());
			
			// SurfaceView skips onDraw by default, so clearing willNotDraw lets onDraw paint the
			// lens. The top z-order and translucent format let it float over the widgets it
			// magnifies.
			surfaceView.setWillNotDraw(false);
			surfaceView.setZOrderOnTop(true);
			surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			
			// The list is built once per surface view, so an id whose widget has no view at this
			// point is never magnified.
			for(String zoomableWidgetId: zoomableWidgetIds) {
				View viewToZoom = (View) ((Widget) Display.getComponent(zoomableWidgetId)).getView();
				if(viewToZoom != null) {
					viewsToZoom.add(viewToZoom);
					viewToZoom.setDrawingCacheEnabled(enabled);
					viewToZoom.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
				}
			}
			setEnabled(enabled);
		}
		return surfaceView;
	}

	@Override
	public final void destroy() {
		// Dropping the view makes the next getView or render build a new one and read the zoomable
		// widget ids again.
		surfaceView = null;
		viewsToZoom.clear();
	}

	@Override
	protected final void reloadWidget() { }

	final class MagnifierPanelSurfaceView extends SurfaceView {
		/**
		 * Half the side of the square read from each cache. The whole 2 × FINGER_RADIUS patch is
		 * stretched over the zoomed bitmap.
		 */
		final int FINGER_RADIUS = GraphicsFactory.convertDipsToPixels(20);
		final int LINE_HALF_LENGTH = GraphicsFactory.convertDipsToPixels(10);
		
		/**
		 * Written by the render thread and read by onDraw; true while a zoomed image is ready to
		 * show.
		 */
		boolean render;
		/**
		 * Last finger position from the UI thread, used by onDraw to place the lens. The render
		 * thread uses its own copy in TaskRunner.
		 */
		private int lastX = 0;
		private int lastY = 0;
		
		Canvas zoomedBitmapCanvas;
		Bitmap zoomedBitmap;
		Bitmap loopBitmap = null;
		Bitmap loopMaskBitmap = null;
		
		Paint clearPaint;
		Paint linePaint;
		Paint maskPaint;

		private TaskRunner taskRunner = new TaskRunner();

		private GestureDetector gestureDetector;

		public MagnifierPanelSurfaceView(Context context) {
			super(context);
			
			gestureDetector = new GestureDetector(context, new MagnifierGestureListener());
			gestureDetector.setIsLongpressEnabled(false);
			
			loopBitmap = BitmapFactory.decodeResource(ActivityRegistry.getCurrentInstance().getResources(), R.drawable.loop, AndroidBitmapDownloader.getBitmapOptions());
			loopMaskBitmap = BitmapFactory.decodeResource(ActivityRegistry.getCurrentInstance().getResources(), R.drawable.loopmask, AndroidBitmapDownloader.getBitmapOptions());
			
			// The zoomed image matches the loop frame's size, so the mask and the frame can be
			// drawn at the origin without scaling.
			zoomedBitmap = Bitmap.createBitmap(loopBitmap.getWidth(), loopBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			zoomedBitmapCanvas = new Canvas(zoomedBitmap);
			
			clearPaint = new Paint();
			clearPaint.setColor(Color.BLACK);
			
			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.BLACK);
			linePaint.setStyle(Style.STROKE);
			linePaint.setStrokeWidth(3.0f);
			
			maskPaint = new Paint();
			// Multiplying by the mask shapes the zoomed image to the mask's outline.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}

		/**
		 * State passed between the UI thread and the render thread. done stops the loop,
		 * waitingPoint carries the newest drag point, curX and curY hold the point being drawn,
		 * and runnerThread is null when no thread runs.
		 */
		final class TaskRunner {
			boolean done = true;
			Point waitingPoint = null;
			int curX;
			int curY;
			Thread runnerThread = null;

			public TaskRunner() { }
		}
		
		final class MagnifierGestureListener extends SimpleOnGestureListener {
			@Override
			public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The first scroll of a drag starts the render thread at the finger. Later scrolls
				// only hand it the newest point, so points that arrive while it draws overwrite
				// each other.
				final TaskRunner runner = taskRunner;
				final int nextX = (int) e2.getX();
				final int nextY = (int) e2.getY();
				
				final Thread existingThread = runner.runnerThread;
				if(existingThread == null) {
					runner.runnerThread = new Thread(new Runnable() {
						private LinkedList<Bitmap> cachedBitmaps = new LinkedList<Bitmap>();
						
						@Override
						public final void run() {
							while(runner.done == false) {
								// The caches are read again on each pass, and a view whose cache
								// is null at that moment is left out of this frame.
								cachedBitmaps.clear();
								for(View viewToZoom: viewsToZoom) {
									Bitmap cachedBitmap = viewToZoom.getDrawingCache();
									if(cachedBitmap != null) {
										cachedBitmaps.add(cachedBitmap);
									}
								}
								
								synchronized(zoomedBitmap) {
									
									// Clearing to black first means parts of the lens that fall
									// outside every cache stay black.
									zoomedBitmapCanvas.drawPaint(clearPaint);
									
									for(Bitmap cachedBitmap: cachedBitmaps) {
										// The source square is centred on the finger. Any part
										// outside the cache is cut off and its size remembered, so
										// the destination shrinks by the same share.
										int actualLeft = runner.curX - FINGER_RADIUS;
										int actualTop = runner.curY - FINGER_RADIUS;
										int actualRight = runner.curX + FINGER_RADIUS; 
										int actualBottom = runner.curY + FINGER_RADIUS;
										
										int clippedLeft = 0;
										int clippedRight = 0;
										int clippedTop = 0;
										int clippedBottom = 0;
										
										// With FINGER_RADIUS 40 px, a 200 px wide zoomed bitmap
										// and curX 10, actualLeft is -30. So clippedLeft becomes
										// 30, reading starts at column 0, and the ratio 200 / 80 =
										// 2.5 makes drawing start at x 75, which keeps the content
										// lined up with the finger.
										if(actualLeft < 0){
											clippedLeft = Math.abs(actualLeft);
											actualLeft = 0;
										}
										if(actualRight >= cachedBitmap.getWidth()) {
											clippedRight = actualRight - (cachedBitmap.getWidth() - 1);
											actualRight = cachedBitmap.getWidth() - 1;
										}
										if(actualTop < 0) {
											clippedTop = Math.abs(actualTop);
											actualTop = 0;
										}
										if(actualBottom >= cachedBitmap.getHeight()) {
											clippedBottom = actualBottom - (cachedBitmap.getHeight() - 1);
											actualBottom = cachedBitmap.getHeight() - 1;
										}
										
										float widthPixelExpasionRatio = (float) zoomedBitmap.getWidth() / (FINGER_RADIUS * 2); 
										float heightPixelExpasionRatio = (float) zoomedBitmap.getHeight() / (FINGER_RADIUS * 2);
										
										Rect clippedBitmapBounds = new Rect(actualLeft,
												actualTop,
												actualRight,
												actualBottom);
										
										RectF scaledCanvasBounds = new RectF(clippedLeft * widthPixelExpasionRatio,
												clippedTop * heightPixelExpasionRatio,
												zoomedBitmap.getWidth() - clippedRight * widthPixelExpasionRatio,
												zoomedBitmap.getHeight() - clippedBottom * heightPixelExpasionRatio);

										zoomedBitmapCanvas.drawBitmap(cachedBitmap, clippedBitmapBounds, scaledCanvasBounds, null);
									}
									
									// The mask is applied after all caches so it shapes their
									// combined image. The crosshair and the frame are then drawn
									// over it.
									zoomedBitmapCanvas.drawBitmap(loopMaskBitmap, 0, 0, maskPaint);

									int halfZoomedBitmapWidth = zoomedBitmap.getWidth() / 2;
									int halfZoomedBitmapHeight = zoomedBitmap.getHeight() / 2;

									// Two lines through the centre, each 2 × LINE_HALF_LENGTH
									// long, mark the magnified point.
									zoomedBitmapCanvas.drawLine(halfZoomedBitmapWidth, halfZoomedBitmapHeight - LINE_HALF_LENGTH, halfZoomedBitmapWidth, halfZoomedBitmapHeight + LINE_HALF_LENGTH, linePaint);
									zoomedBitmapCanvas.drawLine(halfZoomedBitmapWidth - LINE_HALF_LENGTH, halfZoomedBitmapHeight, halfZoomedBitmapWidth + LINE_HALF_LENGTH, halfZoomedBitmapHeight, linePaint);
									zoomedBitmapCanvas.drawBitmap(loopBitmap, 0, 0, null);
									render = true;
								}
								postInvalidate();
								
								// Waiting on the thread object pairs with the notifyAll in
								// onScroll and onTouchEvent. The loop sleeps again after any
								// wake-up, such as an interrupt, that brings neither a new point
								// nor done.
								synchronized(runner.runnerThread) {
									while((runner.waitingPoint == null) && (runner.done == false)) {
										try {
											runner.runnerThread.wait();
										} catch (InterruptedException e) {
											//we don't actually care if we get interrupted... we just need to wake up when we get a new waiting point
										}
									}
									
									// Once done is set, the pending point is left alone and the
									// outer loop ends.
									if(runner.done == false) {
										runner.curX = runner.waitingPoint.x;
										runner.curY = runner.waitingPoint.y;
										runner.waitingPoint = null;
									}
								}
							}
							
							// Clearing render hides the lens on the next draw, and nulling
							// runnerThread lets the next drag start a fresh thread.
							render = false;
							postInvalidate();
							runner.runnerThread = null;
						}
					}, "Magnifier Image Fetcher");
					
					// curX, curY and done are set before start, so the first pass draws at the
					// touch point instead of ending at once.
					runner.curX = nextX;
					runner.curY = nextY;
					runner.done = false;
					runner.runnerThread.start();
					
				} else {
					//tell the already-running thread to redraw the zoomed bitmap at the new point
					synchronized(existingThread) {
						runner.waitingPoint = new Point(nextX, nextY);
						existingThread.notifyAll();
					}
				}
				
				lastX = nextX;
				lastY = nextY;
				// Moves the lens already drawn along with the finger before the thread renders the
				// new point.
				invalidate();
				
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(render == true && enabled) {
				//place the zoomed image on a circle around the finger, shifting it sideways when it would be clipped at the top
				
				synchronized(zoomedBitmap) {
					// The lens is placed on a circle around the finger whose radius is 2 ×
					// FINGER_RADIUS plus half the lens height. With FINGER_RADIUS 40 and a 200 px
					// high lens, the radius is 80 + 200 - 100 = 180. Unclipped, deltaY is 180 and
					// deltaX is 0, so the lens sits straight above with its top at lastY - 280.
					int actualZoomImageTopY = lastY - (FINGER_RADIUS * 2) - zoomedBitmap.getHeight();
					int canvasMiddleX = canvas.getWidth() / 2;
					
					int actualZoomImageLeftX = lastX - zoomedBitmap.getWidth() / 2;
					int actualZoomImageRightX = lastX + zoomedBitmap.getWidth() / 2;
					
					int leftClipping = 0;
					int rightClipping = 0;
					int topClipping = 0;
					
					if(actualZoomImageLeftX < 0) {
						leftClipping = Math.abs(actualZoomImageLeftX);
					} 
					if(actualZoomImageRightX >= canvas.getWidth()) {
						rightClipping = (actualZoomImageRightX - (canvas.getWidth() - 1));
					} 
					if(actualZoomImageTopY < 0) {
						topClipping = Math.abs(actualZoomImageTopY);
					}
					
					int deltaY = 0;
					int deltaX = 0;
					
					// Taken only when the top fits but a side does not. The sideways shift is the
					// side overflow capped at half the lens width, and deltaY follows the circle:
					// 30 px cut on the left gives deltaX 30 and deltaY sqrt(32400 - 900) = 177.
					if((topClipping == 0) && ((topClipping != 0) || (leftClipping != 0) || (rightClipping != 0))) {
						if(leftClipping > 0) {
							deltaX = Math.min(leftClipping, zoomedBitmap.getWidth() / 2);
							deltaY = (int) Math.sqrt(((FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2) * (FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2)) - (deltaX * deltaX));
						} else {
							deltaX = Math.min(rightClipping, zoomedBitmap.getWidth() / 2);
							deltaY = (int) Math.sqrt(((FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2) * (FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2)) - (deltaX * deltaX));
						}
					} else {
						// Also taken with no clipping, giving deltaY 180 and deltaX 0. A lens 50
						// px over the top is lowered to deltaY 130 and moved sideways along the
						// circle by sqrt(32400 - 16900) = 124.
						deltaY = Math.max(((FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2) - topClipping), 0);
						deltaX = (int) Math.sqrt(((FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2) * (FINGER_RADIUS * 2 + zoomedBitmap.getHeight() - zoomedBitmap.getHeight() / 2)) - (deltaY * deltaY));
					}
					
					
					// The top is kept within the canvas. Sideways, the shift points toward the
					// canvas middle, and the lens is kept off the edge on the finger's side.
					int zoomImageTopY = Math.min(Math.max(lastY - deltaY - (zoomedBitmap.getHeight() / 2), 0), canvas.getHeight() - zoomedBitmap.getHeight());
					
					int zoomImageLeftX = (lastX <= canvasMiddleX ? Math.max(lastX + deltaX - (zoomedBitmap.getWidth() / 2), 0) : Math.min((lastX  - deltaX - (zoomedBitmap.getWidth() / 2)), canvas.getWidth() - zoomedBitmap.getWidth()));
					
					canvas.drawBitmap(zoomedBitmap, zoomImageLeftX, zoomImageTopY, null);
				}
			}
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public final boolean onTouchEvent(MotionEvent ev) {
			super.onTouchEvent(ev);
			
			if(enabled) {
				gestureDetector.onTouchEvent(ev);
				
				// Lifting the finger stops the render thread: done ends its loop, and notifyAll
				// wakes it if it is waiting for a point.
				if(ev.getAction() == MotionEvent.ACTION_UP) {
					taskRunner.done = true;
					Thread runnerThread = taskRunner.runnerThread;
					if(runnerThread != null) {
						synchronized(runnerThread) {
							runnerThread.notifyAll();
						}
					}
					invalidate();
				}
			}
			// Returning false leaves the event unconsumed by this view.
			return false;
		}
	}
}
