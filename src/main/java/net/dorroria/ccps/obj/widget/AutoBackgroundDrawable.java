/*
 * Wraps one drawable in a single-layer LayerDrawable that reacts to view state: it applies a
 * colour filter while enabled and pressed, and draws with reduced alpha while not enabled.
 */
package net.dorroria.ccps.obj.widget;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps a background so it shows a colour filter while pressed and is dimmed while disabled.
 */
public final class AutoBackgroundDrawable extends LayerDrawable {
	private final ColorFilter pressedFilter;

	public AutoBackgroundDrawable(final Drawable d) {
		// The default filter multiplies each colour channel by light grey and adds 1.
		this(d, new LightingColorFilter(Color.LTGRAY, 1));
	}

	public AutoBackgroundDrawable(final Drawable d, final ColorFilter pressedFilter) {
		super(new Drawable[] { d });
		this.pressedFilter = pressedFilter;
	}

	@Override
	protected final boolean onStateChange(int[] states) {
		boolean isPressed = false;
		boolean isEnabled = false;
		for (int state : states) {
			if (state == android.R.attr.state_enabled) {
				isEnabled = true;
			} else if (state == android.R.attr.state_pressed) {
				isPressed = true;
			}
		}

		// mutate keeps the filter and alpha from reaching other drawables that share the same
		// constant state.
		mutate();
		if (isEnabled && isPressed) {
			setColorFilter(pressedFilter);
		} else {
			setColorFilter(null);
		}
		// A state set without state_enabled counts as disabled and is drawn at alpha 100 of 255.
		setAlpha(isEnabled ? 255 : 100);

		invalidateSelf();
		return super.onStateChange(states);
	}

	@Override
	public final boolean isStateful() {
		return true;
	}
}
