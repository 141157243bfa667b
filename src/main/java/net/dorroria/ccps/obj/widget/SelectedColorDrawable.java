/*
 * Draws a flat press highlight: the opaque pressed color while pressed and enabled, translucent
 * dark gray when disabled, and fully transparent otherwise.
 */
package net.dorroria.ccps.obj.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public final class SelectedColorDrawable extends ColorDrawable {
	public SelectedColorDrawable() {
		super(AndroidButton.PRESSED_COLOR_ALPHA_100);
	}

	@Override
	protected final boolean onStateChange(int[] states) {
		boolean isPressed = false;
		boolean isEnabled = false;

		for(int state : states) {
			if (state == android.R.attr.state_enabled) {
				isEnabled = true;
			} else if (state == android.R.attr.state_pressed) {
				isPressed = true;
			}
		}

		// mutate keeps these color and alpha changes from reaching other drawables that share the
		// same constant state.
		mutate();
		if (isPressed && isEnabled) {
			setColor(AndroidButton.PRESSED_COLOR_ALPHA_100);
			setAlpha(255);
		} else if (!isEnabled) {
			setColor(Color.DKGRAY);
			setAlpha(100);
		} else {
			setAlpha(0);
		}

		invalidateSelf();
		return super.onStateChange(states);
	}

	@Override
	public final boolean isStateful() {
		return true;
	}
}
