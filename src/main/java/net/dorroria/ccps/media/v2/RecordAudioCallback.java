/*
 * Receives a finished audio recording as a captured media item.
 */
package net.dorroria.ccps.media.v2;

public interface RecordAudioCallback {
    public void audioRecorded(CapturedMedia audio);
}
