/*
 * A ListGroup variant that also stores a maximum item count and an optional extra limit item.
 * Rendering, getRenderable and destroy go to its own renderable from
 * createLimitedListGroupRenderable instead of the inherited one.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class LimitedListGroup extends ListGroup {

    /**
     * Defaults to 0; no range is enforced here.
     */
    private int maxItems;
    private ListItem limitItem;
    /**
     * Built during field initialization, with this object passed to the factory.
     */
    private ListGroupRenderable limitedListGroupRenderable = ListPanelFactory.createLimitedListGroupRenderable(this);

    public final int getMaxItems() {
        return maxItems;
    }

    public final void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public final ListItem getLimitItem() {
        return limitItem;
    }

    public final void setLimitItem(ListItem limitItem) {
        this.limitItem = limitItem;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        LimitedListGroup clone = new LimitedListGroup();
        super.clonePopulate(clone);
        clone.maxItems = this.maxItems;
        // The limit item is deep-copied through its own clone, while the item list itself comes
        // from clonePopulate.
        clone.limitItem = this.limitItem != null ? (ListItem) this.limitItem.clone() : null;
        return clone;
    }

    @Override
    public final Renderable getRenderable() {
        return limitedListGroupRenderable;
    }

    @Override
    public final Object render(StylesWrapper stylesWrapper, Object parentView, Renderable parent, RenderState renderState) {
        // Goes straight to the limited renderable, so the sectionsEnabled overload inherited from
        // ListGroup is not used.
        return limitedListGroupRenderable.render(stylesWrapper, parentView, parent, renderState);
    }

    @Override
    public final void destroy() {
        // Tears down the limited renderable and then the limit item, if one is set.
        limitedListGroupRenderable.destroy();
        if (this.limitItem != null)
            this.limitItem.destroy();
    }
}
