package net.dorroria.ccps.obj.panel.listpanel;

/**
 * Platform view for one BooleanListItem.
 */
public interface BooleanListItemRenderable extends ListItemRenderable {
    void checkedStatusUpdated();
}
