/*
 * Renders a list group that shows at most its configured number of items. When the group holds
 * more items than that and has a limit item, that item receives the group's dynamic data and is
 * appended as the last row.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import android.view.View;
import android.widget.LinearLayout;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public final class AndroidLimitedListGroupRenderable extends AndroidListGroupRenderable {

    public AndroidLimitedListGroupRenderable(LimitedListGroup listGroup) {
        super(listGroup);
    }

    @Override
    public final LinearLayout render(StylesWrapper styles, Object parent, Renderable renderable,
                                     RenderState renderState) {
        int maxItems = ((LimitedListGroup) listGroup).getMaxItems();
        LinearLayout linearLayout = renderWithLimit(styles, parent, renderable, renderState, maxItems, false);
        // The size check counts every group item, shown or hidden; a null layout means nothing was
        // rendered, so no limit row is added.
        if (linearLayout != null && listGroup.getListItems().size() > maxItems
                && ((LimitedListGroup) listGroup).getLimitItem() != null) {
            ((LimitedListGroup) listGroup).getLimitItem().setDynamicData(listGroup.getDynamicData());
            linearLayout.addView((View) ((LimitedListGroup) listGroup).getLimitItem()
                    .render(styles, linearLayout, this, renderState));
        }
        return linearLayout;
    }
}
