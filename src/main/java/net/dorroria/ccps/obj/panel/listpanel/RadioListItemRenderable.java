package net.dorroria.ccps.obj.panel.listpanel;

/**
 * Platform view for one RadioListItem.
 */
public interface RadioListItemRenderable extends ListItemRenderable {
    void setChecked(boolean checked);
}
