/*
 * Renders a radio list item as one horizontal row: the item's content from the superclass render
 * with weight 1, a RadioButton, and, when editing or when an OnPress action exists, a ">" label.
 * The row is built once, kept in linearLayout and returned until destroy clears it. By default a
 * row click checks or toggles the button when not editing. An OnEdit action (editing) or an
 * OnPress action (not editing) replaces that click listener. An OnChange action is called from the
 * button's checked-change listener, so setChecked calls that change the state reach it as well.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.SelectedColorDrawable;

public final class AndroidRadioListItemRenderable extends AndroidListItemRenderable implements RadioListItemRenderable {

	private RadioButton radioButton;
	private LinearLayout linearLayout;
	
	@Override
	public final Object render(StylesWrapper styles, Object object, Renderable renderable, RenderState renderState) {
		listItem.setParent(renderable);
		if (linearLayout == null) {
			linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setClickable(true);
			// This selector background is replaced by the SelectedColorDrawable set at the end of
			// the build.
			linearLayout.setBackgroundResource(android.R.drawable.list_selector_background);
			linearLayout.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
			linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Outside editing the button itself is not clickable, so this row listener is
					// the only way a touch changes it.
					if (!((RadioListItem) listItem).isEditing()) {
						RadioButton radioButton = getRadioButton();
						if (radioButton != null) {
							if (((RadioListItem) listItem).isAllowUnselect()) {
								// Toggle the button if unselecting is allowed
								radioButton.setChecked(!radioButton.isChecked());
							} else {
								// Otherwise only check the button
								radioButton.toggle();
							}
						}
					}

				}
			});

			// Weight 1 lets the item content take the remaining width, which pushes the radio
			// button to the right end of the row.
			LinearLayout layout = super.render(styles, renderable, false, renderState);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			linearLayout.addView(layout, params);

			radioButton = new RadioButton(ActivityRegistry.getCurrentInstance());

			// Without focus and click handling on the button, touches on it fall through to the
			// row's click listener.
			if (!((RadioListItem) listItem).isEditing()) {
				radioButton.setFocusable(false);
				radioButton.setClickable(false);
			}

			// isChecked is a Boolean; null leaves the button at its default unchecked state.
			if (((RadioListItem) listItem).isChecked() != null) {
				radioButton.setChecked(((RadioListItem) listItem).isChecked());
			}
			Style style = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM_RADIO);
			if (style != null) {
				String backgroundColor = style.backgroundColor;
				if (backgroundColor != null) {
					this.radioButton.setBackgroundColor(Color.parseColor(backgroundColor));
				}
			}

			// These params are reused for the ">" label below, so both get full row height.
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.addView(radioButton, params);

			if (((RadioListItem) listItem).isEditing() || ((RadioListItem) listItem).hasOnPressAction()) {
				TextView view = new TextView(ActivityRegistry.getCurrentInstance(), null,
						android.R.attr.textAppearanceSmall);
				Style style2 = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM);
				if (style2 != null) {
					if (style2.textColor != null) {
						view.setTextColor(Color.parseColor(style2.textColor));
					}
				}
				view.setFocusable(false);
				view.setGravity(Gravity.CENTER);

				Boolean isChecked = ((RadioListItem) listItem).isChecked();
				// means it's off
				if (isChecked == null || !isChecked) {
					view.setText(">");
				} else {
					view.setText(">");
				}
				linearLayout.addView(view, params);
			}
			
			// A final local copy is needed for the anonymous listener below.
			final RadioButton radioButton = this.radioButton;
			final OnChange change = ((RadioListItem) listItem).findAction(OnChange.class);
			if (change != null && radioButton != null) {
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((RadioListItem) listItem).handleOnChange(isChecked, change);
					}
				});
			}

			// Setting a new click listener replaces the toggle listener above, so with OnPress a
			// row press runs the action and no longer changes the button.
			if (((RadioListItem) listItem).isEditing()) {
				final OnEdit edit = ((RadioListItem) listItem).findAction(OnEdit.class);
				if (edit != null) {
					linearLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((RadioListItem) listItem).handleOnEdit(edit);

						}
					});
				}
			} else {
				final OnPress press = ((RadioListItem) listItem).findAction(OnPress.class);
				if (press != null) {
					linearLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							((RadioListItem) listItem).handleOnPress(press);
						}
					});
				}
			}
			AndroidVersionHelper.setBackgroundDrawable(linearLayout, new SelectedColorDrawable());
		}
		return linearLayout;
	}

	public AndroidRadioListItemRenderable(RadioListItem listItem) {
		super(listItem);
	}

	public final RadioButton getRadioButton() {
		return radioButton;
	}

	@Override
	public final LinearLayout getView() {
		return linearLayout;
	}

	/**
	 * Does nothing before the first render; once an OnChange listener is set, a change in state
	 * here also runs handleOnChange.
	 */
	@Override
	public final void setChecked(boolean checked) {
		if (radioButton != null) {
			radioButton.setChecked(checked);
		}
	}

	/**
	 * Clearing linearLayout makes the next render build a new row; radioButton keeps the old
	 * button until that rebuild replaces it.
	 */
	@Override
	public final void destroy() {
		super.destroy();
		linearLayout = null;
	}
}
