/*
 * Mutable record of one tracked operation: its type, title, whether progress is indeterminate,
 * start and end times, failure flag and percent. Titled constructors start indeterminate, and the
 * script-facing factory always makes DOWNLOAD tasks.
 */
package net.dorroria.ccps.tasks.progress;

import net.dorroria.ccps.ScriptCallable;

public final class ProgressTask {

    public enum TaskType {

        BACKGROUND, DOWNLOAD, UPLOAD;
    }
    //  package members
    TaskType taskType;
    //  public members
    public String title;
    public boolean indeterminate;
    /**
     * Epoch milliseconds set by ProgressTaskManager; while endTime is null the manager's queries
     * count the task as active.
     */
    public Long startTime;
    public Long endTime;
    public boolean failed;
    //  package members
    int percent;

    public ProgressTask() {
    }

    private ProgressTask(String title) {
        this.title = title;
        indeterminate = true;
        taskType = TaskType.DOWNLOAD;
    }

    public ProgressTask(String title, TaskType taskType) {
        this.title = title;
        indeterminate = true;
        this.taskType = taskType;
    }

    @ScriptCallable
    public static ProgressTask getProgressTask(String title) {
        return new ProgressTask(title);
    }

}
