/*
 * Turns accelerometer and magnetometer readings into a compass azimuth, and keeps the latest
 * location so that azimuth can also be given against true north. Call start() to register for
 * sensor and location updates and stop() to unregister. The sensor callbacks write the last
 * readings and the azimuth, and the getters read them. Until both sensors have reported and a
 * rotation matrix has been computed, azimuth stays null and both getters return null.
 */
package net.dorroria.ccps.media.v2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.hardware.location.AndroidLocator;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.LocationUpdatedListener;

public final class HeadingListener implements SensorEventListener, LocationUpdatedListener {
    /**
     * Reused buffers: a 3x3 rotation matrix in row-major order, and azimuth, pitch and roll in
     * radians.
     */
    private float[] rotation = new float[9];
    private float[] orientation = new float[3];
    /**
     * Each stays null until its sensor first reports.
     */
    private float[] lastAccelerometer;
    private float[] lastMagnetometer;

    /**
     * Degrees in the range -180 to 180, from the radian azimuth that getOrientation returns.
     */
    private Float azimuth;
    private Location location;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private AndroidLocator locator;

    public HeadingListener() {
        sensorManager = (SensorManager) ActivityRegistry.getCurrentInstance().getSystemService(ActivityRegistry.getCurrentInstance().SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        locator = new AndroidLocator();
    }

    public final void start() {
        // Both sensors report at the game rate, so the azimuth follows the device closely.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        // Registers this object for locationUpdated before the locator starts, so the first fix is
        // received.
        locator.requestUpdates(this);
        locator.startLocator(AndroidLocator.Accuracy.HIGH);

    }

    public final void stop() {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);

        locator.removeUpdates(this);
        locator.stopLocator();
    }

    public final void onSensorChanged(SensorEvent event) {
        // captures rotation from sensor:
        if(event.sensor == accelerometer) {
            if(lastAccelerometer == null) {
                lastAccelerometer = new float[3];
            }
            // The values are copied out because the framework may reuse the event's array.
            System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
        } else if(event.sensor == magnetometer) {
            if(lastMagnetometer == null) {
                lastMagnetometer = new float[3];
            }
            System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
        }

        // getRotationMatrix returns false when it cannot compute a matrix; in that case the
        // previous azimuth is kept.
        if (lastAccelerometer != null && lastMagnetometer != null
                && SensorManager.getRotationMatrix(rotation, null, lastAccelerometer, lastMagnetometer)) {
            SensorManager.getOrientation(rotation, orientation);
            azimuth = (float) Math.toDegrees(orientation[0]);
        }
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public final void locationUpdated(Location loc) {
        location = loc;
    }

    /**
     * Adds the display rotation to the azimuth and wraps the sum into 0 to 360. For example, 170
     * with ROTATION_270 gives 440, and (440 + 360) % 360 = 80.
     */
    public final Float getMagneticNorth() {
        if(azimuth == null) {
            return null;
        } else {
            float retval = azimuth;
            Display display = ActivityRegistry.getCurrentInstance().getWindowManager().getDefaultDisplay();
            if (display.getRotation() == Surface.ROTATION_90) {
                //landscape
                retval += 90.0f;
            } else if(display.getRotation() == Surface.ROTATION_180) {
                retval += 180.0f;
            } else if(display.getRotation() == Surface.ROTATION_270) {
                retval += 270.0f;
            }
            // Keeps the result non-negative. For example, -90 with no rotation becomes 270.
            retval = (retval + 360f) % 360;
            return retval;
        }
    }

    public final Float getTrueNorth() {
        if (location == null || azimuth == null) {
            return null;
        } else {
            // Uses the raw azimuth, without the display-rotation offset that getMagneticNorth
            // adds.
            return (location.getBearing(azimuth) + 360) % 360;
        }
    }

}
