/*
 * Keeps an ordered list of rows and, on destroy, destroys every widget in every row.
 */
package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Widget;

public abstract class TablePanel extends Panel {
    protected List<TableRow> tableRows = new ArrayList<TableRow>();

    /**
     * Return List of <code>TableRow</code> objects.
     *
     * @return List of <code>TableRow</code> objects
     */
    public final List<TableRow> getTableRows() {
        // Returns the live list, so rows added by a caller are the ones that get rendered and
        // destroyed.
        return tableRows;
    }

    public void destroy() {
        // Null or empty row lists and widget lists are skipped; the lists are not cleared
        // afterwards.
        if (tableRows != null && tableRows.size() > 0) {
            for (TableRow tableRow : tableRows) {
                List<Widget> widgets = tableRow.widgets;
                if (widgets != null && widgets.size() > 0) {
                    for (Widget widget : widgets) {
                        widget.destroy();
                    }
                }
            }
        }
    }
}
