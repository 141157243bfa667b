/*
 * Lets scripts start a photo capture. createSession makes a session, and startCapture builds a
 * fetch descriptor from the inherited picker, multi-select and manual-mode flags and hands it to
 * the current activity. When the fetch ends, the descriptor turns the fetched URIs into Image
 * items and calls the script's callback.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.LinkedList;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class PhotoCaptureSession extends CaptureSession {

	private static final long serialVersionUID = -2362007174163428628L;

	private PhotoCaptureSession() {
		// Keep private so only this class can create an object.
	}

	@ScriptCallable
	public static PhotoCaptureSession createSession() {
		return new PhotoCaptureSession();
	}

	@ScriptCallable
	public void startCapture(FunctionBasedCallback functionBasedCallback) {

		FetchDescriptor fetchDescriptor =
			new PhotoFetchDescriptor(functionBasedCallback);

		// Picker mode picks existing images, one or several; otherwise the camera takes one image,
		// captured automatically unless manual mode is set.
		if (isPickerMode()) {
			fetchDescriptor.pickImage = true;
			fetchDescriptor.pickMultipleImages = isMultiSelect();

		} else {
			fetchDescriptor.imagesToFetch = 1;
			fetchDescriptor.autoCaptureImages = !isManualMode();
		}

		// ASSUMPTION: getCurrentInstance returns a CCPS activity.
		((CCPSActivity) ActivityRegistry.getCurrentInstance()).fetch(fetchDescriptor);
	}

	final class PhotoFetchDescriptor extends FetchDescriptor {

		private static final long serialVersionUID = 4619877606480431374L;

		private FunctionBasedCallback functionBasedCallback;

		public PhotoFetchDescriptor(FunctionBasedCallback functionBasedCallback) {
			this.functionBasedCallback = functionBasedCallback;
		}

		@Override
		public final void fetchComplete() {
			// Images are built only when something was fetched and no list exists yet, so a
			// repeated completion does not add duplicates; the callback runs in every case.
			if (fetchedFileUris.size() > 0 && mediaItems == null) {
				mediaItems = new LinkedList<>();
				for (String uri : fetchedFileUris) {
					String fetchedFileUri = fetchMedia(uri, storagePath);
					mediaItems.add(new Image(new File(fetchedFileUri)));
				}
			}
			functionBasedCallback.finished();
		}

	}
}
