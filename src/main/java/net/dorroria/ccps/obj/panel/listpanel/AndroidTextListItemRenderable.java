/*
 * Renders a text list item as a horizontal row: the superclass item layout, then the view of the
 * item's delegate text field, with handleClicks possibly supplying a replacement row. The row is
 * cached in linearLayout and returned unchanged until destroy clears it. destroy copies the
 * delegate text field's value into textValue before destroying the field, so the entered text is
 * kept for the next render.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.view.View;
import android.widget.LinearLayout;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AndroidVersionHelper;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.Helper;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.SelectedColorDrawable;

public final class AndroidTextListItemRenderable extends AndroidListItemRenderable implements TextListItemRenderable {

	private LinearLayout linearLayout;

	@Override
	public final Object render(StylesWrapper styles, Object object, Renderable renderable, RenderState renderState) {
		return renderItem(styles, renderable, renderState);
	}

	public AndroidTextListItemRenderable(ListItem listItem) {
		super(listItem);
	}
	
	@Override
	public final LinearLayout getView() {
		return linearLayout;
	}

	private LinearLayout renderItem(StylesWrapper styles, Renderable object, RenderState renderState) {
		listItem.setParent(object);
		if (this.linearLayout == null) {
			this.linearLayout = new LinearLayout(ActivityRegistry.getCurrentInstance());
			this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			this.linearLayout.setPadding(0, 0, GraphicsFactory.convertDipsToPixels(10), 0);
			((TextListItem) listItem).loading = true;
			LinearLayout listItemLayout = super.render(styles, object, false, renderState);
			((TextListItem) listItem).loading = false;
			Style style = StyleRetriever.retrieveStyle(((TextListItem) listItem).id,
					((TextListItem) listItem).styleClass, styles);
			LinearLayout.LayoutParams liLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (style != null) {
				if (style.width != null) {
					// A numeric width such as "120" parses and gives the item weight 1; a value
					// such as "wrap" throws NumberFormatException and leaves the weight at 0.
					try {
						// Only a numeric width gives the item a weight
						Integer.parseInt(style.width);
						liLayoutParams.weight = 1;
					} catch (NumberFormatException e) {

					}
				}
			}
			this.linearLayout.addView(listItemLayout, liLayoutParams);

			((TextListItem) listItem).handleDelegate(renderState);
			// Once applyPadding returns true, the padding fields on the retrieved Style object are
			// cleared.
			if (Helper.applyPadding(this.linearLayout, style)) {
				style.paddingBottom = null;
				style.paddingTop = null;
				style.paddingLeft = null;
				style.paddingRight = null;
			}
			Style listItemSkinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM);
			if (listItemSkinStyle != null && listItemSkinStyle.backgroundColor != null) {
				listItemLayout.setBackgroundColor(Color.parseColor(listItemSkinStyle.backgroundColor));
				
			}
			this.linearLayout.addView((View) ((TextListItem) listItem).delegateTextfield.render(styles,
					this.linearLayout, (TextListItem) listItem, renderState));
			// handleClicks may return a different layout to use as the row; null keeps the current
			// one.
			LinearLayout layout = handleClicks(this.linearLayout);
			if (layout != null) {
				this.linearLayout = layout;
			}
			AndroidVersionHelper.setBackgroundDrawable(this.linearLayout, new SelectedColorDrawable());
		}

		return this.linearLayout;
	}

	@Override
	public final void destroy() {
		super.destroy();
		this.linearLayout = null;
		// The text field's value is saved into textValue before it is destroyed and set to null.
		if (((TextListItem) listItem).delegateTextfield != null) {
			((TextListItem) listItem).textValue = ((TextListItem) listItem).delegateTextfield.getValue();
			((TextListItem) listItem).delegateTextfield.destroy();
			((TextListItem) listItem).delegateTextfield = null;
		}
	}
}
