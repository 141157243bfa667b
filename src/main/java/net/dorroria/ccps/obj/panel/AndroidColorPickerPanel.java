/*
 * Wraps an Android ColorPicker in a centred RelativeLayout and keeps the panel's color field in
 * step with it both ways. User changes write back to color and fire OnChange, while _setColor
 * pushes programmatic changes into the picker once render has built it.
 */
package net.dorroria.ccps.obj.panel;

import android.view.View;
import android.widget.RelativeLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.ColorPicker;

public final class AndroidColorPickerPanel extends ColorPickerPanel {
	private View view;
	private ColorPicker picker;

	public final Object getView() {
		return this.view;
	}

	@Override
	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		// Only the first render after construction or destroy runs the load action and builds the
		// picker; later calls return the cached layout unchanged.
		if (this.view == null) {
			handleOnLoadAction(renderState);
			this.picker = new ColorPicker(ActivityRegistry.getCurrentInstance());
			this.picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
				public void onColorChanged(int color) {
					AndroidColorPickerPanel.this.color = color;
					// The "OnChange" action is dispatched whenever the color changes
					execAction(OnChange.class);
				}
			});

			if (this.color != null) {
				// need to set color after the color picker listener set up
				this.picker.setColor(this.color);
			}
			RelativeLayout layout = new RelativeLayout(ActivityRegistry.getCurrentInstance());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(picker, params);  // Make sure the picker is centered
			this.view = layout;
		}
		return this.view;
	}

	@Override
	protected final void _setColor() {
		// Before the first render there is no picker; the stored color is applied when render
		// builds it.
		if (this.picker != null) {
			this.picker.setColor(this.color);
		}
	}

	@Override
	protected final void reloadWidget() {
	}

	@Override
	public final void destroy() {
		// With the view gone, the next render builds a fresh picker and runs the load action
		// again.
		this.view = null;
	}

}
