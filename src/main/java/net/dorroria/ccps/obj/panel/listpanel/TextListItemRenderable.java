package net.dorroria.ccps.obj.panel.listpanel;

/**
 * Platform view for one TextListItem.
 */
public interface TextListItemRenderable extends ListItemRenderable {
}
