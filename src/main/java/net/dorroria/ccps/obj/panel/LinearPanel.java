/*
 * Holds the settings of a panel that arranges RefWidgets in one orientation, and returns the
 * widgets they wrap as inner components. clone makes a new instance through PanelFactory, copies
 * the base state with clonePopulate, and then copies the fields and every RefWidget.
 */
package net.dorroria.ccps.obj.panel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.HasInnerComponents;
import net.dorroria.ccps.obj.widget.RefWidget;

public abstract class LinearPanel extends Panel implements HasInnerComponents {
    Orientation orientation;
    /**
     * Defaults to true until it is set.
     */
    boolean eventTransparent = true;
    List<RefWidget> widgets = new ArrayList<RefWidget>();

    public final void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public final void setEventTransparent(boolean eventTransparent) {
        this.eventTransparent = eventTransparent;
    }

    /**
     * Returns the live list, so changes made by a caller change the panel.
     */
    public final List<RefWidget> getWidgets() {
        return widgets;
    }

    /**
     * Builds a new list on each call, with one widget for each RefWidget in order; the result is
     * empty when the list is null or empty.
     */
    public final List<Component> getInnerComponents() {
        List<Component>widgetList = new LinkedList<Component>();
        if (widgets != null && !widgets.isEmpty()) {
            for (RefWidget rw : widgets) {
                widgetList.add(rw.getWidget());
            }
        }
        return widgetList;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The type of the copy is whatever the installed factory returns for a linear panel.
        LinearPanel panel = PanelFactory.getLinearPanel();
        super.clonePopulate(panel);

        panel.orientation = orientation;
        panel.eventTransparent = eventTransparent;

        List<RefWidget> newwidgets = new ArrayList<RefWidget>();
        // Each RefWidget is cloned, so the copy and the source do not share list entries.
        for (RefWidget w : widgets) {
            newwidgets.add((RefWidget)w.clone());
        }
        panel.widgets = newwidgets;

        return panel;
    }

    public enum Orientation {
        horizontal, vertical
    }
}
