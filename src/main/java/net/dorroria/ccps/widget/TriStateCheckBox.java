/*
 * A CheckBox with a third, partially checked look, driven by the custom state attribute
 * R.attr.state_partial. The partiallyChecked flag is merged into the drawable state by
 * onCreateDrawableState, and getDrawable builds a StateListDrawable mapping partial, checked,
 * pressed, focused and enabled combinations to images loaded once for all instances. Each of
 * setChecked, setPartiallyChecked and setMarkColor installs a freshly built drawable.
 */
package net.dorroria.ccps.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.ResourceFinder;
import net.dorroria.ccps.obj.Resource;

public final class TriStateCheckBox extends CheckBox {

    /**
     * Loaded once, at class initialisation, and shared by every instance.
     */
    private static final Drawable BTN_CHECK_PART = ResourceFinder.getDrawableFromResource(null,
            new Resource("btn_check_part.png"), true);
    private static final Drawable BTN_CHECK_PART_PRESSED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_part_pressed.png"), true);
    private static final Drawable BTN_CHECK_PART_SELECTED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_part_selected.png"), true);
    private static final Drawable BTN_CHECK_ON = ResourceFinder.getDrawableFromResource(null,
            new Resource("btn_check_on.png"), true);
    private static final Drawable BTN_CHECK_OFF = ResourceFinder.getDrawableFromResource(null,
            new Resource("btn_check_off.png"), true);
    private static final Drawable BTN_CHECK_ON_PRESSED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_on_pressed.png"), true);
    private static final Drawable BTN_CHECK_OFF_PRESSED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_off_pressed.png"), true);
    private static final Drawable BTN_CHECK_ON_SELECTED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_on_selected.png"), true);
    private static final Drawable BTN_CHECK_OFF_SELECTED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_off_selected.png"), true);
    private static final Drawable BTN_CHECK_ON_DISABLE = ResourceFinder.getDrawableFromResource(null,
            new Resource("btn_check_on_disable.png"), true);
    private static final Drawable BTN_CHECK_OFF_DISABLE = ResourceFinder.getDrawableFromResource(null,
            new Resource("btn_check_off_disable.png"), true);
    private static final Drawable BTN_CHECK_ON_DISABLE_FOCUSED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_on_disable_focused.png"), true);
    private static final Drawable BTN_CHECK_OFF_DISABLE_FOCUSED = ResourceFinder.getDrawableFromResource(
            null, new Resource("btn_check_off_disable_focused.png"), true);
    /**
     * Merged into the drawable state while partiallyChecked is set, letting StateListDrawable
     * entries test R.attr.state_partial.
     */
    private static final int[] PARTIALLY_CHECKED_STATE_SET = {R.attr.state_partial};
    /**
     * Null means the images are drawn untinted; only setMarkColor sets it.
     */
    private Integer markColor = null;
    private boolean partiallyChecked;

    public TriStateCheckBox() {
        super(ActivityRegistry.getCurrentInstance());
        // Use this widget's own tri-state drawable as the button
        setButtonDrawable(getDrawable());
        // Keeps the label to a single line.
        setLines(1);
    }

    @Override
    public final void setButtonDrawable(Drawable drawable) {
        super.setButtonDrawable(drawable);
    }

    @Override
    protected final int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes the partial attribute
        // into the first free slot of this array; without it the array would have no room.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (partiallyChecked) {
            mergeDrawableStates(drawableState, PARTIALLY_CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Every partial entry also requires state_checked, so turning partial on forces the box
     * checked. Turning it off while the box is checked also unchecks it. The drawable state and
     * the drawable are rebuilt so the change shows.
     */
    public final void setPartiallyChecked(boolean partiallyChecked) {
        if (partiallyChecked != this.isChecked()) {
            // Calls super.setChecked to bypass this class's override, which would clear the flag
            // and rebuild the drawable an extra time.
            super.setChecked(partiallyChecked);
        }
        // Set before refreshDrawableState so onCreateDrawableState merges the new value.
        this.partiallyChecked = partiallyChecked;
        refreshDrawableState();
        super.setButtonDrawable(getDrawable());
    }

    @Override
    public final void setChecked(boolean checked) {
        super.setChecked(checked);
        // An explicit check or uncheck always leaves the partial state, so setChecked(true) after
        // setPartiallyChecked(true) shows the plain checked image.
        partiallyChecked = false;
        super.setButtonDrawable(getDrawable());
    }

    /**
     * StateListDrawable uses the first entry whose every listed state matches, a minus sign
     * meaning the state must be absent, so order sets priority: partial entries, then enabled
     * ones, then those without state_enabled. For a partial, enabled, pressed box in a focused
     * window, the first entry fails on window focus and the second gives BTN_CHECK_PART_PRESSED.
     */
    private StateListDrawable getDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{R.attr.state_partial, android.R.attr.state_checked,
                        -android.R.attr.state_window_focused, android.R.attr.state_enabled},
                BTN_CHECK_PART);
        stateListDrawable.addState(new int[]{R.attr.state_partial, android.R.attr.state_checked,
                        android.R.attr.state_pressed, android.R.attr.state_enabled},
                BTN_CHECK_PART_PRESSED);
        stateListDrawable.addState(new int[]{R.attr.state_partial, android.R.attr.state_checked,
                        android.R.attr.state_focused, android.R.attr.state_enabled},
                BTN_CHECK_PART_SELECTED);
        // Catch-all for an enabled partial box; a disabled partial box has no entry of its own and
        // falls through to the checked disabled images below.
        stateListDrawable.addState(new int[]{R.attr.state_partial, android.R.attr.state_checked,
                        android.R.attr.state_enabled},
                BTN_CHECK_PART);

        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                        -android.R.attr.state_window_focused, android.R.attr.state_enabled},
                BTN_CHECK_ON);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                        -android.R.attr.state_window_focused, android.R.attr.state_enabled},
                BTN_CHECK_OFF);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                        android.R.attr.state_pressed, android.R.attr.state_enabled},
                BTN_CHECK_ON_PRESSED);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                        android.R.attr.state_pressed, android.R.attr.state_enabled},
                BTN_CHECK_OFF_PRESSED);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                        android.R.attr.state_focused, android.R.attr.state_enabled},
                BTN_CHECK_ON_SELECTED);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                        android.R.attr.state_focused, android.R.attr.state_enabled},
                BTN_CHECK_OFF_SELECTED);
        // These two match any enabled box, so the entries below are reached only when the box is
        // disabled.
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                        android.R.attr.state_enabled},
                BTN_CHECK_OFF);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                        android.R.attr.state_enabled},
                BTN_CHECK_ON);

        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                -android.R.attr.state_window_focused}, BTN_CHECK_ON_DISABLE);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                -android.R.attr.state_window_focused}, BTN_CHECK_OFF_DISABLE);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked,
                android.R.attr.state_focused}, BTN_CHECK_ON_DISABLE_FOCUSED);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked,
                android.R.attr.state_focused}, BTN_CHECK_OFF_DISABLE_FOCUSED);
        // Every state set has state_checked either present or absent, so one of these last two
        // always matches.
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, BTN_CHECK_OFF_DISABLE);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, BTN_CHECK_ON_DISABLE);

        // The filter is applied to the freshly built drawable, which is why setMarkColor rebuilds
        // it. The images are shared by every box, so a tinted drawable gets its own copies.
        if (markColor != null) {
            stateListDrawable = (StateListDrawable) stateListDrawable.getConstantState().newDrawable().mutate();
            // SRC_IN keeps each image's alpha and replaces its colour with markColor wherever it
            // is opaque.
            stateListDrawable.setColorFilter(markColor, PorterDuff.Mode.SRC_IN);
        }

        return stateListDrawable;
    }

    public final void setMarkColor(int markColor) {
        this.markColor = markColor;
        // Rebuilding picks up markColor, while the current checked and partial state still selects
        // which tinted image shows.
        super.setButtonDrawable(getDrawable());
    }
}
