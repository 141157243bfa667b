/*
 * An Android popup balloon shown on the map view. Its inflated layout shows a title and a
 * shortened snippet, plus a close button. Taps and closes are passed to an optional
 * BalloonTapHandler, and a tap also receives the object stored by setData. setPoint places the
 * balloon through the map view's layout parameters.
 */
package net.dorroria.ccps.obj.panel.map.overlay.balloon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.obj.panel.map.mapview.AndroidMapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

/**
 * Balloon overlay implementation for Android.
 */
public final class AndroidBalloonOverlayView extends FrameLayout implements BalloonOverlayView {

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    /**
     * Passed unchanged to onBalloonTap when the balloon is tapped.
     */
    private Object data = null;

    public AndroidBalloonOverlayView(final BalloonTapHandler balloonTapHandler) {
        // The context comes from ActivityRegistry, so a current activity must be registered when
        // the balloon is constructed.
        super(ActivityRegistry.getCurrentInstance());
        setPadding(10, 0, 10, 0);
        layout = new LinearLayout(ActivityRegistry.getCurrentInstance());
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater) ActivityRegistry.getCurrentInstance()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the views to layout and returns layout, so the
        // lookups below search inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
        ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Close hides only the inner layout and leaves this frame's visibility unchanged,
                // so isVisible still returns true afterwards.
                layout.setVisibility(GONE);
                if (balloonTapHandler != null) {
                    balloonTapHandler.onBalloonClose();
                }
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(layout, params);

        // With no handler, no touch listener is installed and the balloon body does not react to
        // touches.
        if (balloonTapHandler != null) {
            View mainLayout = findViewById(R.id.balloon_main_layout);

            mainLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Calls performClick on release so click accessibility handling still
                        // runs.
                        v.performClick();
                    }
                    // Show the pressed state on the balloon background while touched.
                    View mainLayout = ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
                    Drawable d = mainLayout.getBackground();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int[] states = {android.R.attr.state_pressed};
                        // setState returns true only when the drawable's look changes, and only
                        // then is a redraw requested.
                        if (d.setState(states)) {
                            d.invalidateSelf();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An empty state array returns the background to its unpressed look.
                        int[] states = {};
                        if (d.setState(states)) {
                            d.invalidateSelf();
                        }
                        if (balloonTapHandler != null) {
                            balloonTapHandler.onBalloonTap(data);
                        }
                    }
                    // Returning true consumes every event, so the view keeps receiving the whole
                    // sequence from down through up.
                    return true;
                }
            });
        }
    }

    @Override
    public final void setText(CharSequence titleStr, CharSequence descriptionStr) {
        // Showing text makes the layout visible again after the close button hid it.
        layout.setVisibility(VISIBLE);

        if (titleStr != null) {
            title.setVisibility(VISIBLE);
            title.setText(titleStr);
        } else {
            title.setVisibility(GONE);
        }

        if (descriptionStr != null) {
            CharSequence description = descriptionStr;
            final int maxSnippetLength = 50;
            // A 60-character description becomes its first 49 characters plus "...", which is 52
            // characters in all.
            if (description.length() > maxSnippetLength) {
                description = description.subSequence(0, maxSnippetLength - 1) + "...";
            }
            snippet.setVisibility(VISIBLE);
            snippet.setText(description);
        } else {
            snippet.setVisibility(GONE);
        }
    }

    /**
     * Sets arbitrary data for this balloon that will be returned to the caller in the onBalloonTap call (set in
     * constructor.)
     *
     * @param data Arbitrary object whose value is not used in this class.
     */
    @Override
    public final void setData(Object data) {
        this.data = data;
    }

    @Override
    public final void setPoint(PointD point) {
        // Set up the layout parameters for this balloon to place it at the given location.
        AndroidMapView.LayoutParams params = new AndroidMapView.LayoutParams(point);
        setLayoutParams(params);
    }

    @Override
    public final boolean isVisible() {
        return (getVisibility() == VISIBLE);
    }

    @Override
    public final void setVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE, so a hidden balloon keeps its place in the layout.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
