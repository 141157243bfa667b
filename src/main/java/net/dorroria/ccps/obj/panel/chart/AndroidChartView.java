/*
 * Bridges a chart panel to Android. The inner View's dispatchDraw hands each draw pass to the
 * panel's platform-neutral draw method through an AndroidCanvas wrapper. The ChartView methods all
 * return that same View.
 */
package net.dorroria.ccps.obj.panel.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.AndroidCanvas;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidChartView implements ChartView {

	public final class AndroidLineChartView extends View {
		public AndroidLineChartView(Context context) {
			super(context);
		}
		
		@Override
        protected final void dispatchDraw(Canvas canvas) {
			// The chart is painted before the superclass draws any children, so children appear
			// over it.
			chartPanel.draw(new AndroidCanvas(canvas));
            super.dispatchDraw(canvas);
        }
	}

	private AndroidLineChartView innerView;
	ChartPanel chartPanel;
	
	public AndroidChartView(ChartPanel chartPanel, Context context) {
		innerView = new AndroidLineChartView(context);
		this.chartPanel = chartPanel;
	}

	@Override
	public final Object getView() {
		return innerView;
	}

	@Override
	public final void destroy() {
		// After this, getView and render return null; ChartPanel.destroy also drops this object,
		// so a new one is built on next use.
		innerView = null;
	}

	@Override
	public final Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		return innerView;
	}

	@Override
	public final void reload() {
	}

}
