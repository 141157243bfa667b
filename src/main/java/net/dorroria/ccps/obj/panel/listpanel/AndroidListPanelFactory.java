/*
 * Android implementation of the list panel factory. Each protected hook wraps the given model
 * object in the Android renderable that matches its type, with no extra setup or shared state.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.Renderable;

public final class AndroidListPanelFactory extends ListPanelFactory {
	@Override
	protected final BooleanListItemRenderable _createBooleanListItemRenderable(BooleanListItem t) {
		return new AndroidBooleanListItemRenderable(t);
	}

	@Override
	protected final Renderable _createListPanelRenderable(ListPanel mListPanel) {
		return new AndroidListPanelRenderer(mListPanel);
	}

	@Override
	protected final ListGroupRenderable _createListGroupRenderable(ListGroup t) {
		return new AndroidListGroupRenderable(t);
	}

	@Override
	protected final ListGroupRenderable _createLimitedListGroupRenderable(LimitedListGroup t) {
		return new AndroidLimitedListGroupRenderable(t);
	}

	@Override
	protected final ListItemRenderable _createListItemRenderable(ListItem t) {
		// Plain ListItems get AndroidListItemRenderable, which builds their row views and edit
		// controls.
		return new AndroidListItemRenderable(t);
	}

	@Override
	protected final RadioListItemRenderable _createRadioListItemRenderable(RadioListItem t) {
		return new AndroidRadioListItemRenderable(t);
	}

	@Override
	protected final TextListItemRenderable _createTextListItemRenderable(TextListItem t) {
		return new AndroidTextListItemRenderable(t);
	}

	@Override
	protected final WidgetListItemRenderable _createWidgetListItemRenderable(WidgetListItem t) {
		return new AndroidWidgetListItemRenderable(t);
	}
}
