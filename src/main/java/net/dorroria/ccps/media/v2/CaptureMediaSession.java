/*
 * Holds the state shared by each platform's capture session: the allowed capture types, the media
 * collected so far and the script callback. startCapture stores the callback and runs the
 * platform's _startCapture on the UI thread. Platform code then adds media and calls
 * captureComplete, which runs the callback on a new thread behind a screen mask.
 */
package net.dorroria.ccps.media.v2;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

/**
 * Platform-independent representation of a session for retrieving media
 * from the camera or a gallery.
 */
public abstract class CaptureMediaSession {
	
	public static enum CaptureType {
		PHOTO, VIDEO, AUDIO, GALLERY
	}
	
	/**
	 * Capture types available from this object
	 */
	protected Set<CaptureType> captureTypes = new HashSet<CaptureType>();
	
	/**
	 * This should be subclassed in the platform-specific layer
	 */
	protected CaptureMediaSession() {
	}
	
	/**
	 * Instantiates the platform-specific equivalent of this object
	 */
	@ScriptCallable
	public static CaptureMediaSession createNewSession() {
		CaptureMediaSession session = CaptureMediaSessionFactory.createSession();
		// With no arguments, every capture type is allowed.
		for (CaptureType cType : CaptureType.values()) {
			session.captureTypes.add(cType);
		}
		return session;
	}
	
	@ScriptCallable
	public static CaptureMediaSession createNewSession(String... types) {
		CaptureMediaSession session = CaptureMediaSessionFactory.createSession();
		if (types != null) {
			for (String type : types) {
				// Each name must match an enum constant exactly, such as "PHOTO", or valueOf
				// throws IllegalArgumentException. Duplicates collapse in the set, and null input
				// leaves it empty.
				session.captureTypes.add(CaptureType.valueOf(type));
			}
		}
		return session;
	}
	
	@ScriptCallable
	public void startCapture(final FunctionBasedCallback callback) {
	    // Stored before dispatching, so the callback is already in place by the time
	    // captureComplete can run.
	    this.callback = callback;
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
			    _startCapture();
			}
		});
	}
	
	protected abstract void _startCapture();
	
	protected final void addCapturedMedia(List<CapturedMedia> capturedMedia) {
		capturedMediaItems.addAll(capturedMedia);
	}
	
	@ScriptCallable
	public List<CapturedMedia> getCapturedMedia() {
		// Returns the session's own list, so changes the caller makes show up in later
		// getMediaItems calls.
		return capturedMediaItems;
	}
	
	private List<CapturedMedia> capturedMediaItems = new LinkedList<CapturedMedia>();
	
	@ScriptCallable
	public List<Media> getMediaItems() {
		List<Media> mediaItems = new LinkedList<Media>();
		for (CapturedMedia media : capturedMediaItems) {
			mediaItems.add(media.getMedia());
		}
		// Returns null rather than an empty list when nothing was captured.
		if (mediaItems.isEmpty()) {
			mediaItems = null;
		}
		return mediaItems;
	}
	
	private FunctionBasedCallback callback;
	
	protected final void captureComplete() {
		if (callback != null) {
		    // The callback runs off the UI thread, and the finally block removes the mask even if
		    // the callback throws.
		    new Thread() {
		        @Override
		        public final void run() {
		            Display.maskScreen("MediaCapture", "Preparing Media...");
		            try {
		                callback.finished();
		            } finally {
		                Display.unmaskScreen("MediaCapture");
		            }
		        }
		    }.start();
		}
	}

}
