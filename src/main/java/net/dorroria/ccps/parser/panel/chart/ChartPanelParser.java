/*
 * Declares the chart type names, with line as the only value.
 */
package net.dorroria.ccps.parser.panel.chart;

public final class ChartPanelParser {
    public enum Types {
        line
    }
}
