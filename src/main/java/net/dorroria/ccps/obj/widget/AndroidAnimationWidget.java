/*
 * Shows a looping frame animation in an Android ImageView. render builds the view once, when
 * shouldDisplay allows, and caches it. Later calls return the cached view. _start and _stop toggle
 * visibility, and destroy drops the views so that a later render rebuilds them.
 */
package net.dorroria.ccps.obj.widget;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

/**
 * Android implementation of {@link AnimationWidget}.
 */
public final class AndroidAnimationWidget extends AnimationWidget {

    private AnimationDrawable animationDrawable;
    private ImageView imageView;
    /**
     * Either imageView itself or the view returned once style layout params are applied; getView
     * returns it too.
     */
    private View layoutView;

    @Override
    public Object render(StylesWrapper compiledStyles, Object parentView, Renderable parent,
                         RenderState renderState) {
        this.parent = parent;
        // Once built, the view is returned as is, and later compiledStyles are ignored.
        if (layoutView == null) {
            if (shouldDisplay()) {
                // The on-load action runs whenever a new view is about to be built.
                handleOnLoadAction(renderState);
                imageView = new ImageView(ActivityRegistry.getCurrentInstance());
                // The listener is attached only if an OnPress exists at build time. Each click
                // fetches it again and runs its script, asynchronously if it asks.
                if (findOnPressAction() != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnPress onPress = findOnPressAction();
                            if (onPress != null) {
                                ScriptRunner.runScript(onPress.getScript(), AndroidAnimationWidget.this,
                                        onPress.isAsynchronous());
                            }
                        }
                    });
                }
                Style style = StyleRetriever.retrieveStyle(id, styleClass, compiledStyles);
                updateImage();
                layoutView = style == null ? imageView : Helper.applyLayoutParams(style, imageView, parentView);
            }
        }
        return layoutView;
    }

    @Override
    public Object getView() {
        return layoutView;
    }

    @Override
    protected void _start() {
        // Before render builds the view, or after destroy, this does nothing.
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        }
    }

    @Override
    protected void _stop() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    private void updateImage() {
        if (animationDrawable == null) {
            animationDrawable = new AnimationDrawable();
            // Not one-shot, so after the last frame the animation restarts from the first.
            animationDrawable.setOneShot(false);
            for (Frame frame : frames) {
                Drawable frameDrawable =
                        new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(),
                                ((AndroidBitmap) frame.image.getBitmap(null)).getInnerBitmap());
                animationDrawable.addFrame(frameDrawable, frame.duration);
            }
            imageView.setBackgroundDrawable(animationDrawable);
        }
    }

    final OnPress findOnPressAction() {
        return findAction(OnPress.class);
    }

    @Override
    protected void reloadWidget() {
    }

    @Override
    public void destroy() {
        // With these cleared, the next render builds the view and drawable from scratch.
        imageView = null;
        layoutView = null;
        animationDrawable = null;
    }

}
