package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.ProgressPanel;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

/**
 * Draws a single ListGroup with an embedded ProgressPanel.
 */
public final class ProgressListGroup extends ListGroup {

    /**
     * Assigned once in the constructor; the null checks below guard against the factory returning
     * no panel.
     */
    private ProgressPanel progPan = null;
    private String emptyText;

    /**
     * Default Constructor.
     * <p/>
     * Ensures ProgressListGroup has a ProgressPanel.
     */
    public ProgressListGroup() {
        // The panel is created with the group, so the task manager and empty text can be passed to
        // it before the first render.
        progPan = PanelFactory.getProgressPanel();
    }

    /**
     * Set a progress task manager.
     *
     * @param progdm Task Manager for this ProgressListGroup.
     */
    @ScriptCallable
    final public void setProgressTaskManager(ProgressTaskManager progdm) {
        if (progPan != null)
            progPan.setProgressTaskManager(progdm);
    }

    /**
     * Set the hint text to be displayed if no ListItems are in the ListGroup.
     *
     * @param emptyText Hint text to be displayed.
     */
    @ScriptCallable
    final public void setEmptyProgressText(String emptyText) {
        // Kept here as well so render can apply it to the panel again each time.
        this.emptyText = emptyText;
        if (progPan != null) {
            progPan.setEmptyProgressText(emptyText);
        }
    }

    /**
     * Renders the ListGroup of ListItems and the embedded ProgressPanel.
     *
     * @return The rendered ListGroup.
     */
    @Override
    final public Object render(StylesWrapper styles, Object context, Renderable parent, RenderState renderState) {
        // The group itself is rendered first, because the panel's output is attached to the object
        // that this call returns.
        Object retObj = super.render(styles, context, parent, renderState, true);
        if (progPan != null) {
            // Applied again on every render so the panel shows the latest empty text.
            progPan.setEmptyProgressText(emptyText);
            // The panel is rendered and attached only while it has no view; later renders keep the
            // panel already attached.
            if (progPan.getView() == null) {
                Object progObj = progPan.render(styles, context, parent, renderState);
                listGroupRenderable.addToRenderableObject(retObj, progObj);
            }
        }
        return retObj;
    }

    /**
     * Frees up values before this ProgressListGroup is garbage collected.
     */
    @Override
    final public void destroy() {
        super.destroy();
        // Called without the null check used elsewhere, so this expects a panel to exist.
        progPan.destroy();
    }
}
