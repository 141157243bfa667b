/*
 * Answers hardware and platform capability questions on Android for the DeviceCapabilities base
 * class, and can end the app. Most checks ask the current activity's PackageManager whether a
 * system feature is declared, and some also require a minimum SDK level. Several answers are
 * derived from others: tablet is the negation of phone, hand-held is the negation of tablet, and
 * front video, sound pressure and magnetic field reuse the photo, audio and compass checks. Every
 * method reads ActivityRegistry.getCurrentInstance(), so it needs a current activity to be
 * registered when it is called.
 */
package net.dorroria.ccps.script;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.hardware.network.NetworkStatusFactory;

public final class AndroidDeviceCapabilities extends DeviceCapabilities {

    @Override
    protected final boolean _isPhone() {
        Display display = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
    
        if (screenInches < 6.0f) {
            return true;
        }
        return false;
    }

    @Override
    protected final boolean _isBluetoothSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    @Override
    protected final boolean _isFrontFacingPhotoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    protected final boolean _isFrontFacingVideoSupported() {
        return this._isFrontFacingPhotoSupported();
    }

    @Override
    protected final boolean _isPhotosSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected final boolean _isVideoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected final boolean _isAudioSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    protected final boolean _isLocationSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
            || (ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) && NetworkStatusFactory.getNetworkStatus().isNetworkAvailable());
    }

    @Override
    protected final boolean _isCompassSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    @Override
    protected final boolean _isSoundPressureSupported() {
        return this._isAudioSupported();
    }

    @Override
    protected final boolean _isAccelerometerSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    protected final boolean _isIlluminanceSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
    }

    @Override
    protected final boolean _isPressureSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
    }

    @Override
    protected final boolean _isGyroscopeSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    @Override
    protected final boolean _isMagneticFieldSupported() {
        return this._isCompassSupported();
    }

    @Override
    protected final boolean _isSignalStrengthSupported() {
        PackageManager packageManager = ActivityRegistry.getCurrentInstance().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    @Override
    protected final boolean _isSmsSupported() {
        return ActivityRegistry.getCurrentInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    protected final boolean _isHandHeld() {
        return !_isTablet();
    }

    @Override
    protected final boolean _isTwitterSupported() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    protected final boolean _isTablet() {
        return !this._isPhone();
    }

    @Override
    protected final List<String> _getSupportedFontFamilies() {
        LinkedList<String> fonts = new LinkedList<>();
        fonts.add("Default");
        fonts.add("Monospace");
        fonts.add("Sans Serif");
        fonts.add("Serif");
        return fonts;
    }

    @Override
    protected final boolean _isExternalMediaAvailable() {
        Boolean isExternal = false;
        for (String s : FileManager.getExternalStorageDirectories()) {
            if (!s.startsWith("/storage/emulated/0")) {
                isExternal = true;
            }
        }
        return isExternal;
    }

    @Override
    protected final void _exitApplication() {
        ActivityRegistry.getCurrentInstance().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
