/*
 * Holds the state shared by swipe panels: paging options, the wrapped widgets, the saved page and
 * the auto paging task. autoPage schedules a repeating task that calls the subclass's _autoPage,
 * and destroy tears down the widgets and that task.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public abstract class SwipePanel extends Panel {

    protected boolean showPaging = true;
    /**
     * Zero or less turns auto paging off.
     */
    protected Integer autoSwitchSpeedSeconds = 0;
    protected List<RefWidget> widgets = new ArrayList<RefWidget>();
    protected RepeatingTask switchTask;
    /**
     * Null until destroy saves a page, so a first render keeps the default page.
     */
    protected Integer currentPage;

    public final List<RefWidget> getWidgets() {
        return widgets;
    }

    public final void setShowPaging(boolean showPaging) {
        this.showPaging = showPaging;
    }

    public final void setAutoSwitchSpeedSeconds(Integer autoSwitchSpeedSeconds) {
        this.autoSwitchSpeedSeconds = autoSwitchSpeedSeconds;
    }

    abstract protected void _autoPage();

    public final void autoPage() {
        if (autoSwitchSpeedSeconds > 0) {
            // The task uses the panel id and a period converted to milliseconds, for example 5
            // seconds gives 5000.
            switchTask = new RepeatingTask(id, autoSwitchSpeedSeconds * 1000) {

                @Override
                public final boolean runInBackground() {
                    return false;
                }

                @Override
                public final void executeTask() {
                    _autoPage();
                }
            };
            TaskBoss.getInstance().addTask(switchTask);
        }
    }

    @Override
    public void destroy() {

        if (widgets != null && widgets.size() > 0) {
            for (RefWidget e : widgets) {
                e.getWidget().destroy();
            }
        }

        if (isDynamic) {
            // Only dynamic panels clear the list, since their widgets are appended again on every
            // render, while static widgets must survive a rebuild.
            widgets.clear();
        }

        TaskBoss.getInstance().removeTask(switchTask);
    }
}
