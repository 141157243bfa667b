/*
 * A LinearLayout that, whenever its bounds differ from the last layout, rescales its background
 * Image to fit and asks an overlay listener to redraw overlays at its on-screen position. The four
 * prev fields hold the last bounds and form the change test; Integer.MIN_VALUE in prevLeft marks
 * them stale, which forces the next onLayout to count as a change. Touches are routed through
 * interception to a listener kept in this class rather than in View.
 */
package net.dorroria.ccps.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.overlay.OverlayCreator;
import net.dorroria.ccps.obj.panel.overlay.OverlayListener;

public final class CSLTLinearLayout extends LinearLayout implements OverlayCreator {

    private Image backgroundImage;
    private OverlayListener overlayListener = null;
    private OnTouchListener onTouchListener = null;
    private int prevLeft = Integer.MIN_VALUE;
    private int prevTop = Integer.MIN_VALUE;
    private int prevRight = Integer.MIN_VALUE;
    private int prevBottom = Integer.MIN_VALUE;

    public CSLTLinearLayout(Context context) {
        super(context);
    }

    public final Image getBackgroundImage() {
        return backgroundImage;
    }

    public final void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        // The next layout scales the new image, even at unchanged bounds.
        prevLeft = Integer.MIN_VALUE;
        requestLayout();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        boolean sizeOrPositionChanged = false;

        if (prevLeft != left || prevTop != top || prevRight != right || prevBottom != bottom) {
            prevLeft = left;
            prevTop = top;
            prevRight = right;
            prevBottom = bottom;
            sizeOrPositionChanged = true;
        }

        // Scale the background image when the size of this view changes
        if (backgroundImage != null && sizeOrPositionChanged) {
            // Scaled to the current width and height in pixels; the result is cast to
            // AndroidBitmap to reach the platform bitmap for the drawable.
            Bitmap bgBitmap = backgroundImage.scaleAndCrop(right - left, bottom - top);
            AndroidVersionHelper.setBackgroundDrawable(this,
                    new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(),
                            ((AndroidBitmap) bgBitmap).getInnerBitmap()));
        }

        // Render any overlays that have been added to this view
        if (overlayListener != null && sizeOrPositionChanged) {
            int[] location = new int[2];
            // The listener gets screen coordinates, not parent-relative ones, along with this
            // view's size.
            getLocationOnScreen(location);
            overlayListener.renderOverlaysAt(location[0], location[1], getWidth(), getHeight(), this);
        }
    }

    @Override
    public final void setOverlayListener(OverlayListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    public final void destroy() {
        if (overlayListener != null) {
            overlayListener.destroyOverlays();
            // Cleared so a second destroy does nothing and later layouts skip overlay rendering.
            overlayListener = null;
        }
    }

    /**
     * With no listener nothing is intercepted; when the listener declines, the decision falls to
     * LinearLayout's onTouchEvent on the same event.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // returns true if the touch event was consumed, and thus makes subsequent touch events
        // go directly to onTouchEvent()
        return onTouchListener == null ? false :
                onTouchListener.onTouch(this, ev) ? true : super.onTouchEvent(ev);
    }

    @Override
    public final void setOnTouchListener(OnTouchListener listener) {
        // Not passed to super, so View's own touch dispatch never calls it; in this class only
        // onInterceptTouchEvent does.
        this.onTouchListener = listener;
    }
}
