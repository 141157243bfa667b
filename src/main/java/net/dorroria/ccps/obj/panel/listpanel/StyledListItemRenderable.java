package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

/**
 * 'Base' ListItemRenderable implementation, with a basic style.
 */
public abstract class StyledListItemRenderable implements ListItemRenderable {

    /**
     * Retrieves default style.
     *
     * @return Skinstyle with basic layout to apply to a ListItemRenderable.
     */
    protected final Style getSkinStyle() {
        // The style is chosen by the runtime class of the concrete subclass and read from the skin
        // current at call time, so each renderable type gets its own skin style.
        return AppContext.getCurrentSkin().getStyle(SkinStyles.fromClass(getClass()));
    }
}
