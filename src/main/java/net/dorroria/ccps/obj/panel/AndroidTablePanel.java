/*
 * Builds an Android TableLayout from the panel's TableRow list on the first render. Each row
 * becomes an android.widget.TableRow, and the views of that row's widgets are added to it in
 * order. Later renders return the cached layout. destroy destroys the row widgets through the
 * superclass and drops the cache, so the next render builds the layout again.
 */
package net.dorroria.ccps.obj.panel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.Widget;

public final class AndroidTablePanel extends TablePanel {
    private TableLayout tableLayout;

    @Override
    public final Object getView() {
        return tableLayout;
    }

    @Override
    public final Object render(StylesWrapper styles, Object parentView,
            Renderable parent, RenderState renderState) {
        // The parent is updated on every call, even when the cached layout is returned.
        this.parent = parent;

        if (tableLayout == null) {
            tableLayout = new TableLayout(ActivityRegistry.getCurrentInstance());

            // The layout gets LinearLayout params that fill the parent in both directions.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tableLayout.setLayoutParams(lp);

            List<TableRow> tableRows = getTableRows();
            if (tableRows != null) {
                for (TableRow tableRow : tableRows) {
                    android.widget.TableRow newTableRow = new android.widget.TableRow(
                            ActivityRegistry.getCurrentInstance());

                    List<Widget>widgets = tableRow.widgets;
                    if (widgets != null) {
                        for (Widget widget : widgets) {
                            // Each widget is rendered with the table layout as its parent view,
                            // although its result is added to the row.
                            Object obj = widget.render(styles, tableLayout, this, renderState);

                            // instanceof Object is false only for null, so a widget that renders
                            // to null is skipped.
                            if (obj instanceof Object) {
                                newTableRow.addView((View)obj);
                            }
                        }
                    }

                    // Rows with no widgets, or a null widget list, are still added as empty rows.
                    tableLayout.addView(newTableRow);
                }
            }
        }

        return tableLayout;
    }

    @Override
    protected final void reloadWidget() {
    }

    @Override
    public final void destroy() {
        super.destroy();
        tableLayout = null;
    }
}
