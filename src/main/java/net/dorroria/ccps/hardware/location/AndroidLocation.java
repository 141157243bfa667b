package net.dorroria.ccps.hardware.location;

import android.hardware.GeomagneticField;
import android.view.Display;
import android.view.Surface;

import net.dorroria.ccps.ActivityRegistry;

/**
 * Android Location Adapter class
 */
public final class AndroidLocation implements Location {
    /**
     * The platform fix is held by reference, so setTime changes the wrapped object itself.
     */
    private android.location.Location location;

    /**
     * Only stored here and never computed; it stays 0 until setTrueNorthBearing is called.
     */
    private float trueNorthBearing;

    protected AndroidLocation(android.location.Location location) {
        this.location = location;
    }

    @Override
    public final float getAccuracy() {
        return location.getAccuracy();
    }

    @Override
    public final double getAltitude() {
        return location.getAltitude();
    }

    @Override
    public final float getBearing() {
        return location.getBearing();
    }

    /**
     * Returns the GPS bearing while moving, otherwise the given compass azimuth corrected
     * for display rotation and magnetic declination (0 if no azimuth is given).
     */
    @Override
    public final float getBearing(Float azimuth) {
        //If the location has a bearing and a speed greater than zero
        if (location.hasBearing() && location.hasSpeed() && location.getSpeed() > 0) {
            //Just use the bearing calculated by the GPS
            azimuth = location.getBearing();
        } else {
            //Otherwise, adjust the azimuth to true north, and use what the compass records for the rest
            if (azimuth != null) {
                //Resolve device orientation, adjust azimuth to match based on device rotation
                Display display = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay();
                // Display rotation is added as a quarter-turn offset, and ROTATION_0 adds nothing.
                // Example: azimuth 10 with ROTATION_90 becomes 100.
                if (display.getRotation() == Surface.ROTATION_90) {
                    azimuth += 90;
                } else if (display.getRotation() == Surface.ROTATION_180) {
                    azimuth += 180;
                } else if (display.getRotation() == Surface.ROTATION_270) {
                    azimuth += 270;
                }

                //Adjust azimuth for true north and current location
                GeomagneticField geoField = new GeomagneticField(Double
                    .valueOf(location.getLatitude()).floatValue(), Double
                    .valueOf(location.getLongitude()).floatValue(), Double
                    .valueOf(location.getAltitude()).floatValue(), System
                    .currentTimeMillis());
                // Declination is added to turn a magnetic heading into a true one, e.g. 100 with a
                // declination of -20 gives 80. The field uses the fix position but the current
                // clock, not the fix time.
                azimuth += geoField.getDeclination();
            }
        }
        // Azimuth can only be null here when not moving and none was passed in, which yields 0.
        return (azimuth == null) ? 0.0f : azimuth.floatValue();
    }

    @Override
    public final double getLatitude() {
        return location.getLatitude();
    }

    @Override
    public final double getLongitude() {
        return location.getLongitude();
    }

    @Override
    public final String getProvider() {
        return location.getProvider();
    }

    @Override
    public final float getSpeed() {
        return location.getSpeed();
    }

    @Override
    public final long getTime() {
        return location.getTime();
    }

    @Override
    public final void setTime(long now) {
        location.setTime(now);
    }

    @Override
    public final float getTrueNorthBearing() {
        return trueNorthBearing;
    }

    @Override
    public final void setTrueNorthBearing(float trueNorthBearing) {
        this.trueNorthBearing = trueNorthBearing;
    }
}
