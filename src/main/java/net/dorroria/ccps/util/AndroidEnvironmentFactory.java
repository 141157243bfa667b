/*
 * Answers the platform queries declared by EnvironmentFactory on Android, mostly through the
 * activity that ActivityRegistry reports as current. Each hook looks that activity up again on
 * every call instead of keeping it. Orientation is pinned by reading the current configuration and
 * display rotation and requesting the matching fixed orientation. It is released by requesting an
 * unspecified one.
 */
package net.dorroria.ccps.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.i18n.I18NFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class AndroidEnvironmentFactory extends EnvironmentFactory {
	private static final Logger LOG = LoggerFactory.IMPL;

	@Override
	protected final DeviceInfo _getDeviceInfo() {
		final Activity activity = ActivityRegistry.getCurrentInstance();
		// The device id is the ANDROID_ID secure setting; the other DeviceInfo fields come
		// straight from the Build constants.
		final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		return new DeviceInfo(deviceId, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
	}

	@Override
	protected final File _getCacheDirectory() {
		final Activity activity = ActivityRegistry.getCurrentInstance();

		return activity.getExternalCacheDir();
	}

	@Override
	protected final File _getFilesDirectory() {
		final Activity activity = ActivityRegistry.getCurrentInstance();

		return activity.getExternalFilesDir(null);
	}

	@Override
	protected final File _getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	@Override
	protected final File _getExternalStoragePublicDirectory(final PublicDirectoryType publicDirectory) {
		// The enum constant's name is passed on as the directory type string, so Pictures asks for
		// "Pictures".
		return Environment.getExternalStoragePublicDirectory(publicDirectory.name());
	}

	@Override
	protected final List<File> _getAllExternalStorageDirectories() {
		final List<File> ret = new LinkedList<File>();
		// Primary external storage comes first, fetched through the static EnvironmentFactory
		// method and so through IMPL; readable mounted drives follow in provider order, with no
		// duplicate check against it.
		ret.add(getExternalStorageDirectory());

		for (final String drive : MountedDriveProvider.Factory.loadMountedDrives()) {
			final File file = new File(drive);
			if (!(file.exists() && file.isDirectory() && file.canRead())) {
				continue;
			}

			ret.add(file);
		}

		return ret;
	}

	@Override
	protected final File _getNativeLibrary(final String libraryName) {
		// The library file name only gets a ".so" suffix, so "foo" becomes
		// <nativeLibraryDir>/foo.so; the file is not checked for existence.
		return new File(ActivityRegistry.getCurrentInstance().getApplicationInfo().nativeLibraryDir + "/"
				+ libraryName + ".so");
	}

	@Override
	protected final InputStream _openContentStream(final String contentUri) throws FileNotFoundException {
		final Activity activity = ActivityRegistry.getCurrentInstance();
		final ContentResolver cr = activity.getContentResolver();

		return cr.openInputStream(Uri.parse(contentUri));
	}

	@Override
	protected final void _addActivityStateListener(final ActivityStateListener listener) {
		ActivityRegistry.getCurrentInstance();
		CCPSActivity.addActivityStateListener(listener);
	}

	@Override
	protected final void _removeActivityStateListener(final ActivityStateListener listener) {
		CCPSActivity.removeActivityStateListener(listener);
	}

	@Override
	protected final void _lockScreenOrientation() {
		final Activity activity = ActivityRegistry.getCurrentInstance();

		// Only landscape and portrait configurations are pinned; any other value leaves the
		// requested orientation unchanged.
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// Below API level 8 the display rotation is not consulted and plain landscape is
				// requested.
				if (Build.VERSION.SDK_INT < 8) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
					// Rotations 0 and 90 keep normal landscape, while 180 and 270 choose reverse
					// landscape; for example a landscape configuration at ROTATION_270 locks to
					// SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
					if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
				}
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (Build.VERSION.SDK_INT < 8) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
					// For portrait the pairing differs: rotations 0 and 270 keep normal portrait,
					// while 90 and 180 request reverse portrait.
					if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270)) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected final void _unlockScreenOrientation() {
		final Activity activity = ActivityRegistry.getCurrentInstance();
		// Unspecified hands orientation back to the system, undoing any lock requested above.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected final boolean _isOrientationLandscape() {
		final Activity activity = ActivityRegistry.getCurrentInstance();

		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@ScriptCallable
	public static void scanFileToWorkAroundAndroidBug(final File file) {
		// Directories are walked depth first: each child is scanned recursively and then the
		// directory path itself goes to the scanner. An empty directory returns without being
		// scanned.
		if (file.isDirectory()) {
			if (file.listFiles().length > 0) {
				for (final File f : file.listFiles()) {
					scanFileToWorkAroundAndroidBug(f);
				}
			} else {
				return;
			}
		}

		// No MIME types or completion callback are given, so the scan request is fired and not
		// awaited.
		MediaScannerConnection.scanFile(ActivityRegistry.getCurrentInstance().getApplicationContext(),
				new String[] {file.getAbsolutePath()}, null, null);
	}

	@Override
	protected final String _getApplicationName() {
		return I18NFactory.getI18NString("app_name");
	}
}
