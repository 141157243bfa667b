/*
 * Draws the arc menu with Android views. A full-screen FrameLayout passes each touch on to the
 * shared arc-menu logic, and an inner RelativeLayout holds the item icons and one caption
 * TextView. The view tree is built on the first getView or render call and kept until destroy
 * drops the references. The shared logic places icons with showBitmapAt, swaps their images with
 * updateBitmap, moves them outward with bindChildAnimation and clears them with _hide. Icons
 * travel between the two classes as plain Objects that are ImageViews here.
 */
package net.dorroria.ccps.obj.panel.arcmenu;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.gestures.AndroidMotionEvent;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Android arc-menu panel, shown on a long press.
 * 
 */
public final class AndroidArcMenuPanel extends ArcMenuPanel {
	/**
	 * Outer container that receives touches; null until first built and again after destroy.
	 */
	private FrameLayout view = null;
	private RelativeLayout contentPanel;
	/**
	 * One caption reused for every hovered item, so at most one label is on screen. It exists only
	 * after getOrCreateView has run, so showTextAt and removeText depend on the view having been
	 * built first.
	 */
	private TextView renderedText;

	@Override
	public final Object getView() {
		return getOrCreateView();
	}

	@Override
	public final Object render(StylesWrapper styles, Object view, Renderable r, RenderState renderState) {
		return getOrCreateView();
	}

	private View getOrCreateView() {
		if (view == null) {
			// The anonymous subclass wraps raw Android touches and routes them into the panel's
			// shared onTouchEvent. Its return value tells Android whether the gesture was
			// consumed, which is true only while the menu is shown.
			view = new FrameLayout(ActivityRegistry.getCurrentInstance()) {
				@Override
				public final boolean onTouchEvent(MotionEvent event) {
					return AndroidArcMenuPanel.this.onTouchEvent(new AndroidMotionEvent(event));
				}
			};
			// Lets the content panel draw past this container's bounds.
			view.setClipChildren(false);
			view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			view.addView(getContentPanel());

			// Created here but not attached; showTextAt adds it to the content panel only when a
			// caption is needed.
			renderedText = new TextView(ActivityRegistry.getCurrentInstance());
			initTextView(renderedText);
		}
		return view;
	}

	/**
	 * Shared by the rendered caption and measureText, so measured sizes match what is drawn: 30
	 * scaled pixels, white, with a black shadow of blur 4 offset by 2,2.
	 */
	private static void initTextView(TextView tv) {
		tv.setTextSize(30);
		tv.setTextColor(0xFFFFFFFF);
		tv.setShadowLayer(4f, 2f, 2f, 0xFF000000);
	}

	private RelativeLayout getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new RelativeLayout(ActivityRegistry.getCurrentInstance());
			contentPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		return contentPanel;
	}

	@Override
	public final void destroy() {
		// Dropping the references means the next getView or render builds a fresh view tree.
		view = null;
		contentPanel = null;
		renderedText = null;
	}

	@Override
	protected final void reloadWidget() {
		// Not applicable
	}

	@Override
	public final Object showBitmapAt(float x, float y, Bitmap bitmap) {
		// The cast requires an AndroidBitmap; any other Bitmap type throws ClassCastException.
		AndroidBitmap androidBitmap = (AndroidBitmap) bitmap;
		ImageView iv = new ImageView(ActivityRegistry.getCurrentInstance());
		iv.setImageBitmap(androidBitmap.getInnerBitmap());
		// x and y give the icon's top-left corner in content-panel coordinates.
		iv.setX(x);
		iv.setY(y);
		getContentPanel().addView(iv);
		// The ImageView is the handle the shared logic later passes to updateBitmap and
		// bindChildAnimation.
		return iv;
	}

	@Override
	public final void updateBitmap(Object imgView, Bitmap bitmap) {
		ImageView iv = (ImageView) imgView;
		AndroidBitmap androidBitmap = (AndroidBitmap) bitmap;
		iv.setImageBitmap(androidBitmap.getInnerBitmap());
	}

	@Override
	public final int[] measureText(String text) {
		// Measure on a separate TextView so the rendered one is left untouched
		TextView measuredTextView = new TextView(ActivityRegistry.getCurrentInstance());
		initTextView(measuredTextView);

		measuredTextView.setText(text);
		// Unbounded in both directions, so the result is the text's natural width and height in
		// pixels, returned as {width, height}.
		measuredTextView.measure(TextView.MeasureSpec.UNSPECIFIED, TextView.MeasureSpec.UNSPECIFIED);
		return new int[] { measuredTextView.getMeasuredWidth(), measuredTextView.getMeasuredHeight() };
	}

	@Override
	public final void showTextAt(float x, float y, String text) {
		// Detaching first matters because addView throws if the TextView still has a parent from
		// an earlier call.
		removeText();
		renderedText.setText(text);
		renderedText.setX(x);
		renderedText.setY(y);
		getContentPanel().addView(renderedText);
	}

	@Override
	public final void removeText() {
		getContentPanel().removeView(renderedText);
	}

	@Override
	public final void bindChildAnimation(Object imgView, float deltaX, float deltaY) {
		// A tension of 1.5 carries each icon a little past its target before it settles back.
		OvershootInterpolator interpolator = new OvershootInterpolator(1.5f);
		// Moves from the icon's placed position by deltaX and deltaY.
		Animation a = new TranslateAnimation(0, deltaX, 0, deltaY);

		a.setStartOffset(0);
		a.setDuration(300);
		a.setInterpolator(interpolator);
		// Keeps the icon drawn at its end position. The move is visual only, which is why the
		// shared logic computes hit rectangles at the shifted position itself.
		a.setFillAfter(true);
		((ImageView) imgView).startAnimation(a);
	}

	@Override
	public final void _hide() {
		// Removes every icon and the caption at once.
		getContentPanel().removeAllViews();
	}
}
