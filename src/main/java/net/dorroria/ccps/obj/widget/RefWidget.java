package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.obj.Ref;
import net.dorroria.ccps.script.Display;

/**
 * The reference to a widget.
 */
public final class RefWidget {
	private Widget widget;

	// reference holding the ID of the referenced widget
	private Ref ref;

	public RefWidget(Widget widget) {
		this.widget = widget;
	}

	public RefWidget(Ref widgetId) {
		this.ref = widgetId;
	}

	/**
	 * Resolves the widget from the ref id on the first call and caches it; later calls return the
	 * cached widget. The ref holds its own copy, so the widget's view is never wanted in two screens;
	 * a widget that can't be copied is shared, its view dropped for this render.
	 */
	public final Widget getWidget() {
		if (widget == null && ref != null) {
			widget = (Widget) Display.getComponent(ref.id);
			try {
				widget = (Widget) widget.cloneWidget();
			} catch (CloneNotSupportedException e) {
				widget.destroy();
			}
		}
		return widget;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		// Returns null when only a ref is held and getWidget has not resolved it yet.
		return widget != null ? new RefWidget((Widget) widget.cloneWidget()) : null;
	}
}
