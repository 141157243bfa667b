/*
 * Lets scripts record or pick videos. startCapture builds a VideoFetchDescriptor from the
 * session's mode flags and hands it to the current activity's fetch. When the fetch completes, the
 * descriptor copies each fetched URI to local storage as a Video and then invokes the script
 * callback. The current activity must be a CCPSActivity for the cast in startCapture.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.LinkedList;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class VideoCaptureSession extends CaptureSession {

	private static final long serialVersionUID = 9174630577659986013L;
	
	@ScriptCallable
	public static boolean supportsPickerMode() {
		return true;
	}
	final class VideoFetchDescriptor extends FetchDescriptor {
		private static final long serialVersionUID = 4619877606480431374L;
		private FunctionBasedCallback functionBasedCallback;
		public VideoFetchDescriptor(FunctionBasedCallback functionBasedCallback) {
			this.functionBasedCallback = functionBasedCallback;
		}
		@Override
		public final void fetchComplete() {
			// Items are built only on the first completion that has results, and an existing
			// mediaItems list is kept. The callback still fires, with no arguments, even when
			// nothing was fetched.
			if (fetchedFileUris.size() > 0 && 
					mediaItems == null) {
				mediaItems = new LinkedList<>();
				for (String uri: fetchedFileUris) {
					String localtmp = fetchMedia(uri, storagePath);
					mediaItems.add(new Video(new File(localtmp)));
				}
			}
			functionBasedCallback.finished();
		}
	}
	
	@ScriptCallable
	public void startCapture(FunctionBasedCallback functionBasedCallback) {
		FetchDescriptor fetchDescriptor = new VideoFetchDescriptor(functionBasedCallback);
		if (isPickerMode()) {
			fetchDescriptor.pickVideo = true;
			fetchDescriptor.pickMultipleVideos = isMultiSelect();
		} else {
			// Capture mode always asks for exactly one video; auto capture is on unless manual
			// mode is set.
			fetchDescriptor.videosToFetch = 1;
			fetchDescriptor.autoCaptureVideo = !isManualMode();
		}
		((CCPSActivity) ActivityRegistry.getCurrentInstance()).fetch(fetchDescriptor);
	}
	
	@ScriptCallable
	public static VideoCaptureSession createSession() {
		return new VideoCaptureSession();
	}
	
	/**
	 * Private, so scripts obtain sessions through createSession.
	 */
	private VideoCaptureSession() { }
}
