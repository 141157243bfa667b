/*
 * Public, mutable list of one table row's widgets, in display order.
 */
package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Widget;

public final class TableRow {
    public List<Widget> widgets = new ArrayList<Widget>();
}
