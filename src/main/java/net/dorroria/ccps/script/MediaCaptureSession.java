/*
 * Captures or picks photos and videos for a script. In picker mode startCapture allows images and
 * videos, with multi-select taken from the session. Otherwise it requests one camera image,
 * auto-captured unless manual mode is set. When the fetch completes, typed URIs become Image or
 * Video items, optionally moved with their thumbnails into storagePath, and then the script
 * callback runs.
 */
package net.dorroria.ccps.script;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class MediaCaptureSession extends CaptureSession {
    private static final long serialVersionUID = -9131897623741362628L;

    /**
     * Instances come only from createSession.
     */
    private MediaCaptureSession() {
    }

    @ScriptCallable
    public static MediaCaptureSession createSession() {
        return new MediaCaptureSession();
    }

    @ScriptCallable
    public void startCapture(FunctionBasedCallback functionBasedCallback) {
        FetchDescriptor fd = new MediaFetchDescriptor(functionBasedCallback);
        if (isPickerMode()) {
            fd.pickImage = true;
            fd.pickMultipleImages = isMultiSelect();
            fd.pickVideo = true;
            fd.pickMultipleVideos = isMultiSelect();
        } else {
            // The camera path always requests exactly one image.
            fd.imagesToFetch = 1;
            fd.autoCaptureImages = !isManualMode();
        }
        ((CCPSActivity) ActivityRegistry.getCurrentInstance()).fetch(fd);
    }

    final class MediaFetchDescriptor extends FetchDescriptor {
        private static final long serialVersionUID = 4619877606480431374L;
        private FunctionBasedCallback functionBasedCallback;

        public MediaFetchDescriptor(FunctionBasedCallback functionBasedCallback) {
            this.functionBasedCallback = functionBasedCallback;
        }


        @Override
        public final void fetchComplete() {
            // Items are built only on the first completion that returns files and only while no
            // list exists yet.
            if (fetchedFileUris.size() > 0 && MediaCaptureSession.this.mediaItems == null) {
                MediaCaptureSession.this.mediaItems = new LinkedList<>();
                for (String uri : fetchedFileUris) {
                    // URIs with no entry in nameTypeMap, or with fewer than two values, are
                    // skipped and never become items.
                    if (nameTypeMap.containsKey(uri)) {
                        List<String> nameAndType = nameTypeMap.get(uri);
                        if (nameAndType != null && nameAndType.size() >= 2) {
                            // name type
                            uri = uri.replace("file://", "");
                            // When a storage path is set, the directory is created if missing and
                            // the file is moved there, with uri taking the new absolute path.
                            if (MediaCaptureSession.this.storagePath != null) {
                                File storageDirectory = new File(MediaCaptureSession.this.storagePath);
                                if (!storageDirectory.isDirectory()) {
                                    storageDirectory.mkdirs();
                                }
                                File origFile = new File(uri);
                                uri = net.dorroria.ccps.script.FileManager.moveFileToDirectory(origFile, storageDirectory).getAbsolutePath();
                                // moving thumb nail
                                File thumbNail = new File(origFile.getParentFile(), "thumb_" + origFile.getName());
                                if (thumbNail.exists()) {
                                    net.dorroria.ccps.script.FileManager.moveFileToDirectory(thumbNail, storageDirectory);
                                }
                            }

                            // The second value selects the type: "photo" makes an Image, and any
                            // other value makes a Video.
                            if (nameAndType.get(1).equals("photo")) {
                                MediaCaptureSession.this.mediaItems.add(new Image(new File(uri)));
                            } else {
                                MediaCaptureSession.this.mediaItems.add(new net.dorroria.ccps.media.Video(new File(uri)));
                            }
                        }
                    }

                }
            }

            functionBasedCallback.finished();
        }
    }
}
