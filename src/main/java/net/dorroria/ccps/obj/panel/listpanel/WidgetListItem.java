package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.obj.widget.Widget;

/**
 * A ListItem for holding a single widget.
 * <p/>
 * Cloning this ListItem will clone the RefWidget.
 */
public final class WidgetListItem extends ListItem {
    /**
     * Reference to the Widget for this ListItem.
     */
    private RefWidget widget;

    /**
     * @return WidgetListItem implementation of ListItemRenderable.
     */
    @Override
    final protected ListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createWidgetListItemRenderable(this);
    }

    /**
     * Set the dynamic data for this WidgetListItem.
     * <p/>
     * Both the reference widget and "parent" will have the dynamic data set.
     *
     * @param obj Dynamic Data.
     */
    @Override
    final public void setDynamicData(Object obj) {
        // The wrapped widget gets the data first, then this item, so both hold the same object.
        if (widget != null)
            widget.getWidget().setDynamicData(obj);
        super.setDynamicData(obj);
    }

    /**
     * This will return a reference to the Widget for this WidgetListItem.
     *
     * @return Returns the widget.
     */
    final public Widget getWidget() {
        return widget == null ? null : widget.getWidget();
    }

    /**
     * Assign the Widget for this WidgetListItem.
     *
     * @param widget The RefWidget.
     */
    final public void setWidget(RefWidget widget) {
        this.widget = widget;
    }

    /**
     * Override hide-ability of ListItem to extend to Widget.
     *
     * @return True if ListItem & Widget should be shown.
     */
    @Override
    final public Boolean shouldDisplay() {
        // An item without a widget is shown whenever the ListItem itself would be shown. With a
        // widget, both must agree.
        if (super.shouldDisplay() && (getWidget() == null || getWidget().shouldDisplay())) {
            return true;
        }
        return false;
    }

    /**
     * Clones this Object.
     *
     * @return A WidgetListItem with a clone of the RefWidget.
     */
    @Override
    final protected Object clone() throws CloneNotSupportedException {
        WidgetListItem ret = new WidgetListItem();
        // Requires a widget to be set. The RefWidget is cloned, so the clone does not share the
        // original's widget reference.
        ret.widget = (RefWidget) this.widget.clone();
        super.clonePopulate(ret);
        return ret;
    }
}
