/*
 * Turns a script-defined button into an Android view tree. The tree is either an image-based
 * ImageButton, optionally wrapped with a text label and framing layouts, or a standard Android
 * Button styled from the skin. render builds the tree once and keeps its outermost view in button,
 * and most later setters post their changes to the UI thread through ThreadDispatcher. Click
 * listeners share the runButtonScript flag, which blocks new clicks until the running script's
 * callback sets it again. Blinking is a RepeatingTask registered with TaskBoss; it swaps between
 * blink and normal images through updateImageButton until cancelBlinking removes it.
 */
package net.dorroria.ccps.obj.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ResourceFinder;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.AndroidBitmap;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Font;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public final class AndroidButton extends Button {
    /**
     * Outermost view returned by render and getView: the ImageButton itself, a LinearLayout
     * wrapper around it, or the layout holding the standard Button. It stays null until render
     * builds something, and destroy resets it so the next render builds again.
     */
    private View button;
    /**
     * Set only on the image path of render; it stays null when the standard Button is used.
     */
    private ImageButton imageAndButton;
    /**
     * Set only on the text path of render; it stays null when any image is present.
     */
    private android.widget.Button normalAndButton = null;
    /**
     * Non-null from startBlinking until cancelBlinking, and isBlinking reports only whether it is
     * set.
     */
    private RepeatingTask blinkTask;

    /**
     * Opaque highlight colour, used for selected labels and as the pressed-state filter colour of
     * the standard Button.
     */
    public static final int PRESSED_COLOR_ALPHA_255 = Color.argb(255, 15, 158, 253);
    public static final int PRESSED_COLOR_ALPHA_100 = Color.argb(100, 15, 158, 253);

    /**
     * Cleared when a click starts and set again when the script finishes, so taps that arrive
     * while a script runs are ignored.
     */
    private Boolean runButtonScript = true;

    /**
     * Action wired to image buttons: OnPress if one exists, otherwise OnChange.
     */
    private Action clickAction = null;

    /**
     * Label below the image, created only when an image button has non-blank text.
     */
    private TextView textView;

    /**
     * Only the standard Button shows text this way; on the image path normalAndButton stays null
     * and the call does nothing.
     */
    protected final void _setButtonText(final String buttonText) {
        if (normalAndButton != null) {
            ThreadDispatcher.runOnUiThread(new Runnable() {
                public final void run() {
                    normalAndButton.setText(buttonText);
                }
            });
        }
    }

    /**
     * Updates every view that exists. The label keeps its colours but changes alpha, dimming to
     * 100 when disabled and returning to 255 when enabled.
     */
    protected final void _setEnabled(final boolean enabled) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            public final void run() {
                if (button != null) {
                    button.setEnabled(enabled);
                }
                if (normalAndButton != null) {
                    normalAndButton.setEnabled(enabled);
                }
                if (imageAndButton != null) {
                    imageAndButton.setEnabled(enabled);
                }
                if (textView != null) {
                    if (!enabled) {
                        textView.setTextColor(textView.getTextColors().withAlpha(100));
                    } else {
                        textView.setTextColor(textView.getTextColors().withAlpha(255));
                    }
                }
            }
        });
    }

    /**
     * Acts on only one view, preferring the innermost widget, and uses INVISIBLE so the view keeps
     * its layout space. Unlike the other setters, it runs on the calling thread.
     */
    protected final void _setVisible(boolean visible) {
        if (imageAndButton != null) {
            imageAndButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else if (normalAndButton != null) {
            normalAndButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Passing null for every foreground image skips both image branches of updateImageButton, so
     * only the transparent colour and the background image are reapplied.
     */
    protected final void _setBackgroundImage() {
        updateImageButton(imageAndButton, this, null, null, null, null, backgroundImage, visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * If pressedImage is null, normalImage is treated as a single image; otherwise the two form a
     * pressed/normal state list.
     */
    protected final void _setNormalImage() {
        updateImageButton(imageAndButton, this, null, normalImage, pressedImage, null, backgroundImage, visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * This is the outermost wrapper, which is not always the clickable widget.
     */
    public final View getView() {
        return button;
    }
    
    /**
     * The tree is built only when button is null and shouldDisplay() is true, so repeated calls
     * reuse it. Enabled and visible state are reapplied on every call, and the return value is
     * null if nothing was built.
     */
    public final View render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
    	this.parent = parent;

		if (button == null && shouldDisplay()) {

	        handleOnLoadAction(renderState);

	        Style style = StyleRetriever.retrieveStyle(id, styleClass, styles);
	        
	        // The button's own background image takes precedence over the style's background
	        // image.
	        Image curBackgroundImage = backgroundImage;
            if (curBackgroundImage == null && style != null) {
                curBackgroundImage = style.backgroundImage;
            }

	        // Any image at all selects the ImageButton path; with no image the standard Button is
	        // built.
	        if (getImage() != null || normalImage != null || pressedImage != null || curBackgroundImage != null) {
	            // getImage() is passed as the single image. The disabled slot is null, so no
	            // disabled drawable is added here.
	            imageAndButton = createImageButton(this, getImage(), normalImage, pressedImage, null, curBackgroundImage);
	            clickAction = findAction(OnPress.class);
	            if (clickAction == null) {
	                clickAction = findAction(OnChange.class);
	            }
	            button = imageAndButton;
	            final Text text = this.text;
	            // Text that is null, empty or only whitespace produces no label, and the bare
	            // ImageButton keeps the click listener.
	            if (text != null && text.getValue() != null && !text.getValue().trim().equals("")) {
	                // The wrapper takes clicks instead, so the whole area, label included,
	                // responds as one target.
	                imageAndButton.setClickable(false);
	                LinearLayout linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
	                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
	                AndroidVersionHelper.setBackgroundDrawable(linearLayout, new SelectedColorDrawable());
	                // Adds 3 dip of vertical padding, converted to pixels, above and below the
	                // image-and-label column.
	                linearLayout.setPadding(0, GraphicsFactory.convertDipsToPixels(3), 0, GraphicsFactory.convertDipsToPixels(3));
	                LinearLayout innerLinearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
	                innerLinearLayout.setOrientation(LinearLayout.VERTICAL);
	                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                params.gravity = Gravity.CENTER;
	                // At this point button is still the ImageButton, which becomes the top child
	                // of the vertical column.
	                innerLinearLayout.addView(button, params);
	                textView = new TextView(ActivityRegistry.getCurrentInstance());
	                textView.setText(text.getValue());
	                textView.setTextColor(Color.WHITE);
	                // White is the default label colour and is replaced by the skin text colour
	                // when one is set. Color.parseColor throws IllegalArgumentException on a
	                // malformed colour string.
	                Style skinStyle = getSkinStyle();
	                if (skinStyle != null && skinStyle.textColor != null) {
	                    textView.setTextColor(Color.parseColor(skinStyle.textColor));
	                }
	                // setTextSize with one argument uses scaled pixels, so the label is 11sp.
	                textView.setTextSize(11);
	                textView.setGravity(Gravity.CENTER);
	                innerLinearLayout.addView(textView, params);
	                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                params2.gravity = Gravity.CENTER;
	                linearLayout.addView(innerLinearLayout, params2);
	                if (clickAction != null) {
	                    linearLayout.setOnClickListener(getClickListener(clickAction));
	                }
	                // Sets the label's starting colour (and, when a bitmap is ready, the image)
	                // from the current selection state.
	                renderSelection(isSelected());
	                button = linearLayout;
	            } else if (clickAction != null) {
	                // With no label, the listener goes straight onto the ImageButton.
	                imageAndButton.setOnClickListener(getClickListener(clickAction));
	            }
	            // A single image gets one more vertical wrapper. External resources also get a
	            // 2-pixel opaque white frame from the padding and background colour.
	            if (getImage() != null) {
	                LinearLayout linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
	                linearLayout.setOrientation(LinearLayout.VERTICAL);
	                if (getImage().isExternalResource()) {
	                    linearLayout.setPadding(2, 2, 2, 2);
	                    linearLayout.setBackgroundColor(0xFFFFFFFF);
	                }
	                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	                linearLayout.addView(button, params2);
	                button = linearLayout;
	            }
	            // applyLayoutParams may return a different view from the one passed in, so its
	            // result replaces button.
	            if (style != null) {
	                button = Helper.applyLayoutParams(style, button, parentView);
	            }
	        } else {
	            normalAndButton = new android.widget.Button(ActivityRegistry.getCurrentInstance());
	            if (style != null && style.font != null) {
	                Font font = style.font;
	                if (font.size != null) {
	                    // intValue drops any fractional part of the font size.
	                    normalAndButton.setTextSize(font.size.intValue());
	                }
	            }

	            // Choose what button text to display
	            if (buttonText != null) {
	                normalAndButton.setText(buttonText);
	            } else {
	                Text text = this.text;
	                if (text != null && text.getValue() != null && !text.getValue().trim().equals("")) {
	                	normalAndButton.setText(text.getValue());
	                }
	            }

	            // Set up our action listener
	            OnPress on_press_action = findAction(OnPress.class);
	            // Only an OnPress action is wired on this path; an OnChange action is not attached
	            // to the standard Button.
	            if(on_press_action != null){
	            	normalAndButton.setOnClickListener(getClickListener(on_press_action));
	            } 
	            LinearLayout compressedButton = new LinearLayout(ActivityRegistry.getCurrentInstance());
	            compressedButton.setOrientation(LinearLayout.VERTICAL);

	            // The wrapper fills the parent's width only for center or right alignment;
	            // otherwise it keeps default layout params.
	            if (style != null && style.horizontalAlignment != null && (style.horizontalAlignment.value.equals(Alignment.AlignmentValue.center) || style.horizontalAlignment.value.equals(Alignment.AlignmentValue.right))) {
	                compressedButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	            }

	            // Once the wrapper has taken the padding, the padding fields on this Style object
	            // are cleared, so any later code reading it sees no padding.
	            if (Helper.applyPadding(compressedButton, style)) {
	                style.paddingBottom = style.paddingTop = style.paddingLeft = style.paddingRight = null;
	            }

	            String skinBgColor = null;
	            String skinBorderColor = null;
	            Style skinStyle = getSkinStyle();
	            if (skinStyle != null) {
	                if (skinStyle.backgroundColor != null) {
	                    skinBgColor = skinStyle.backgroundColor;
	                }
	                if (skinStyle.textColor != null) {
	                    normalAndButton.setTextColor(Color.parseColor(skinStyle.textColor));
	                    skinBorderColor = skinStyle.textColor;
	                }
	            }

	            // A rounded, bordered background is drawn only when the skin gives a background
	            // colour. The border uses the skin text colour or falls back to dark grey, with a
	            // 1-pixel stroke and a 2-pixel corner radius.
	            if (skinBgColor != null) {
	                GradientDrawable bordered = new GradientDrawable();
	                bordered.setColor(Color.parseColor(skinBgColor));
	                if (skinBorderColor == null) {
	                    skinBorderColor = "#FF444444";
	                }
	                bordered.setStroke(1, Color.parseColor(skinBorderColor));
	                bordered.setCornerRadius(2);
	                AndroidVersionHelper.setBackgroundDrawable(normalAndButton, bordered);
	            }

	            // Wraps whatever background is in place, default or bordered, together with a
	            // SRC_IN filter in the highlight colour. SRC_IN keeps the background's shape and
	            // alpha but replaces its colour.
	            AndroidVersionHelper.setBackgroundDrawable(normalAndButton, new AutoBackgroundDrawable(normalAndButton.getBackground(), new PorterDuffColorFilter(PRESSED_COLOR_ALPHA_255, PorterDuff.Mode.SRC_IN)));

	            // applyLayoutParams gets the wrapper as its parent view; its result is added to
	            // the wrapper, and the wrapper becomes the outermost view.
	            button = Helper.applyLayoutParams(style, normalAndButton, compressedButton);
	            compressedButton.addView(button);
	            button = compressedButton;
	        }
	    }

        // Runs even when nothing was built; _setEnabled null-checks every view on the UI thread.
        _setEnabled(this.enabled);
        _setVisible(visible);
    
    	return button;
    }

    /**
     * Selected labels take the pressed colour, otherwise the skin text colour or white. The
     * disabled check runs after the colour is chosen, so alpha 100 wins over either.
     */
    protected final void renderSelection(final boolean selected) {
        // Only a label or an image button reacts; on the standard Button path nothing changes.
        if (textView != null) {
            ThreadDispatcher.runOnUiThread(new Runnable() {
                public final void run() {
                    if (selected) {
                        textView.setTextColor(PRESSED_COLOR_ALPHA_255);
                    } else {
                        Style skinStyle = getSkinStyle();
                        if (skinStyle != null && skinStyle.textColor != null) {
                            textView.setTextColor(Color.parseColor(skinStyle.textColor));
                        } else {
                            textView.setTextColor(Color.WHITE);
                        }
                    }
                    // getView returns the outermost view, the same view whose enabled state
                    // _setEnabled sets, so its state is used to decide on dimming.
                    if (getView() != null && !getView().isEnabled()) {
                        textView.setTextColor(textView.getTextColors().withAlpha(100));
                    }
                    renderSelectionImage(selected);
                }
            });
        } else if (imageAndButton != null) {
            ThreadDispatcher.runOnUiThread(new Runnable() {
                public final void run() {
                    renderSelectionImage(selected);
                }
            });
        }
    }

    /**
     * The image button background is swapped only when the matching image has a bitmap ready
     * synchronously. Runs on the UI thread.
     */
    private void renderSelectionImage(final boolean selected) {
        if (imageAndButton != null) {
            // Shows the pressed image when selected and the single image otherwise.
            // getBitmap(null) has no callback, so an image not yet loaded leaves the current
            // background in place.
            Image selImage = selected ? getPressedImage() : getImage();
            Bitmap bitmap = selImage != null ? selImage.getBitmap(null) : null;
            if (bitmap != null) {
                // The bitmap is cast to AndroidBitmap to reach the platform bitmap.
                AndroidVersionHelper.setBackgroundDrawable(imageAndButton, new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) bitmap).getInnerBitmap()));
            }
        }
    }

    /**
     * All listeners created here share this button's runButtonScript flag, so only one script from
     * this button runs at a time.
     */
    private View.OnClickListener getClickListener(final Action action) {
        return new View.OnClickListener() {
            public final void onClick(View v) {
                if (runButtonScript) {
                    runButtonScript = false;
                    if (action instanceof OnChange) {
                        // For OnChange, the selection toggles before the enabled check and before
                        // the script starts, so the script sees the new state.
                        setSelected(!isSelected() ? true : false);
                    }
                    // When the outermost view is disabled, no script runs and the flag is reset at
                    // once so later clicks still work.
                    if (getView().isEnabled()) {
                        ScriptRunner.runScript(action.getScript(), AndroidButton.this, action.isAsynchronous(), new ScriptRunner.ScriptCallback() {
                            public final void done() {
                                // The flag stays false until the script runner calls done.
                                runButtonScript = true;
                            }
                        });
                    } else {
                        runButtonScript = true;
                    }
                }
            }
        };
    }

    public static ImageButton createImageButton(Image imageUp, Image disabled) {
        // imageUp is passed as the normal image with no pressed image and no owner. With disabled
        // null, this creates an AutoImageButton showing imageUp as a single image.
        return createImageButton(null, null, imageUp, null, disabled, null);
    }

    private static ImageButton createImageButton(Object self, Image singleImage, Image imageUp, Image imageDown, Image disabled, Image backgroundImage) {
        ImageButton imageAndButton;
        // Single-image cases get AutoImageButton. For example, imageUp set with imageDown and
        // disabled both null qualifies, but adding a disabled image falls back to a plain
        // ImageButton.
        if (singleImage != null || (imageUp != null && imageDown == null && disabled == null)) {
            imageAndButton = new AutoImageButton(ActivityRegistry.getCurrentInstance());
        } else {
            imageAndButton = new ImageButton(ActivityRegistry.getCurrentInstance());
        }

        // The new button starts VISIBLE; in the single-image case it stays hidden until a bitmap
        // is applied.
        updateImageButton(imageAndButton, self, singleImage, imageUp, imageDown, disabled, backgroundImage, View.VISIBLE);

        return imageAndButton;
    }

    private static void updateImageButton(final ImageButton imageAndButton, final Object self, final Image singleImageIn, final Image imageUp, final Image imageDown, final Image disabled, final Image backgroundImage, final int visible) {
        // All work is posted to the UI thread, and there are three cases: a single image, an
        // up/down state list, and an optional background image.
        ThreadDispatcher.runOnUiThread(new Runnable() {
            public final void run() {
                if (imageAndButton != null) {
                    // Transparent colour first, clearing any colour left by an earlier update.
                    imageAndButton.setBackgroundColor(0x00000000);
                    Image singleImage = singleImageIn;
                    // An up image with no down image is treated as a single image, whether or not
                    // a disabled image was given.
                    if (singleImage == null && imageUp != null && imageDown == null) {
                        singleImage = imageUp;
                    }
                    if (singleImage != null) {
                        // The button stays invisible until a bitmap is applied, either right away
                        // below or later in the callback.
                        imageAndButton.setVisibility(View.INVISIBLE);
                        Bitmap bitmap = singleImage.getBitmap(new Image.BitmapCallback() {
                            public final void bitmapRetrieved(final Bitmap bitmap) {
                                ThreadDispatcher.runOnUiThread(new Runnable() {
                                    public final void run() {
                                        // With no background image, the picture becomes the
                                        // background; otherwise it is set as the foreground
                                        // drawable so the background shows behind it.
                                        if (backgroundImage == null) {
                                            AndroidVersionHelper.setBackgroundDrawable(imageAndButton, new AutoBackgroundDrawable(new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) bitmap).getInnerBitmap())));
                                        } else {
                                            imageAndButton.setImageDrawable(new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) bitmap).getInnerBitmap()));
                                        }
                                        imageAndButton.setVisibility(visible);
                                    }
                                });
                            }
                        }, self);
                        // The bitmap may already be available; otherwise the callback applies it later
                        if (bitmap != null) {
                            if (backgroundImage == null) {
                                AndroidVersionHelper.setBackgroundDrawable(imageAndButton, new AutoBackgroundDrawable(new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) bitmap).getInnerBitmap())));
                            } else {
                                imageAndButton.setImageDrawable(new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) bitmap).getInnerBitmap()));
                            }
                            imageAndButton.setVisibility(visible);
                        }
                    } else if (imageUp != null && imageDown != null) {
                        imageAndButton.setPadding(0, 0, 0, 0);

                        imageAndButton.setAdjustViewBounds(true);
                        imageAndButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // StateListDrawable uses the first state set that matches, so pressed and
                        // disabled are added before the empty set, which matches any state.
                        StateListDrawable drawable = new StateListDrawable();
                        if (imageDown != null) {
                            drawable.addState(new int[] { android.R.attr.state_pressed }, ResourceFinder.getDrawableFromResource(imageDown, imageDown.getResource(), true));
                        }
                        if (disabled != null) {
                            // A negative attribute means "not enabled".
                            drawable.addState(new int[] { -android.R.attr.state_enabled }, ResourceFinder.getDrawableFromResource(disabled, disabled.getResource(), true));
                        }
                        if (imageUp != null) {
                            drawable.addState(new int[] {}, ResourceFinder.getDrawableFromResource(imageUp, imageUp.getResource(), true));
                        }
                        imageAndButton.setImageDrawable(drawable);
                    }
                    if (backgroundImage != null) {
                        // The background bitmap is fetched with no callback and cast directly,
                        // after any foreground work has been done.
                        AndroidVersionHelper.setBackgroundDrawable(imageAndButton, new BitmapDrawable(ActivityRegistry.getCurrentInstance().getResources(), ((AndroidBitmap) backgroundImage.getBitmap(null)).getInnerBitmap()));
                    }
                }
            }
        });
    }

    /**
     * Clears only these two references; because button is null again, the next render rebuilds the
     * whole tree.
     */
    public final void destroy() {
        button = null;
        imageAndButton = null;
    }

    /**
     * shortPart is the task's repeat interval, and longPart is slept inside executeTask for the
     * longer phase only. For example, showTime 500 and hideTime 200 give shortPart 200 and
     * longPart 300: the blink phase sleeps an extra 300 ms and the normal phase does not. A null
     * argument throws on unboxing.
     */
    protected final void startBlinking(final Long showTime, final Long hideTime) {
        final long shortPart = Math.min(showTime, hideTime);
        final long longPart = Math.max(showTime, hideTime) - shortPart;
        // The button's id is in the task id, so TaskBoss keeps, suspends and clears each
        // blinking button's task, not only the first.
        blinkTask = new RepeatingTask("ButtonBlinkTask " + id, shortPart) {
            // True while the blink images are showing; starts false, so the first run switches to
            // the blink images.
            boolean showingBlink = false;

            public final boolean runInBackground() {
                return false;
            }

            // Clearing the task puts the normal and pressed images back, so the button is not left
            // showing the blink images.
            public final void clear() {
                super.clear();
                updateImageButton(imageAndButton, AndroidButton.this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), AndroidButton.this.isVisible() ? View.VISIBLE : View.INVISIBLE);
            }

            public final void executeTask() {
                try {
                    // With equal times longPart is 0 and neither condition holds, so each run only
                    // swaps images.
                    if (!showingBlink && hideTime > shortPart) {
                        Thread.sleep(longPart);
                    } else if (showingBlink && showTime > shortPart) {
                        Thread.sleep(longPart);
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep returns without swapping or toggling, so the phase does
                    // not change.
                    return;
                }
                if (!showingBlink) {
                    // The blink and blink-pressed images act as the up and down images, which
                    // gives a state list when both exist.
                    updateImageButton(imageAndButton, AndroidButton.this, null, getBlinkImage(), getBlinkPressedImage(), null, getBackgroundImage(), AndroidButton.this.isVisible() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    updateImageButton(imageAndButton, AndroidButton.this, null, getNormalImage(), getPressedImage(), null, getBackgroundImage(), AndroidButton.this.isVisible() ? View.VISIBLE : View.INVISIBLE);
                }
                showingBlink = !showingBlink;
            }
        };
        // The task id includes this button's id.
        TaskBoss.getInstance().addTask(blinkTask);
    }

    @ScriptCallable
    public final void cancelBlinking() {
        if (blinkTask != null) {
            TaskBoss.getInstance().removeTask(blinkTask);
            blinkTask = null;
        }
    }

    @ScriptCallable
    public final Boolean isBlinking() {
        if (blinkTask != null) {
            return true;
        } else {
            return false;
        }
    }
    
}
