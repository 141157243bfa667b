/*
 * Lets a script configure and run a file picker. Setters record an accept regex for file
 * extensions, a folder regex and a start directory. startCapture copies those settings into a
 * FileFetchDescriptor and hands it to the current activity's fetch. When the fetch finishes,
 * fetchComplete turns the returned URIs into File media items on the outer session and calls the
 * script callback, after which getFilePath reads the first item.
 */
package net.dorroria.ccps.script;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.FetchDescriptor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.File;
import net.dorroria.ccps.script.function.FunctionBasedCallback;

public class FileSelectSession extends CaptureSession {
    private static final long serialVersionUID = 7827015245353178309L;
    private String fileFilterAcceptRegex = null;
    private String folderFilterAcceptRegex = null;
    private String lastOpenedDirectory = null;

    @ScriptCallable
    public void startCapture(FunctionBasedCallback functionBasedCallback) {
        // The settings are copied at this call, so setters called afterwards do not change a fetch
        // already started.
        FetchDescriptor fd = new FileFetchDescriptor(functionBasedCallback, fileFilterAcceptRegex, folderFilterAcceptRegex, lastOpenedDirectory);
        fd.isFileSelector = true;
        ((CCPSActivity) ActivityRegistry.getCurrentInstance()).fetch(fd);
    }

    @ScriptCallable
    public static FileSelectSession createSession() {
        return new FileSelectSession();
    }

    @ScriptCallable
    public void addFileFilterExtension(String description, List<String> extensions) {
        // Later calls extend one alternation. For example, ("Images", [png, jpg]) gives
        // ".*\.png|.*\.jpg", and a following ("Docs", [pdf]) appends "|.*\.pdf".
        if (fileFilterAcceptRegex == null) {
            fileFilterAcceptRegex = "";
        } else {
            fileFilterAcceptRegex += "|";
        }

        for (String extension : extensions) {
            // This separates extensions within one call; the "|" added above joins them to the
            // extensions from earlier calls.
            if (!fileFilterAcceptRegex.equals("") && !fileFilterAcceptRegex.endsWith("|")) {
                fileFilterAcceptRegex += "|";
            }

            fileFilterAcceptRegex += ".*\\." + extension;
        }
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
        // Returns null until a completed fetch has produced at least one file.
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
            // Items are filled only on the first completion that returns files; an existing list
            // is left as it is.
            if (fetchedFileUris.size() > 0 && FileSelectSession.this.mediaItems == null) {
                FileSelectSession.this.mediaItems = new LinkedList<>();
                for (String uri : fetchedFileUris) {
                    FileSelectSession.this.mediaItems.add(new File(new java.io.File(uri.replace("file://", ""))));
                }
            }

            // The callback runs even when nothing was selected, so scripts should check
            // getFilePath for null.
            functionBasedCallback.finished();
        }
    }
}
