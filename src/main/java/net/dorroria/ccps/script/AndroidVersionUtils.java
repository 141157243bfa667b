/*
 * Installs an app update on Android by downloading the package file and handing it to the system
 * installer. _installAPK saves the download in external storage under the last path segment of the
 * URL, then launches a view intent on that file with the package-archive MIME type in a new task.
 * Any exception along the way is logged with an alert instead of being thrown. getVersionId
 * identifies this implementation as the Android one.
 */
package net.dorroria.ccps.script;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.util.EnvironmentFactory;

public final class AndroidVersionUtils extends VersionUtils {

    private static final Logger LOG = LoggerFactory.IMPL;

    @Override
    public final void _installAPK(String apkUrl) {
        try {
            // The file name comes from the URL's last path segment, so "a/b/app.apk" is saved as
            // "app.apk" and overwrites an earlier download with the same name.
            File upgradeAPK = new File(EnvironmentFactory.getExternalStorageDirectory(), new File(apkUrl).getName());
            File apk = FileDownloader.downloadFileFromUrl(apkUrl, upgradeAPK);
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // The intent is given a new-task flag before it is started.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityRegistry.getCurrentInstance().startActivity(myIntent);
        }
        catch (Exception e) {
            LOG.errorShowAlert(RemoteFileDisplay.class, "Error occured in installAPK: ", e);
        }
    }

    @Override
    public final String getVersionId() {
        return "Android";
    }
}
