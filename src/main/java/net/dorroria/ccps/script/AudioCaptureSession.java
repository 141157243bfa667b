/*
 * Records audio for a script through the current CCPS activity and hands the result back as Audio
 * media items. createSession is the only way to build a session. startCapture asks the activity to
 * fetch one audio clip, capturing automatically unless the session is in manual mode. When the
 * fetch finishes, the inner descriptor turns each fetched URI into an Audio item stored on the
 * session and then calls the script's callback.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.LinkedList;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class AudioCaptureSession extends CaptureSession {

    /**
     * Inner class, so it can fill in the outer session's mediaItems when the fetch completes.
     */
    final class AudioFetchDescriptor extends FetchDescriptor {

        private static final long serialVersionUID = 4619877606480431374L;
        private FunctionBasedCallback functionBasedCallback;

        public AudioFetchDescriptor(FunctionBasedCallback functionBasedCallback) {
            this.functionBasedCallback = functionBasedCallback;
        }

        @Override
        public final void fetchComplete() {
            // Media items are built only if something was fetched and the session has none yet, so
            // a session that already holds items keeps them. The callback fires in every case,
            // including an empty fetch.
            if ((fetchedFileUris.size() > 0) && (AudioCaptureSession.this.mediaItems == null)) {
                AudioCaptureSession.this.mediaItems = new LinkedList<>();
                for (final String s : fetchedFileUris) {
                    String fetchedFileUri = fetchMedia(s, AudioCaptureSession.this.storagePath);
                    AudioCaptureSession.this.mediaItems.add(new Audio(new File(fetchedFileUri)));
                }
            }
            functionBasedCallback.finished();
        }
    }

    private static final long serialVersionUID = 9174630577659986013L;

    /**
     * Private so that scripts obtain sessions only through createSession.
     */
    private AudioCaptureSession() { }

    @ScriptCallable
    public static AudioCaptureSession createSession() {
        return new AudioCaptureSession();
    }

    @ScriptCallable
    public void startCapture(FunctionBasedCallback functionBasedCallback) {
        FetchDescriptor fetchDescriptor = new AudioFetchDescriptor(functionBasedCallback);
        fetchDescriptor.audiosToFetch = 1;
        // In manual mode the capture is not started automatically.
        fetchDescriptor.autoCaptureAudio = !isManualMode();
        ((CCPSActivity)ActivityRegistry.getCurrentInstance()).fetch(fetchDescriptor);
    }
}
