/*
 * Opens a local file in another app by sending an ACTION_VIEW chooser with the file URI and a MIME
 * type derived from the content type.
 */
package net.dorroria.ccps.script;

import android.content.Intent;
import android.net.Uri;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class LocalFileDisplay extends FileDisplay {

    private final static Logger LOG = LoggerFactory.IMPL;


    @ScriptCallable
    public static void displayLocalFile(String filePath, String contentType) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);

            String fileURLPath;

            if (!filePath.startsWith("file://")) {
                fileURLPath = "file://" + filePath;
            } else {
                fileURLPath = filePath;
            }

            myIntent.setDataAndType(Uri.parse(fileURLPath), getMimeType(contentType));

            ActivityRegistry.getCurrentInstance().startActivity(Intent.createChooser(myIntent, "Open File With..."));
        } catch (Exception e) {
            // Any failure, including a null path, is logged with an alert instead of being thrown
            // to the script.
            LOG.errorShowAlert(RemoteFileDisplay.class, "Error occured in displayFileAtUrl: ", e);
        }
    }
}
