/*
 * Downloads a file from a URL under a unique temporary name while the screen is masked, then
 * offers it to other apps through a chooser, using the MIME type from the inherited getMimeType.
 */
package net.dorroria.ccps.script;

import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class RemoteFileDisplay extends FileDisplay {

	private static final Logger LOG = LoggerFactory.IMPL;
	
	@ScriptCallable
	public static void displayFileAtUrl(String url, String contentType) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			
			Display.maskScreen("Downloading File");
			
			String tmpFileName = "gomobile-rfd-" + UUID.randomUUID().toString();
			myIntent.setDataAndType(
				Uri.fromFile(FileDownloader.downloadFileFromUrl(url, tmpFileName)),
				getMimeType(contentType));
			Display.unmaskScreen();
			ActivityRegistry.getCurrentInstance().startActivityForResult(
				Intent.createChooser(myIntent, "Open File With..."), 1341);
		} catch (Exception e) {
			// Unmasking here keeps the screen from staying masked when the download or the intent
			// setup fails; the error is then logged with an alert.
			Display.unmaskScreen();
			LOG.errorShowAlert(RemoteFileDisplay.class, "Error occured in displayFileAtUrl: ", e);
		}
	}
	
}
