/*
 * Receives a finished video recording as a captured media item.
 */
package net.dorroria.ccps.media.v2;

public interface RecordVideoCallback {
    public void videoRecorded(CapturedMedia video);
}
