/*
 * Renders a LinearPanel as a CSLTLinearLayout. The layout is built once, filled with the rendered
 * child widgets, given skin and style backgrounds and layout params, and fitted with an overlay
 * handler and an optional press script. Parent, styles and parent view group are saved on every
 * render so reloadWidget can swap a freshly built layout into the same slot of the parent. destroy
 * runs the unload action, tears down the children and clears the layout so the next render starts
 * over.
 */
package net.dorroria.ccps.obj.panel;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.action.OnUnload;
import net.dorroria.ccps.obj.panel.overlay.OverlayCreator;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.AndroidButton;
import net.dorroria.ccps.obj.widget.AutoBackgroundDrawable;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.widget.CSLTLinearLayout;

public final class AndroidLinearPanel extends LinearPanel {
	private View linearLayout;
	private ViewGroup curParentViewGroup;
	private StylesWrapper curStyles;

	public final Object getView() {
		return this.linearLayout;
	}

	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		return renderLinear(styles, parentView, parent, renderState);
	}

	private View renderLinear(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		// Saved on every call, even when the layout already exists, so reloadWidget re-renders
		// against the latest parent and styles.
		this.parent = parent;
		this.curStyles = styles;
		this.curParentViewGroup = (ViewGroup) parentView;
		if (this.linearLayout == null) {
			this.linearLayout = new CSLTLinearLayout(ActivityRegistry.getCurrentInstance());
			if (Orientation.vertical.equals(this.orientation)) {
				((LinearLayout) this.linearLayout).setOrientation(LinearLayout.VERTICAL);
			} else {
				((LinearLayout) this.linearLayout).setOrientation(LinearLayout.HORIZONTAL);
			}
			// When the panel should not display, the layout stays empty and the load action does
			// not run, but the OnPress handling below still applies.
			if (shouldDisplay()) {
				handleOnLoadAction(renderState);
				if (this.widgets != null) {
					for (RefWidget refWidget : this.widgets) {
						// The panel's dynamic data is pushed into each child before the child
						// renders.
						if (this.getDynamicData() != null && refWidget.getWidget() != null) {
							refWidget.getWidget().setDynamicData(this.getDynamicData());
						}

						View view = (View) refWidget.getWidget().render(styles, this.linearLayout, this, renderState);
						if (view != null) {
							((LinearLayout) this.linearLayout).addView(view);
						}
					}
				}
				// A panel with id ModeBar takes its background from the skin style when the skin
				// sets a background color.
				if ("ModeBar".equals(this.id)) {
					Style skinStyle = getSkinStyle();
					if (skinStyle != null) {
						if (skinStyle.backgroundColor != null) {
							Helper.setBackgroundFillAndStroke(this.linearLayout, skinStyle);
						}
					}
				}

				Style style = StyleRetriever.retrieveStyle(this.id, this.styleClass, styles);

				((OverlayCreator) this.linearLayout).setOverlayListener(new AndroidOverlayHandler(this, styles));

				if (style != null) {
					// applyLayoutParams returns the view to use, and it is stored back so later
					// steps and getView work on that view.
					this.linearLayout = Helper.applyLayoutParams(style, this.linearLayout, this.curParentViewGroup);

					if (style.backgroundImage != null) {
						((CSLTLinearLayout) this.linearLayout).setBackgroundImage(style.backgroundImage);
					} else {
						// A background image wins over color and border; otherwise a skin
						// background color replaces the style's own color, and this is written
						// into the style object itself.
						if (style.backgroundColor != null || style.border != null) {
							Style skinStyle = getSkinStyle();
							if (skinStyle != null) {
								if (skinStyle.backgroundColor != null) {
									style.backgroundColor = skinStyle.backgroundColor;
								}
							}
							Helper.setBackgroundFillAndStroke(this.linearLayout, style);
						}
					}
				}
			}
			final OnPress onPress = findAction(OnPress.class);
			if (onPress != null) {
				this.linearLayout.setClickable(true);
				// Wraps the current background so pressing the panel tints it with the pressed
				// button color.
				AndroidVersionHelper.setBackgroundDrawable(this.linearLayout,
						new AutoBackgroundDrawable(this.linearLayout.getBackground(),
								new PorterDuffColorFilter(AndroidButton.PRESSED_COLOR_ALPHA_255, PorterDuff.Mode.SRC_IN)));
				this.linearLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScriptRunner.runScript(onPress.getScript(), AndroidLinearPanel.this, onPress.isAsynchronous());
					}
				});
			}
		}

		// Runs on every render, not only the first, so a non-transparent panel always takes touch
		// events itself.
		if (this.eventTransparent == false) {
			this.linearLayout.setClickable(true);
		}
		return this.linearLayout;
	}

	@Override
	protected final void reloadWidget() {
		// Reload works only while the layout is attached. It finds the layout's index in the
		// parent, removes and destroys the old view, renders a new one with RenderState.NEW and
		// inserts it at the same index, which keeps sibling order; if the layout is not found,
		// nothing changes.
		if (this.curParentViewGroup != null) {
			int indexInParent = -1;
			for (int i = 0; i < this.curParentViewGroup.getChildCount(); i++) {
				if (this.curParentViewGroup.getChildAt(i).equals(this.linearLayout)) {
					indexInParent = i;
					break;
				}
			}
			if (indexInParent >= 0) {
				this.curParentViewGroup.removeViewAt(indexInParent);
				destroy();
				View linear = renderLinear(this.curStyles, this.curParentViewGroup, this.parent, RenderState.NEW);
				this.curParentViewGroup.addView(linear, indexInParent);
			}
		}
	}

	@Override
	public final void destroy() {
		// A second destroy with no render in between does nothing, because the layout is already
		// null.
		if (this.linearLayout != null) {
			execAction(OnUnload.class);

			if (this.linearLayout instanceof CSLTLinearLayout) {
				((CSLTLinearLayout) this.linearLayout).destroy();
			}

			if (this.widgets != null && this.widgets.size() > 0) {
				for (RefWidget refWidget : this.widgets) {
					((LinearLayout) this.linearLayout).removeView((View) refWidget.getWidget().getView());
					refWidget.getWidget().destroy();
				}
			}
			this.linearLayout = null;
		}
	}

}
