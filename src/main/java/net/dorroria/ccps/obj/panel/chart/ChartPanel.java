/*
 * Base for panels that show a chart through a lazily created ChartView. Subclasses supply the view
 * through createChartView and the painting through draw. View lookup, rendering and reloading are
 * delegated to that one cached view until destroy releases it.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;

public abstract class ChartPanel extends Panel {

	private ChartView chartView = null;

	/**
	 * The view is built on the first getView, render or reloadWidget call and reused after that.
	 */
	private ChartView getChartView() {
		if (chartView == null) {
			chartView = this.createChartView();
		}
		return chartView;
	}

	public abstract ChartView createChartView();

	public abstract void draw(Canvas canvas);

	@Override
	public final Object getView() {
		return getChartView().getView();
	}

	@Override
	public final void destroy() {
		// Clearing the reference makes the next access create a fresh view instead of reusing a
		// destroyed one.
		if (chartView != null) {
			chartView.destroy();
			chartView = null;
		}
	}

	@Override
	public final Object render(StylesWrapper inheritedStyles, Object parentView, Renderable parent, RenderState state) {
		// The panel's load action runs before the view renders, on every render call.
		handleOnLoadAction(state);
		return getChartView().render(inheritedStyles, parentView, parent, state);
	}

	@Override
	protected final void reloadWidget() {
		getChartView().reload();
	}

}
