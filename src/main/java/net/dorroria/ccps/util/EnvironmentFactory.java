/*
 * Gives the rest of the program static access to device, storage, content, activity-listener and
 * orientation services. Each static method forwards to the matching protected hook of the instance
 * held in IMPL. IMPL starts null and must be assigned a concrete subclass before any static method
 * is called, or the call fails with a NullPointerException. Subclasses supply platform behaviour
 * by implementing every abstract underscore-prefixed hook.
 */
package net.dorroria.ccps.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.DeviceInfo;

public abstract class EnvironmentFactory {

	/**
	 * The Android implementation passes the constant name on as the directory type, so renaming a
	 * constant changes which folder is requested.
	 */
	public enum PublicDirectoryType {
		Documents, Pictures, Downloads, Music, Movies;
	}

	private static String applicationName = null;

	/**
	 * Read on every static call, so replacing it switches all later calls to the new
	 * implementation.
	 */
	public static EnvironmentFactory IMPL = null;

	public static DeviceInfo getDeviceInfo() {
		return IMPL._getDeviceInfo();
	}

	public static File getCacheDirectory() {
		return IMPL._getCacheDirectory();
	}

	public static File getFilesDirectory() {
		return IMPL._getFilesDirectory();
	}

	@ScriptCallable
	public static File getExternalStorageDirectory() {
		return IMPL._getExternalStorageDirectory();
	}

	public static List<File> getAllExternalStorageDirectories() {
		return IMPL._getAllExternalStorageDirectories();
	}

	@ScriptCallable
	public static File getExternalStoragePublicDirectory(final String publicDirectory) {
		// valueOf needs an exact, case-sensitive constant name: "Pictures" works, "pictures"
		// throws IllegalArgumentException and null throws NullPointerException.
		return IMPL._getExternalStoragePublicDirectory(PublicDirectoryType.valueOf(publicDirectory));
	}

	public static File getExternalStoragePublicDirectory(final PublicDirectoryType publicDirectory) {
		return IMPL._getExternalStoragePublicDirectory(publicDirectory);
	}

	public static File getNativeLibrary(final String libraryName) {
		return IMPL._getNativeLibrary(libraryName);
	}

	public static InputStream openContentStream(final String contentUri) throws FileNotFoundException {
		return IMPL._openContentStream(contentUri);
	}

	public static void addActivityStateListener(final ActivityStateListener listener) {
		IMPL._addActivityStateListener(listener);
	}

	public static void removeActivityStateListener(final ActivityStateListener listener) {
		IMPL._removeActivityStateListener(listener);
	}

	public static void lockScreenOrientation() {
		IMPL._lockScreenOrientation();
	}

	public static void unlockScreenOrientation() {
		IMPL._unlockScreenOrientation();
	}

	public static boolean isOrientationLandscape() {
		return IMPL._isOrientationLandscape();
	}

	public static boolean isOrientationPortrait() {
		// Portrait is simply not landscape, so any configuration the hook does not report as
		// landscape counts as portrait.
		return !IMPL._isOrientationLandscape();
	}

	@ScriptCallable
	public static String getApplicationName() {
		return IMPL._getApplicationName();
	}


	/**
	 * Each hook below backs the static method of the same name without the underscore.
	 */
	protected abstract DeviceInfo _getDeviceInfo();

	protected abstract File _getCacheDirectory();

	protected abstract File _getFilesDirectory();

	protected abstract File _getExternalStorageDirectory();

	protected abstract List<File> _getAllExternalStorageDirectories();

	protected abstract File _getExternalStoragePublicDirectory(final PublicDirectoryType publicDirectory);

	protected abstract File _getNativeLibrary(final String libraryName);

	protected abstract InputStream _openContentStream(final String contentUri) throws FileNotFoundException;

	protected abstract void _addActivityStateListener(final ActivityStateListener listener);

	protected abstract void _removeActivityStateListener(final ActivityStateListener listener);

	protected abstract void _lockScreenOrientation();

	protected abstract void _unlockScreenOrientation();

	protected abstract boolean _isOrientationLandscape();

	protected abstract String _getApplicationName();
}
