/*
 * A Screen made of a list of Tab objects whose view, rendering, reload and destruction all go to a
 * renderer obtained from ScreenRendererFactory. Because the constructor calls that factory,
 * ScreenRendererFactory.IMPL must be set before any TabbedScreen is built.
 */
package net.dorroria.ccps.obj.screen;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class TabbedScreen extends Screen {
	/**
	 * Public, and getTabs returns this same list, so changes made through either are shared.
	 */
	public List<Tab> tabs = null;
	private ScreenRenderer tabbedScreenRenderer;
	public TabbedScreen() {
		super();
		tabs = new ArrayList<Tab>();
		// Passes this before the constructor returns; at this point tabs is an empty list.
		tabbedScreenRenderer = ScreenRendererFactory.getTabbedScreenRenderer(this);
	}
	
	public final List<Tab> getTabs() {
		return tabs;
	}

	@Override
	public final boolean shouldDismiss() {
		return true;
	}
	
	@Override
	public final Object getView() {
		return tabbedScreenRenderer.getView();
	}
	
	@Override
	public final Object render(final StylesWrapper stylesWrapper, final Object parentView, final Renderable parent, final RenderState renderState) {
		return tabbedScreenRenderer.render(stylesWrapper, parentView, parent, renderState);
	}
	
	@Override
	public final void destroy() {
		tabbedScreenRenderer.destroy();
	}
	
	@Override
	protected final void reloadWidget() {
		// Reachable because ScreenRenderer's protected method is visible within the same package.
		tabbedScreenRenderer.reloadWidget();
	}
}
