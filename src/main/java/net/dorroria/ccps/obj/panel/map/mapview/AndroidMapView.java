/*
 * Adapts the shared MapView logic to Android by wrapping an inner ViewGroup that receives the
 * platform's measure, layout, draw and touch callbacks and forwards them to the outer MapView
 * methods. Size queries, background colour and balloon overlay views all go to the inner view, and
 * invalidation also asks the overlay listener, when one is set, to invalidate its overlays. Each
 * child placed on the map carries LayoutParams with a map point and an alignment code, which
 * layoutChildren turns into a pixel position through the viewport.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.gestures.AndroidMotionEvent;
import net.dorroria.ccps.graphics.AndroidCanvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.AndroidBalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.overlay.OverlayCreator;
import net.dorroria.ccps.obj.panel.overlay.OverlayListener;
import net.dorroria.ccps.properties.PropertyManager;

public class AndroidMapView extends MapView implements OverlayCreator {

	private AndroidMapViewGroup innerView;
	private boolean showLocationZoom;

	public AndroidMapView(final Context context) {
		this(context, true);
	}

	public AndroidMapView(final Context context, final boolean showLocationZoom) {
		// The inner view must exist before setBackgroundColor runs below, since that method writes
		// straight to it.
		this.innerView = new AndroidMapViewGroup(context);
		this.showLocationZoom = showLocationZoom;

		this.setBackgroundColor(PropertyManager.stringValueForKey("BACKGROUND_COLOR"));
	}

	@Override
	public final void layoutChildren() {
		this.innerView.layoutChildren();
	}

	@Override
	public final int getWidth() {
		return this.innerView.getWidth();
	}

	@Override
	public final int getHeight() {
		return this.innerView.getHeight();
	}

	@Override
	public final void invalidate() {
		this.innerView.invalidate();
		if (this.overlayListener != null) {
			this.overlayListener.invalidateOverlays();
		}
	}

	@Override
	public final MapPanelControlView createControlView() {
		// The control view is placed and sized from the inner view's screen position and size, so
		// it covers the map exactly; the panel comes from MapPanel.getDisplayedMapPanel, not from
		// this view.
		final int[] locOnScreen = new int[2];
		this.innerView.getLocationOnScreen(locOnScreen);
		return new AndroidMapPanelControlView(MapPanel.getDisplayedMapPanel(), locOnScreen[0], locOnScreen[1], this.innerView.getWidth(), this.innerView.getHeight(),
				this.showLocationZoom);
	}

	@Override
	public final BalloonOverlayView createBalloonOverlayView(final BalloonTapHandler tapHandler) {
		return new AndroidBalloonOverlayView(tapHandler);
	}

	@Override
	public final void addBalloonOverlayView(final BalloonOverlayView bov) {
		// Only AndroidBalloonOverlayView instances are accepted, and the params they carry must be
		// AndroidMapView.LayoutParams, because layoutChildren casts every child's params to that
		// type.
		this.innerView.addView((AndroidBalloonOverlayView) bov, ((AndroidBalloonOverlayView) bov).getLayoutParams());
	}

	@Override
	public final void removeBalloonOverlayView(final BalloonOverlayView bov) {
		this.innerView.removeView((AndroidBalloonOverlayView) bov);
	}

	@Override
	public final Object getView() {
		return this.innerView;
	}

	public final AndroidMapViewGroup getInnerView() {
		return this.innerView;
	}

	private OverlayListener overlayListener = null;

	@Override
	public void setOverlayListener(final OverlayListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/**
	 * Unlike setOverlayListener, which only replaces the reference, this destroys the current
	 * listener's overlays before dropping it; with no listener it does nothing.
	 */
	public final void unsetOverlayListener() {
		if (this.overlayListener != null) {
			this.overlayListener.destroyOverlays();
			this.overlayListener = null;
		}
	}
	
	@Override
	public final void setBackgroundColor(final String color) {
		this.innerView.setBackgroundColor(Color.parseColor(color));
	}

	public static final class LayoutParams extends ViewGroup.LayoutParams {

		/** position on map */
		public PointD point;

		/** alignment of view with respect to {@link #point} */
		public int alignment;

		/**
		 * A null point falls back to the map origin. With the default alignment 8, a 40 by 20
		 * child whose point maps to pixel (100, 200) is laid out from left 80, top 180, plus
		 * padding.
		 */
		public LayoutParams(final PointD pdpoint) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			if (pdpoint != null) {
				this.point = pdpoint;
			} else {
				this.point = new PointD(0.0, 0.0);
			}
			// bottom centre
			this.alignment = 8;
		}

	}

	// android implementation of a ViewGroup used to render overlays
	public final class AndroidMapViewGroup extends ViewGroup {

		/**
		 * Screen positions from the current and previous draw, kept across calls so dispatchDraw
		 * can tell when the view has moved; both start at (0, 0).
		 */
		private int[] locOnScreen = new int[2];
		private int[] prevLocOnScreen = new int[2];
		private Point layoutPixPoint;

		public AndroidMapViewGroup(final Context context) {
			super(context);
			layoutPixPoint = GraphicsFactory.createPoint();
			this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Any change to the view's bounds makes the viewport recompute its map scales
					// for the new size.
					AndroidMapView.this.viewport.adjustMapScales();
				}
			});
			setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		@Override
		@SuppressLint("WrongCall")
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			// Overlays are rendered at the view's current screen rectangle before the layout is
			// forwarded to the shared MapView code.
			int[] locOnScreen = new int[2];
			getLocationOnScreen(locOnScreen);

			if(overlayListener != null)
				overlayListener.renderOverlaysAt(locOnScreen[0], locOnScreen[1], getWidth(), getHeight(), getView());
			AndroidMapView.this.onLayout(l,t,r,b);
		}

		@Override
		protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			AndroidMapView.this.onSizeChanged(w,h);
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			return AndroidMapView.this.onTouchEvent(new AndroidMotionEvent(event));
		}

		@Override
		public final void buildDrawingCache(final boolean autoScale) {
			// The base drawing cache build is handed to ThreadDispatcher.runOnUiThread, so callers
			// need not be on the UI thread.
			ThreadDispatcher.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					AndroidMapViewGroup.super.buildDrawingCache(autoScale);
				}
			});
		}

		@Override
		protected final void dispatchDraw(Canvas canvas) {
			// Map content is drawn first and child views such as balloons afterwards, so the
			// children appear on top.
			AndroidMapView.this.dispatchDraw(new AndroidCanvas(canvas));
			super.dispatchDraw(canvas);

			getLocationOnScreen(locOnScreen);
			// A moved view triggers requestLayout, which runs onLayout and re-renders overlays at
			// the new screen position; since the stored position starts at (0, 0), the first draw
			// anywhere else triggers one layout.
			if (locOnScreen[0] != prevLocOnScreen[0] || locOnScreen[1] != prevLocOnScreen[1]) {
				this.requestLayout();
			}
			prevLocOnScreen[0] = locOnScreen[0];
			prevLocOnScreen[1] = locOnScreen[1];
		}

		protected final void layoutChildren() {
			// Children must already be measured, because their measured sizes decide the
			// placement; GONE children are skipped.
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					AndroidMapView.LayoutParams lp = (AndroidMapView.LayoutParams) child.getLayoutParams();
					int childHeight = child.getMeasuredHeight();
					int childWidth = child.getMeasuredWidth();
					int childLeft, childTop;

					AndroidMapView.this.getViewport().toPixels(lp.point, layoutPixPoint);
					int x = layoutPixPoint.getX();
					int y = layoutPixPoint.getY();
					childLeft = x;
					childTop = y;
					// alignment 1-9: rows top/middle/bottom, columns left/centre/right
					switch (lp.alignment) {
					case 1:
						childLeft = x + getPaddingLeft();
						childTop = y + getPaddingTop();
						break;
					case 2:
						childLeft = x - childWidth / 2 + getPaddingLeft();
						childTop = y + getPaddingTop();
						break;
					case 3:
						childLeft = x - childWidth + getPaddingLeft();
						childTop = y + getPaddingTop();
						break;
					case 4:
						childLeft = x + getPaddingLeft();
						childTop = y - childHeight / 2 + getPaddingTop();
						break;
					case 5:
						childLeft = x - childWidth / 2 + getPaddingLeft();
						childTop = y - childHeight / 2 + getPaddingTop();
						break;
					case 6:
						childLeft = x - childWidth + getPaddingLeft();
						childTop = y - childHeight / 2 + getPaddingTop();
						break;
					case 7:
						childLeft = x + getPaddingLeft();
						childTop = y - childHeight + getPaddingTop();
						break;
					case 8:
						childLeft = x - childWidth / 2 + getPaddingLeft();
						childTop = y - childHeight + getPaddingTop();
						break;
					case 9:
						childLeft = x - childWidth + getPaddingLeft();
						childTop = y - childHeight + getPaddingTop();
						break;
					}
					child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
				}
			}
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChildren(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

	}

}
