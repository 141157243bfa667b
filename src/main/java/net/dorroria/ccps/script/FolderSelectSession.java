/*
 * Runs a folder picker through the same fetch flow as the file picker. The file filter is fixed to
 * the value "NONE", and only the folder regex and start directory can be set. startCapture sends
 * the settings to the current activity. fetchComplete stores the returned paths as media items and
 * then calls the script callback.
 */
package net.dorroria.ccps.script;

import java.util.LinkedList;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.File;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class FolderSelectSession extends CaptureSession {
    private static final long serialVersionUID = 7827015245353178309L;
    /**
     * No method here changes this value, so every descriptor receives it unchanged.
     */
    private String fileFilterAcceptRegex = "NONE";
    private String folderFilterAcceptRegex = null;
    private String lastOpenedDirectory = null;

    @ScriptCallable
    public void startCapture(FunctionBasedCallback functionBasedCallback) {
        // Settings are copied into the descriptor at this point; setter calls made later do not
        // reach this fetch.
        FetchDescriptor fd = new FileFetchDescriptor(functionBasedCallback, fileFilterAcceptRegex, folderFilterAcceptRegex, lastOpenedDirectory);
        fd.isFileSelector = true;
        ((CCPSActivity) ActivityRegistry.getCurrentInstance()).fetch(fd);
    }

    @ScriptCallable
    public static FolderSelectSession createSession() {
        return new FolderSelectSession();
    }

    @ScriptCallable
    public void setFolderFilterAcceptRegex(String regex) {
        folderFilterAcceptRegex = regex;
    }

    @ScriptCallable
    public void setLastOpenedDirectory(String directory) {
        lastOpenedDirectory = directory;
    }

    @ScriptCallable
    public String getFilePath() {
        // Returns the first selected path, or null before any fetch has returned one.
        return mediaItems != null && mediaItems.size() > 0 ? mediaItems.get(0).getFile().getAbsolutePath() : null;
    }




    final class FileFetchDescriptor extends FetchDescriptor {
        private static final long serialVersionUID = 7719099304812879525L;
        private FunctionBasedCallback functionBasedCallback;

        public FileFetchDescriptor(FunctionBasedCallback functionBasedCallback, String fileFilterAcceptRegex, String folderFilterAcceptRegex, String lastOpenedDirectory) {
            this.functionBasedCallback = functionBasedCallback;
            this.fileFilterAcceptRegex = fileFilterAcceptRegex;
            this.folderFilterAcceptRegex = folderFilterAcceptRegex;
            this.lastOpenedDirectory = lastOpenedDirectory;
        }


        @Override
        public final void fetchComplete() {
            // Only the first completion that returns results fills the list; later ones keep the
            // earlier selection.
            if (fetchedFileUris.size() > 0 && FolderSelectSession.this.mediaItems == null) {

                FolderSelectSession.this.mediaItems = new LinkedList<>();

                for (String uri : fetchedFileUris) {
                    FolderSelectSession.this.mediaItems.add(new File(new java.io.File(uri.replace("file://", ""))));
                }
            }

            // The callback fires even when nothing was chosen.
            functionBasedCallback.finished();
        }
    }
}
