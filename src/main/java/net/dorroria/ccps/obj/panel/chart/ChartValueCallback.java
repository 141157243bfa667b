package net.dorroria.ccps.obj.panel.chart;

/**
 * Supplies the values a line chart plots.
 */
public interface ChartValueCallback {

	/**
	 * @param maxValues	how many samples the chart has room for
	 * @return			the y values, left to right
	 */
	long[] getValues(int maxValues);

	/**
	 * @return			the largest x axis label value
	 */
	long getXAxisMax();
}
