/*
 * Provides an AndroidChartView bound to the current registered activity as the line chart's view.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.ActivityRegistry;

public final class AndroidLineChartPanel extends LineChartPanel {

	@Override
	public final ChartView createChartView() {
		return new AndroidChartView(this, ActivityRegistry.getCurrentInstance());
	}

}
