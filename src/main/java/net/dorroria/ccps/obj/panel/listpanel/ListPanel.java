/*
 * A panel holding a mixed list of top-level items and groups plus an editing flag. Rendering, view
 * lookup, reload and destroy are forwarded to a renderable from ListPanelFactory. Changing the
 * editing flag or removing an item reloads the renderable so the shown list matches the data.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class ListPanel extends Panel {

    /**
     * Entries may be single ListItems or whole ListGroups.
     */
    private List<ListBase> listItems = new ArrayList<ListBase>();
    private Boolean isEditing = false;
    private Renderable listPanelRenderable = ListPanelFactory.createListPanelRenderable(this);

    public final List<ListBase> getListItems() {
        return listItems;
    }

    public final void setListItems(List<ListBase> value) {
        listItems = value;
    }

    @ScriptCallable
    public Boolean isEditing() {
        return isEditing;
    }

    @ScriptCallable
    public void setEditing(Boolean enabled) {
        // Reloads straight away so the rows redraw in the new mode.
        isEditing = enabled;
        reloadWidget();
    }

    /**
     * Removes given listItem from renderable and listPanel
     *
     * @param widget Widget to be removed
     */
    @ScriptCallable
    public void removeItem(ListItem widget) {
        // Tries the top level first, then each group in order, stopping at the first group that
        // held the item. For example, an item in the second group fails at the top level and in
        // the first group, and is removed from the second.
        if(!listItems.remove(widget)) {
            for(ListBase listBase : listItems) {
                if(listBase instanceof ListGroup) {
                    ListGroup listGroup = (ListGroup) listBase;
                    if(listGroup.getListItems().remove(widget)) {
                        break;
                    }
                }
            }
        }
        // The reload runs even when the item was found nowhere.
        reloadWidget();
    }

    @Override
    public final void reloadWidget() {
        listPanelRenderable.reload();
    }

    @Override
    public final Object getView() {
        return listPanelRenderable.getView();
    }

    @Override
    public final Object render(StylesWrapper stylesWrapper, Object viewGroup, Renderable parent, RenderState renderState) {
        return listPanelRenderable.render(stylesWrapper, viewGroup, parent, renderState);
    }

    @Override
    public final void destroy() {
        listPanelRenderable.destroy();
    }

}
