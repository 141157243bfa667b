package net.dorroria.ccps.obj.widget.buttonbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.R;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.script.AndroidDeviceCapabilities;

/**
 * Platform-dependent implementation of ButtonBar
 *
 */
public final class AndroidButtonBar extends ButtonBar {
	
	// The LinearLayout that will represent the ButtonBar on the Screen
	private LinearLayout buttonBar;
	
	// The optimally sized width for a ButtonBar button.
	private static final int PREF_BUTTON_WIDTH = AndroidDeviceCapabilities.isTablet() ? 
			GraphicsFactory.convertDipsToPixels(100) : GraphicsFactory.convertDipsToPixels(75);

	/**
	 * Null until the first render() and again after destroy().
	 */
	@Override
	public final Object getView() {
		return buttonBar;
	}
	
	/**
	 * Builds the layout only once and returns the cached view on later calls. Button order follows
	 * barButtons.
	 */
	@Override
	public final Object render(final StylesWrapper styles, final Object parentView, final Renderable parent, final RenderState renderState) {
		if (buttonBar == null) {
			buttonBar = new LinearLayout(ActivityRegistry.getCurrentInstance());
			buttonBar.setBackgroundResource(R.drawable.button_bar_background);
			final int screenWidth = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay().getWidth();
			final int numButtons = barButtons.size();
			
			// This gets the width of the buttons if they are to be spread evenly 
			// across the screen, with no space separating them.
			int maxButtonWidth = screenWidth / numButtons;
			
			// If to divide the screen evenly among the buttons would leave the buttons
			// with an unreasonably large width, choose a reasonable width (PREF_BUTTON_WIDTH) and center 
			// the buttons with empty space on either side.
			int paddingOffset = 0;
			// Example: a 720 px screen with 3 buttons gives 240 px each. If PREF_BUTTON_WIDTH is
			// 150, each button becomes 150 px, the buttons take 450 px, and 270 px is left, so 135
			// px goes on each side.
			if (maxButtonWidth > PREF_BUTTON_WIDTH) {
				maxButtonWidth = PREF_BUTTON_WIDTH;
				final int totalButtonSpace = maxButtonWidth * numButtons;
				final int totalEmptySpace = screenWidth - totalButtonSpace;
				paddingOffset = totalEmptySpace / 2;
			}
	
			int i = 0;
			for (final Button button : barButtons) {
				final AndroidButton androidButton = (AndroidButton)button;
				final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(maxButtonWidth, LayoutParams.MATCH_PARENT);
				buttonLayoutParams.gravity = Gravity.CENTER;
				
				final View actualButton = androidButton.render(styles, parentView, parent, renderState);
				
				// The first and last buttons are wrapped in a layout that pads their outer side
				// (the padding is zero when the buttons fill the screen).
				if (i == 0 || i == (numButtons - 1)) {										
					// Add padding to the outside of the left or right button.
					final int leftPadding = i == 0 ? paddingOffset : 0;
					final int rightPadding = i == (numButtons - 1) ? paddingOffset : 0;
					final LinearLayout padding = new LinearLayout(ActivityRegistry.getCurrentInstance());
					padding.setPadding(leftPadding, 0, rightPadding, 0);	
					padding.addView(actualButton, buttonLayoutParams);		
					
					// The wrapper is sized to its content so the padding plus the button set its
					// width.
					final LinearLayout.LayoutParams paddingLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					buttonBar.addView(padding, paddingLayoutParams);
				} else {
					buttonBar.addView(actualButton, buttonLayoutParams);
				}
				i++;
			}
			
			final LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			barLayoutParams.gravity = Gravity.CENTER;
			buttonBar.setLayoutParams(barLayoutParams);
		}
		return buttonBar;
	}
	
	@Override
	public final void reload() {
		// Nothing to do.
	}

	/**
	 * Drops the cached view so the next render() rebuilds it. Then destroys every child button.
	 */
	@Override
	public final void destroy() {
		buttonBar = null;
		if (barButtons != null) {
			for (Button button : barButtons) {
				button.destroy();
			}
		}
	}
	
}
