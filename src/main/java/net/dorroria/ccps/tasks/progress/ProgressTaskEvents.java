/*
 * Callbacks for a ProgressTask moving from started to finished or failed.
 */
package net.dorroria.ccps.tasks.progress;

public interface ProgressTaskEvents {

    void taskStarted(ProgressTask progressTask);

    void taskFinished(ProgressTask progressTask);

    void taskFailed(ProgressTask progressTask);

}
