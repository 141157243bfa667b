/*
 * Shows a bar of map zoom buttons in a separate application-panel window laid over the map panel's
 * on-screen rectangle. The constructor builds the buttons and wires each one to a MapPanel action.
 * It then adds the hidden bar to the window manager and forwards every touch on the map view to
 * the bar. show and remove post to the UI thread and change visibility under a lock on this
 * object, keyed by isShown. Touching a button cancels any pending hide, and releasing it schedules
 * removal after five seconds. mapPanelBoundsUpdated moves the window when the map view moves or
 * resizes, and destroy detaches the listeners and removes the window.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.script.DeviceCapabilities;

public final class AndroidMapPanelControlView implements MapPanelControlView {

    /**
     * Pending hide timer; null when no hide is scheduled or after cancelHide.
     */
    private Timer timer;
    /**
     * Created once and shared by all four buttons.
     */
    private View.OnTouchListener resetHideTimerTouchListener;

    /**
     * Root of the overlay window; destroy sets it to null, and the null checks in show, remove and
     * mapPanelBoundsUpdated rely on that.
     */
    RelativeLayout zoomControlLayout;

    /**
     * The overlay window's rectangle in screen pixels, read only when layoutParams is built.
     */
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    private View ownerView = null;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Set by show and cleared by remove, always under the lock on this; it records that show ran
     * even when the controls stayed hidden.
     */
    boolean isShown = false;
    /**
     * Starts false, so show makes nothing visible until setShowZoomControls(true) has been called.
     */
    boolean showZoomControls;

    protected AndroidMapPanelControlView(final MapPanel mapPanel, int x, int y, int width, int height, boolean showLocationZoom) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        // The overlay is a window of its own, so it is added through the current activity's window
        // manager rather than to a view hierarchy.
        final WindowManager mWindowManager = (WindowManager) ActivityRegistry.getCurrentInstance()
                .getSystemService(Context.WINDOW_SERVICE);

        if (zoomControlLayout == null) {
            ImageButton zoomOut = AndroidButton.createImageButton(new Image(new Resource("zoom_out_up.png")), null);
            zoomOut.setPadding(0, 0, 0, 0);
            zoomOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mapPanel.zoomOut();
                }
            });

            ImageButton fullExtent = AndroidButton.createImageButton(new Image(new Resource("zoom_to_full_extent.png")), null);
            fullExtent.setPadding(0, 0, 0, 0);
            fullExtent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mapPanel.zoomToGeometry(mapPanel.getWorldExtents());
                }
            });

            ImageButton zoomToLoc = AndroidButton.createImageButton(new Image(new Resource("zoom_to_loc.png")), null);
            zoomToLoc.setPadding(0, 0, 0, 0);
            zoomToLoc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mapPanel.zoomToUserLocation();
                }
            });

            ImageButton zoomIn = AndroidButton.createImageButton(new Image(new Resource("zoom_in_up.png")), null);
            zoomIn.setPadding(0, 0, 0, 0);
            zoomIn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mapPanel.zoomIn();
                }
            });

            // Every button gets the same listener, so pressing any of them keeps the bar from
            // hiding.
            zoomOut.setOnTouchListener(getControlTouchListener());
            fullExtent.setOnTouchListener(getControlTouchListener());
            zoomToLoc.setOnTouchListener(getControlTouchListener());
            zoomIn.setOnTouchListener(getControlTouchListener());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);

            LinearLayout layout = new LinearLayout(ActivityRegistry.getCurrentInstance());
            layout.setPadding(0, 0, 0, 0);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(zoomOut, layoutParams);

            // Buttons run left to right: zoom out, optional full extent, optional location, zoom
            // in.
            if (mapPanel.isShowZoomToWorldExtends()) {
                layout.addView(fullExtent, layoutParams);
            }

            // The location button needs both device support and the caller's flag.
            if (DeviceCapabilities.isLocationSupported() && showLocationZoom) {
                layout.addView(zoomToLoc, layoutParams);
            }

            layout.addView(zoomIn, layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // The button row sits at the bottom centre of the window rectangle.
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            zoomControlLayout = new RelativeLayout(ActivityRegistry.getCurrentInstance());
            zoomControlLayout.addView(layout, layoutParams2);

            // Starts hidden; show reveals it and remove hides it again, while the window itself
            // stays attached until destroy.
            setVisibility(zoomControlLayout, View.GONE);
        }

        // The window is created with FLAG_NOT_TOUCHABLE, so it gets no touches itself; they arrive
        // only through the listener set on the map view below.
        mWindowManager.addView(zoomControlLayout, getLayoutParams());
        ownerView = (View) mapPanel.getView();
        ownerView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The map view's event is handed to the bar unchanged, so the bar reads it in the
                // map view's coordinates; the result reports whether the touch was consumed.
                return zoomControlLayout.dispatchTouchEvent(event);

            }
        });
    }

    @Override
    public final void show() {
        // Visibility changes must run on the UI thread, so the work is posted; the lock pairs with
        // removeWithoutThread, and isShown makes repeated calls do nothing.
        ThreadDispatcher.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (AndroidMapPanelControlView.this) {
                    if (!isShown) {
                        if (showZoomControls && zoomControlLayout != null) {
                            setVisibility(zoomControlLayout, View.VISIBLE);
                        }
                        isShown = true;
                    }
                }
            }
        });
    }

    @Override
    public final void setShowZoomControls(boolean showZoomControls) {
        this.showZoomControls = showZoomControls;
    }

    /** Applies the visibility to the view and, recursively, to all of its children. */
    final void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setVisibility(group.getChildAt(i), visibility);
            }
        }
    }

    private WindowManager.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            // TYPE_APPLICATION_PANEL attaches the window as a panel over the current application
            // window.
            int type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

            // Not focusable so key input stays with the activity, not touchable so touches reach
            // the map view, and translucent so areas outside the buttons show the map.
            layoutParams = new WindowManager.LayoutParams(width, height, x, y, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);
            // With top-left gravity, x and y are offsets from the screen's top-left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        return layoutParams;
    }

    private View.OnTouchListener getControlTouchListener() {
        if (resetHideTimerTouchListener == null) {
            resetHideTimerTouchListener = new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch event cancels a pending hide, and only release or cancel starts
                    // a new five-second countdown, so holding a button keeps the bar up.
                    cancelHide();
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        scheduleHide();
                    }
                    // Returning false leaves the event unconsumed, so the button's click listener
                    // still fires.
                    return false;
                }
            };
        }
        return resetHideTimerTouchListener;
    }

    @Override
    public final void remove() {
        ThreadDispatcher.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeWithoutThread();
            }
        });
    }

    /**
     * Runs on the caller's thread; destroy and mapPanelBoundsUpdated call it directly, and it does
     * nothing when the bar is already hidden.
     */
    public final void removeWithoutThread() {
        synchronized (this) {

            if (isShown) {
                cancelHide();
                if (zoomControlLayout != null) {
                    setVisibility(zoomControlLayout, View.GONE);
                }
                isShown = false;
            }
        }
    }

    @Override
    public final void destroy() {
        // Hides the bar and cancels the timer first, then detaches from the map view so no more
        // touches reach the bar.
        removeWithoutThread();

        synchronized (this) {
            ownerView.setOnClickListener(null);
            ownerView.setOnTouchListener(null);
            WindowManager mWindowManager = (WindowManager) ActivityRegistry.getCurrentInstance()
                    .getSystemService(Context.WINDOW_SERVICE);
            // removeViewImmediate detaches the window synchronously before the field is cleared.
            mWindowManager.removeViewImmediate(zoomControlLayout);
            zoomControlLayout = null;
        }
    }

    @Override
    public final void scheduleHide() {
        // The task runs on this timer's own thread and calls remove, which posts the hiding back
        // to the UI thread; 5000 ms is five seconds.
        timer = new Timer("Map Controls Hide");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                remove();
            }
        }, 5000);
    }

    @Override
    public final void cancelHide() {
        // Timer.cancel discards any task not yet run; clearing the field lets the next
        // scheduleHide start fresh.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void mapPanelBoundsUpdated() {
        int[] pos = new int[2];
        // Reads the map view's current screen position and size; a move from y 100 to y 150, for
        // example, takes the branch below.
        ownerView.getLocationOnScreen(pos);
        int x = pos[0];
        int y = pos[1];
        int width = ownerView.getWidth();
        int height = ownerView.getHeight();
        if (this.x != x || this.y != y || this.height != height || this.width != width) {
            // Clearing the cached parameters makes getLayoutParams rebuild them from the new
            // values.
            layoutParams = null;
            this.x = x;
            this.y = y;
            this.height = height;
            this.width = width;
            if (zoomControlLayout != null) {
                // The bar is hidden before the window moves and stays hidden until show is called
                // again.
                if (isShown) {
                    removeWithoutThread();
                }
                WindowManager mWindowManager = (WindowManager) ActivityRegistry.getCurrentInstance()
                        .getSystemService(Context.WINDOW_SERVICE);
                // Moves and resizes the attached window instead of adding it again.
                mWindowManager.updateViewLayout(zoomControlLayout, getLayoutParams());
            }
        }
    }
}
