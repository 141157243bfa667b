/*
 * Panel base that holds a column count for subclasses; the count may be null.
 */
package net.dorroria.ccps.obj.panel;

public abstract class GridPanel extends Panel {

    protected Integer columns;

    public final void setColumns(Integer columns) {
        this.columns = columns;
    }
}
