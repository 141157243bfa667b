/*
 * Script-facing capability queries routed through a single platform implementation held in IMPL.
 * Most public static methods forward to a matching protected abstract hook that a subclass
 * supplies, while a few return fixed answers or combine other queries. IMPL starts null, so a
 * subclass instance must be assigned to it before any forwarding method is called.
 */
package net.dorroria.ccps.script;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.hardware.location.gpx.GPXMockLocator;

public abstract class DeviceCapabilities {

	/**
	 * This is the shared platform implementation; every forwarding call dereferences it, so it has
	 * to be assigned before scripts query capabilities.
	 */
	public static DeviceCapabilities IMPL = null;

	@ScriptCallable
	public static boolean isPhone() {
		return IMPL._isPhone();

	}

	@ScriptCallable
	public static boolean isBluetoothSupported() {
		return IMPL._isBluetoothSupported();
	}

	@ScriptCallable
	public static boolean isFrontFacingPhotoSupported() {
		return IMPL._isFrontFacingPhotoSupported();
	}

	@ScriptCallable
	public static boolean isFrontFacingVideoSupported() {
		return IMPL._isFrontFacingVideoSupported();
	}

	@ScriptCallable
	public static boolean isPhotosSupported() {
		return IMPL._isPhotosSupported();
	}

	@ScriptCallable
	public static boolean isVideoSupported() {
		return IMPL._isVideoSupported();
	}

	@ScriptCallable
	public static boolean isAudioSupported() {
		return IMPL._isAudioSupported();
	}

	@ScriptCallable
	public static boolean isLocationSupported() {
		// A GPX mock locator counts as location support on its own, and the platform hook is then
		// not consulted, because || short-circuits.
		return (LocatorFactory.getLocator() instanceof GPXMockLocator) || IMPL._isLocationSupported();
	}

	@ScriptCallable
	public static boolean isCompassSupported() {
		return IMPL._isCompassSupported();
	}

	@ScriptCallable
	public static boolean isSoundPressureSupported() {
		return IMPL._isSoundPressureSupported();
	}

	@ScriptCallable
	public static boolean isAccelerometerSupported() {
		return IMPL._isAccelerometerSupported();
	}

	@ScriptCallable
	public static boolean isIlluminanceSupported() {
		return IMPL._isIlluminanceSupported();
	}

	@ScriptCallable
	public static boolean isPressureSupported() {
		return IMPL._isPressureSupported();
	}

	@ScriptCallable
	public static boolean isGyroscopeSupported() {
		return IMPL._isGyroscopeSupported();
	}

	@ScriptCallable
	public static boolean isMagneticFieldSupported() {
		return IMPL._isMagneticFieldSupported();
	}

	@ScriptCallable
	public static boolean isSignalStrengthSupported() {
		return IMPL._isSignalStrengthSupported();
	}

	@ScriptCallable
	public static boolean isSmsSupported() {
		return IMPL._isSmsSupported();
	}

	/**
	 * These answers are fixed here rather than by the platform: manual photo capture is reported
	 * as supported and manual video capture, below, as unsupported.
	 */
	@ScriptCallable
	public static boolean isManualPhotoCaptureSupported() {
		return true;
	}

	@ScriptCallable
	public static boolean isManualVideoCaptureSupported() {
		return false;
	}

	@ScriptCallable
	public static boolean isMediaCaptureSupported() {
		// True if any of photo, video or audio is supported, checked in that order and stopping at
		// the first true.
		return isPhotosSupported() || isVideoSupported() || isAudioSupported();
	}

	@ScriptCallable
	public static boolean isHandHeld() {
		return IMPL._isHandHeld();
	}

	@ScriptCallable
	public static boolean isTwitterSupported() {
		return IMPL._isTwitterSupported();
	}

	@ScriptCallable
	public static boolean isTablet() {
		return IMPL._isTablet();
	}

	@ScriptCallable
	public static boolean isSatelliteMapSupported() {
		// Returned as a constant without asking IMPL.
		return true;
	}

	/**
	 * Platform identity is hard-coded: isIOS and isDesktop report false and isAndroid reports
	 * true, independent of IMPL.
	 */
	@ScriptCallable
	public static boolean isIOS() {
		return false;
	}

	@ScriptCallable
	public static boolean isAndroid() {
		return true;
	}

	@ScriptCallable
	public static boolean isDesktop() {
		return false;
	}

	@ScriptCallable
	public static boolean isVibrationSupported() {
		// Vibration is likewise reported as always supported, without consulting IMPL.
		return true;
	}

	@ScriptCallable
	public static List<String> getSupportedFontFamilies() {
		return IMPL._getSupportedFontFamilies();
	}
	
	@ScriptCallable
	public static boolean isExternalMediaAvailable() {
		return IMPL._isExternalMediaAvailable();
	}

	@ScriptCallable
	public static void exitApplication() {
		IMPL._exitApplication();
	}

	/**
	 * Each hook below is called by the public static method of the matching name, so a new
	 * capability needs both a hook and a forwarding method.
	 */
	protected abstract boolean _isPhone();

	protected abstract boolean _isTablet();

	protected abstract boolean _isSignalStrengthSupported();

	protected abstract boolean _isSmsSupported();

	protected abstract boolean _isTwitterSupported();

	protected abstract boolean _isCompassSupported();

	protected abstract boolean _isMagneticFieldSupported();

	protected abstract boolean _isPressureSupported();

	protected abstract boolean _isIlluminanceSupported();

	protected abstract boolean _isBluetoothSupported();

	protected abstract boolean _isSoundPressureSupported();

	protected abstract boolean _isAccelerometerSupported();

	protected abstract boolean _isGyroscopeSupported();

	/**
	 * Consulted only when the current locator is not a GPX mock locator.
	 */
	protected abstract boolean _isLocationSupported();

	/**
	 * Also reached indirectly through isMediaCaptureSupported, together with the video and audio
	 * hooks.
	 */
	protected abstract boolean _isPhotosSupported();

	protected abstract boolean _isFrontFacingPhotoSupported();

	protected abstract boolean _isVideoSupported();

	protected abstract boolean _isFrontFacingVideoSupported();

	protected abstract boolean _isAudioSupported();

	protected abstract boolean _isHandHeld();

	protected abstract List<String> _getSupportedFontFamilies();

	protected abstract void _exitApplication();
	
	protected abstract boolean _isExternalMediaAvailable();

}
