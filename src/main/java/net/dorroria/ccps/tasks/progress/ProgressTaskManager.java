/*
 * Singleton that follows ProgressTask objects through their life. taskStarted stamps the start
 * time and adds the task; taskFinished and taskFailed stamp the end time and schedule its removal
 * after a delay. Each change goes to an optional ProgressPanel and then to an optional script
 * callback. The has* queries scan the shared list under its lock and treat tasks with a null
 * endTime as active. The removal scheduler is created on demand and shut down when the list
 * empties.
 */
package net.dorroria.ccps.tasks.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.ProgressPanel;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class ProgressTaskManager implements ProgressTaskEvents {

    private static final ProgressTaskManager INSTANCE = new ProgressTaskManager();
    /**
     * Synchronized list shared with the removal thread; iterating it needs its lock, as every
     * query here holds.
     */
    private List<ProgressTask> progressTasks;
    /**
     * Single-thread scheduler for delayed removals; null before the first finish or failure and
     * again after a removal leaves the list empty.
     */
    private ScheduledExecutorService taskRemoveTimer;
    private ProgressPanel progressPanel;
    /**
     * finished() is called after every start, finish or failure, so it signals a change in the
     * list rather than the end of a task.
     */
    private FunctionBasedCallback functionBasedCallback;

    @ScriptCallable
    public static ProgressTaskManager getInstance() {
        return INSTANCE;
    }

    private ProgressTaskManager() {
        progressTasks = Collections.synchronizedList(new ArrayList<ProgressTask>());
    }

    public final void setProgressPanel(ProgressPanel progressPanel) {
        this.progressPanel = progressPanel;
    }

    @ScriptCallable
    public void setTasksChangedCallback(FunctionBasedCallback functionBasedCallback) {
        this.functionBasedCallback = functionBasedCallback;
    }

    public final List<ProgressTask> getProgressTasks() {
        // Returns a copy taken under the lock, so callers can iterate without racing the removal
        // thread.
        List<ProgressTask> result = new ArrayList<>();
        synchronized (progressTasks) {
            result.addAll(progressTasks);
        }
        return result;
    }

    @ScriptCallable
    public Boolean hasUploadAndDownloadTasks() {
        // The flags add up across entries, so true needs one active download and one active
        // upload, which can be different tasks; for example, an active DOWNLOAD plus a finished
        // UPLOAD gives false.
        boolean foundDownloads = false;
        boolean foundUploads = false;
        synchronized (progressTasks) {
            for (ProgressTask progressTask : progressTasks) {
                if (progressTask.taskType.equals(ProgressTask.TaskType.DOWNLOAD) && progressTask.endTime == null) {
                    foundDownloads = true;
                } else if (progressTask.taskType.equals(ProgressTask.TaskType.UPLOAD) && progressTask.endTime == null) {
                    foundUploads = true;
                }

                if (foundDownloads && foundUploads) {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public Boolean hasUploadTasks() {
        synchronized (progressTasks) {
            for (ProgressTask progressTask : progressTasks) {
                if (progressTask.taskType.equals(ProgressTask.TaskType.UPLOAD) && progressTask.endTime == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public Boolean hasDownloadTasks() {
        synchronized (progressTasks) {
            for (ProgressTask progressTask : progressTasks) {
                if (progressTask.taskType.equals(ProgressTask.TaskType.DOWNLOAD) && progressTask.endTime == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public Boolean hasFailedTasks() {
        synchronized (progressTasks) {
            for (ProgressTask progressTask : progressTasks) {
                // A failed task counts here only until its delayed removal, 60 s after it failed.
                if (progressTask.endTime != null && progressTask.failed) {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptCallable
    public Boolean hasBackgroundTasks() {
        synchronized (progressTasks) {
            for (ProgressTask progressTask : progressTasks) {
                if (progressTask.taskType.equals(ProgressTask.TaskType.BACKGROUND) && progressTask.endTime == null) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    @ScriptCallable
    public void taskStarted(ProgressTask progressTask) {
        if (progressTask != null) {
            progressTask.startTime = System.currentTimeMillis();

            if (progressPanel != null) {
                // The panel hears about the task before it joins the list, so for a moment the
                // queries may not report a task the panel already shows.
                progressPanel.taskStarted(progressTask);
            }

            synchronized (progressTasks) {
                progressTasks.add(progressTask);
            }

            if (functionBasedCallback != null) {
                functionBasedCallback.finished();
            }
        }
    }

    @Override
    @ScriptCallable
    public void taskFinished(final ProgressTask progressTask) {
        if (progressTask != null) {
            progressTask.endTime = System.currentTimeMillis();

            if (progressPanel != null) {
                progressPanel.taskFinished(progressTask);
            }

            // A finished task is shown as fully complete; a failed task keeps its last percent and
            // indeterminate state.
            progressTask.indeterminate = false;
            progressTask.percent = 100;

            removeTaskWhenItsTime(progressTask, false);

            if (functionBasedCallback != null) {
                functionBasedCallback.finished();
            }
        }
    }

    @Override
    public final void taskFailed(final ProgressTask progressTask) {
        if (progressTask != null) {
            progressTask.failed = true;
            progressTask.endTime = System.currentTimeMillis();

            if (progressPanel != null) {
                progressPanel.taskFailed(progressTask);
            }

            removeTaskWhenItsTime(progressTask, true);

            if (functionBasedCallback != null) {
                functionBasedCallback.finished();
            }
        }
    }

    // Failed tasks stay visible longer than finished ones before being removed
    private void removeTaskWhenItsTime(final ProgressTask progressTask, boolean failed) {
        synchronized (progressTasks) {
            if (taskRemoveTimer == null) {
                // Created under the same lock the removal job takes, so creating and shutting down
                // the scheduler cannot interleave.
                taskRemoveTimer = Executors.newScheduledThreadPool(1, new CCPSThreadFactory("Task Remove Timer"));
            }

            // The delay counts from this call: a task failing at time T is removed at T+60 s, a
            // finished one at T+15 s.
            taskRemoveTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (progressPanel != null) {
                        // This runs on the scheduler thread, so the panel is told of the deletion
                        // from there and not from the caller's thread.
                        progressPanel.taskDeleted(progressTask);
                    }

                    synchronized (progressTasks) {
                        progressTasks.remove(progressTask);

                        // Shutting down when the list empties lets the thread end; a later finish
                        // or failure then creates a new scheduler.
                        if (progressTasks.size() == 0) {
                            taskRemoveTimer.shutdown();
                            taskRemoveTimer = null;
                        }
                    }
                }
            }, failed ? 60000 : 15000, TimeUnit.MILLISECONDS);
        }
    }

}
