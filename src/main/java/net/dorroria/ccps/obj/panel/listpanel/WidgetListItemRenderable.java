package net.dorroria.ccps.obj.panel.listpanel;

/**
 * Platform view for one WidgetListItem.
 */
public interface WidgetListItemRenderable extends ListItemRenderable {
}
