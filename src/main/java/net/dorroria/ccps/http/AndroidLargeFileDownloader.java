package net.dorroria.ccps.http;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.Base64Utils;

/**
 * Downloads through the Android DownloadManager. Each instance registers its own receiver, hears
 * every download-complete broadcast, and acts only on its own download id.
 */
public class AndroidLargeFileDownloader extends LargeFileDownloader {
	private static final Logger LOG = LoggerFactory.IMPL;

	private long downloadID;
	private String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
	private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);
	private DownloadManager downloadManager = null;

	/**
	 * 
	 * @param callBackFunctionId
	 *            The id of the function to call once the download has completed
	 * @param location
	 *            The directory to move the downloaded file to, or null
	 */
	public AndroidLargeFileDownloader(String callBackFunctionId, String location) {
		super(callBackFunctionId, location);
		// Needs a current activity, which is also where the receiver is registered.
		this.downloadManager = (DownloadManager) ActivityRegistry.getCurrentInstance().getSystemService(Context.DOWNLOAD_SERVICE);

		// Register for intent
		ActivityRegistry.getCurrentInstance().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
	}

	/**
	 * Field initializers run before the constructor body, so this receiver exists when the
	 * constructor registers it.
	 */
	private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == downloadID) {
				context.unregisterReceiver(this);
			}
			processOnReceive(intent);
		}
	};

	/**
	 * Method which is called by the download complete receiver. It only acts if
	 * the download id (retrieved from the intent) matches the download id held
	 * by this instance of LargeFileDownloader.
	 * 
	 * This method retrieves the details of the download and sets
	 * fileDownloadedSuccessfully accordingly, as well as setting
	 * downloadedPackageUriString to point to the file. Also calls the callback
	 * function that may be waiting on the download.
	 */
	protected final void processOnReceive(Intent intent) {
		// A missing id extra reads as 0.
		long tempDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

		// If this instance of LargeFileDownloader is waiting on this download
		if (tempDownloadID == this.downloadID) {

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(tempDownloadID);

			// Find information on the download
			Cursor c = downloadManager.query(query);
			try {
			// With no row for the id, nothing is set and no callback fires.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(columnIndex);
				// On failure the reason code is logged, the flag is set false and the callback is
				// not called.
				if ((DownloadManager.STATUS_SUCCESSFUL != status)) {
					int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
					int reason = c.getInt(columnReason);

					LOG.warn(AndroidLargeFileDownloader.class, "Download Failed!\n + " + "Reason: " + reason);

					this.fileDownloadedSuccessfully = false;
				} else {
					this.fileDownloadedSuccessfully = true;

					try {
						// The local URI is percent-decoded, so "%20" becomes a space in the stored
						// path.
						this.downloadedPackageUriString = URLDecoder.decode(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)), "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						LOG.error(AndroidLargeFileDownloader.class, e1.getMessage(), e1);
					}

					if (super.location != null) {
						// Move the downloaded file to the requested directory
						if(downloadedPackageUriString.startsWith("file://")) {
							downloadedPackageUriString = downloadedPackageUriString.replace("file://", "");
						}
						downloadedPackageUriString = FileManager.moveFileToDirectory(new File(downloadedPackageUriString), new File(
								super.location)).getAbsolutePath();
					}

					// The callback gets the final path: the moved file's, or the decoded URI if it
					// was not moved.
					if (this.callBackFunctionId != null) {
						// Fire any callbacks waiting for this download
						Functions.callFunction(this.callBackFunctionId, this.downloadedPackageUriString);
					}
				}
			}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Downloads the file from the server
	 */
	@Override
	public final void _downloadFile(String fileServerURL, boolean isBasicAuth, String fileName) throws Exception {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileServerURL));
		if (fileName == null) {
			String[] tokens = fileServerURL.split("/");
			fileName = tokens[tokens.length - 1];
		}

		request.setTitle("Downloading " + fileName + "...");
		request.setDescription("Downloading " + fileName + "...");
		// Saved at the root of the app's external files directory under fileName.
		request.setDestinationInExternalFilesDir(ActivityRegistry.getCurrentInstance(), null, fileName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		if(isBasicAuth){
			String username = BasicCredentials.getDeviceUsername();
			String password = BasicCredentials.PASSWORD;
			String credentials = username + ":" + password;
			// The header value is "Basic " plus Base64 of "username:password" encoded as UTF-8
			// bytes.
			String basicAuth = "Basic " + Base64Utils.encodeToString(credentials.getBytes("UTF-8")).trim();
			
			request.addRequestHeader("Authorization", basicAuth);
		}
			
		// enqueue returns at once. The id is kept so processOnReceive can match the completion
		// broadcast to this download.
		this.downloadID = downloadManager.enqueue(request);
	}
}
