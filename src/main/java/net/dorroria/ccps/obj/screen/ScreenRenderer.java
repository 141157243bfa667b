/*
 * Abstract renderer bound to one Screen at construction. Subclasses supply the platform view, draw
 * the screen against a StylesWrapper and parent view, reload its widget, toggle the button bar,
 * hide it and tear it down.
 */
package net.dorroria.ccps.obj.screen;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public abstract class ScreenRenderer {
	protected Screen screen;

	public ScreenRenderer(Screen screen) {
		this.screen = screen;
	}

	public abstract void destroy();
	
	public abstract Object getView();
	
	protected abstract void reloadWidget();

	public abstract Object render(StylesWrapper stylesWrapper,
			Object parentView, Renderable parent,
			RenderState renderState);

	public abstract void setButtonBarVisible(boolean visibility);

	public abstract void hide();

}
