/*
 * A named group of ListItems inside a list, with an editing flag and a reverse-order flag.
 * Rendering, view lookup, widget reload and destroy are all forwarded to a renderable the factory
 * builds when the object is created. A script-level reload goes to the parent instead, so the
 * whole containing list is refreshed. Two groups are equal when their ids match.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class ListGroup extends ListBase {

    private Text name;
    /**
     * Handed out and replaced by reference, so callers change the group's contents directly.
     */
    private List<ListItem> listItems = new ArrayList<ListItem>();
    private Boolean isEditing = false;
    private Boolean isReverseOrder = false;

    /**
     * Package-private and created during field initialization, so subclasses such as
     * LimitedListGroup also get one.
     */
    ListGroupRenderable listGroupRenderable = ListPanelFactory.createListGroupRenderable(this);

    public final Boolean isEditing() {
        return isEditing;
    }

    @Override
    public final void setEditing(Boolean isEditing) {
        this.isEditing = isEditing;
    }

    public final Text getName() {
        return name;
    }

    public final void setName(Text val) {
        name = val;
    }

    @ScriptCallable
    public void setReverseOrder(Boolean isReverse) {
        isReverseOrder = isReverse;
    }

    public final boolean isReverseOrder() {
        return isReverseOrder;
    }

    @ScriptCallable
    public void setNameString(String name) {
        Text nameText = new Text();
        nameText.setValueInDefaultLocal(name);
        this.name = nameText;
    }

    @ScriptCallable
    public List<ListItem> getListItems() {
        return listItems;
    }

    public final void setListItems(List<ListItem> listItemCollection) {
        listItems = listItemCollection;
    }

    @Override
    public boolean equals(final Object aThat) {
        if (aThat instanceof ListGroup) {
            ListGroup that = (ListGroup) aThat;
            // Only ids are compared, not names or items; hashCode uses the same id so the two stay
            // consistent in hash-based collections.
            return this.id.equals(that.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    @ScriptCallable
    public void reload() {
        // Without a parent this does nothing.
        if (this.parent != null)
            this.parent.reload();
    }

    /**
     * Gets a renderable for this object
     *
     * @return Renderable
     */
    @Override
    public Renderable getRenderable() {
        return listGroupRenderable;
    }

    @Override
    protected final void reloadWidget() {
        // Refreshes only this group's own renderable, unlike the script-level reload.
        listGroupRenderable.reload();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        ListGroup clone = new ListGroup();
        clonePopulate(clone);
        return clone;
    }

    protected final void clonePopulate(ListGroup clone) {
        super.clonePopulate(clone);
        clone.name = this.name;
        // The clone shares the same list object, so adding an item through either group shows up
        // in both.
        clone.listItems = this.getListItems();
    }

    @Override
    public final Object getView() {
        return listGroupRenderable.getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parent, Renderable parentRenderable, RenderState renderState) {
        // Sections are disabled unless the five-argument overload is used.
        return render(styles, parent, parentRenderable, renderState, false);
    }

    public final Object render(StylesWrapper styles, Object parent, Renderable parentRenderable, RenderState renderState, boolean sectionsEnabled) {
        return listGroupRenderable.render(styles, parent, parentRenderable, renderState, sectionsEnabled);
    }

    @Override
    public void destroy() {
        listGroupRenderable.destroy();
    }

}
