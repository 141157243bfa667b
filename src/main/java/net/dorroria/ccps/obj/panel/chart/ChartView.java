package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.obj.Renderable;

/**
 * Platform view of a chart panel; the panel paints its content.
 */
public interface ChartView extends Renderable {
}
