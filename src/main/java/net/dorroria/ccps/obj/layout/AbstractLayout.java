/*
 * Base for screen layouts, with rendering, screen changes, reload and dismissal left to
 * subclasses. It also keeps one callback for subclasses to run after rendering.
 */
package net.dorroria.ccps.obj.layout;

import net.dorroria.ccps.RenderState;

public abstract class AbstractLayout {

    protected Runnable afterRenderRunnable;

    /**
     * Each call replaces the earlier callback, so only the most recent one is kept.
     */
    public final void doAfterRender(Runnable afterRender) {
        this.afterRenderRunnable = afterRender;
    }

    public abstract Object render();
    public abstract void changeScreen(String newScreenId, RenderState renderState, boolean changeHistory);
    public abstract void changeScreenAsContext(String newScreenId, RenderState renderState, boolean changeHistory);
    public abstract boolean shouldDismiss();
    public abstract void reload();
    public abstract String getLastRenderedScreenId();

}
