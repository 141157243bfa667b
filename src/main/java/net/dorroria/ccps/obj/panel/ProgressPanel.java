/*
 * Base for panels that respond to progress-task events; it holds the placeholder text for the
 * empty state and the manager that sends those events.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskEvents;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public abstract class ProgressPanel extends Panel implements ProgressTaskEvents {
    protected String emptyText;

    protected ProgressTaskManager progressTaskManager;

    /**
     * Task deletion is delivered through this method, which is declared here rather than in
     * ProgressTaskEvents.
     */
    public abstract void taskDeleted(ProgressTask progressTask);

    public final void setEmptyProgressText(String text) {
        this.emptyText = text;
    }

    /**
     * Registers this panel with the manager so that the manager's task events reach it. A null
     * argument is stored first and then throws NullPointerException.
     */
    public final void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
        this.progressTaskManager = progressTaskManager;
        progressTaskManager.setProgressPanel(this);
    }
}
