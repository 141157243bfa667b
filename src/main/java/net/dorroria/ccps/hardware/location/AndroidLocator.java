/*
 * Tracks the device position through Android's LocationManager and the compass azimuth through the
 * orientation sensor, and passes each to the listener lists kept by Locator. startLocator picks an
 * Accuracy and queues a Task. On the UI thread, that task stops any previous run, asks the user to
 * turn on location services when both providers are off, and registers for updates on a dedicated
 * HandlerThread. Each fix must pass isBetterLocation before it becomes bestKnownLocation and is
 * sent to listeners. For modes with a sleep time, a good-enough fix or the max-lock timer stops
 * the providers, and a sleep timer starts them again later.
 */
package net.dorroria.ccps.hardware.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSThreadFactory;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.tasks.Task;
import net.dorroria.ccps.tasks.TaskBoss;

public class AndroidLocator extends Locator implements SensorEventListener, LocationListener {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Set from the last-known fixes in the constructor. It is replaced only when isBetterLocation
     * prefers the new fix, and forgetLocation sets it back to null.
     */
    private Location bestKnownLocation = null;
    /**
     * Fetched lazily through getLocationManager. stopLocator reads the field directly and skips
     * removing updates while it is still null.
     */
    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * The orientation sensor, obtained together with sensorManager on the first azimuth
     * subscription.
     */
    private Sensor sensor;
    /**
     * Fires shutdownAndSleep when the max lock time passes without a good enough fix. A new
     * executor is created on each start of a mode that has a sleep time.
     */
    private ScheduledExecutorService maxLockWaitTimer;
    /**
     * Calls startLocator again once the sleep time has passed. It is replaced on each
     * shutdownAndSleep.
     */
    private ScheduledExecutorService locatorSleepTimer;
    /**
     * Mode of the current run. It stays null until startLocator is first called. The provider
     * callbacks and the sleep timer restart with this same mode.
     */
    private Accuracy usedAccuracy = null;
    private HandlerThread sensorHandlerThread;
    /**
     * Location callbacks run on this thread's looper. Each start creates a new thread, and
     * stopLocator quits the old one.
     */
    private HandlerThread locationHandlerThread;
    /**
     * Kept so that a repeated start can dismiss the old dialog before it shows a new one.
     */
    private AlertDialog alertDialog = null;
    /**
     * Cleared when the user answers No, so later starts with both providers off show no dialog.
     */
    boolean showWarning = true;

    /**
     * These two monitors guard the creation and shutdown of the two executors. The UI thread, the
     * location thread and the timer threads all reach that code.
     */
    private Object maxLockWaitLock = new Object();
    private Object locatorSleepLock = new Object();

    /**
     * Initializes the best known location from the last known GPS and network locations.
     */
    public AndroidLocator() {
        android.location.Location andGPSLoc = null;
        try {
            // Any failure to read the last-known fix is logged and treated as having no fix; the
            // same holds for the network read below.
            andGPSLoc = getLocationManager().getLastKnownLocation(
                LocationManager.GPS_PROVIDER);
        } catch (Throwable t) {
            LOG.error(AndroidLocator.class, t.getMessage(), t);
        }

        Location gpsLocation = null;
        if (andGPSLoc != null) {
            gpsLocation = new AndroidLocation(andGPSLoc);
        }

        android.location.Location andNetLoc = null;
        try {
            andNetLoc = getLocationManager().getLastKnownLocation(
                LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) {
            LOG.error(AndroidLocator.class, t.getMessage(), t);
        }

        Location networkLocation = null;
        if (andNetLoc != null) {
            networkLocation = new AndroidLocation(andNetLoc);
        }

        // If there is no network fix, the GPS fix wins, even when it is null too; if there is no
        // GPS fix, the network fix wins. allowFuture is false, so a GPS fix dated in the future
        // loses. Example: a GPS fix 3 minutes newer than the network fix counts as significantly
        // newer, so GPS is kept.
        if (isBetterLocation(gpsLocation, networkLocation, false)) {
            bestKnownLocation = gpsLocation;
        } else {
            bestKnownLocation = networkLocation;
        }
    }

    /**
     * Looks up the service from the current activity on the first call and reuses it afterwards.
     */
    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) ActivityRegistry.getCurrentInstance().getSystemService(
                Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    @Override
    public final Location getBestKnownLocation() {
        return bestKnownLocation;
    }

    @Override
    @ScriptCallable
    public void setManualLocation(Location location) {
        // Because the argument is a Location, this calls the private overload. A manual fix
        // therefore skips the sleep check but must still pass isBetterLocation against the best
        // known location.
        onLocationChanged(location);
    }

    // ============ LocationManager Callback =====//
    @Override
    public void onLocationChanged(android.location.Location location) {
        //Checks if it can / should shut down
        if (usedAccuracy.getSleepTime() > 0) {
            float preferredAccuracy = usedAccuracy.getPreferredAccuracy();
            //Time elapsed since the location was found
            long timeInterval = System.currentTimeMillis() - location.getTime();

            // Example for MEDIUM: a 30 m fix that is 5 s old passes (30 <= 50 and 5000 < 30000),
            // so the locator sleeps for 120000 ms. A 60 m fix leaves it running. HIGH has a sleep
            // time of zero and never reaches this check.
            if (location.getAccuracy() <= preferredAccuracy
                && timeInterval < usedAccuracy.getMaxLockTime()) {
                //Shut Down To Sleep
                LOG.debug(Locator.class,
                    "Preferred accuracy found. Shutting Down To Sleep.");
                shutdownAndSleep();
            }
        }

        // The fix that caused the sleep is still wrapped and offered to listeners after the
        // providers have stopped.
        onLocationChanged(new AndroidLocation(location));
    }

    private void onLocationChanged(Location location) {
        // Create a copy to avoid ConcurrentModifications
        List<LocationUpdatedListener> listeners = new LinkedList<LocationUpdatedListener>();
        // This is the same lock Locator takes in requestUpdates and removeUpdates. The check and
        // the update of the best location happen under it; iterating the copy outside it lets a
        // listener subscribe or unsubscribe while being notified.
        synchronized (this) {
            // allowFuture is true here, so a fix dated ahead of the clock has its time set to now
            // and is then judged normally.
            if (!isBetterLocation(location, bestKnownLocation, true)) {
                return;
            }
            bestKnownLocation = location;
            listeners.addAll(locationUpdatedListeners);
        }

        // Iterate over listeners
        for (LocationUpdatedListener listener : listeners) {
            // Listeners run on the calling thread: the location handler thread for provider fixes,
            // or the caller of setManualLocation.
            listener.locationUpdated(location);
        }
    }

    /**
     * Allows you to subscribe to azimuth changes through the Sensor Manager.
     */
    @Override
    public final void requestAzimuthUpdates(AzimuthUpdatedListener azimuthUpdatedListener) {
        // The superclass adds the listener under the list's lock, so the size check below already
        // counts it.
        super.requestAzimuthUpdates(azimuthUpdatedListener);

        /**
         * This section should be synced in order to ensure a single instance of
         * sensorManager is created throughout the application
         **/
        synchronized (AndroidLocator.class) {
            // Created once under the class lock and shared by later subscriptions.
            if (sensorManager == null) {
                sensorManager = (SensorManager) ActivityRegistry.getCurrentInstance().getSystemService(
                    Context.SENSOR_SERVICE);

                // Orientation sensor used to collect the user's azimuth
                sensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }

            /**
             * Register with the sensor manager only when the first listener is added
             **/
            if (azimuthUpdatedListeners.size() == 1) {
                /***
                 * This handler thread runs sensor updating logic on a
                 * background Thread
                 **/
                sensorHandlerThread = new HandlerThread("SensorHandlerThread");
                sensorHandlerThread.start();

                // Sensor events are delivered on this thread's looper, so onSensorChanged runs
                // there rather than on the UI thread.
                Handler handler = new Handler(sensorHandlerThread.getLooper());

                // Registration happens only when the count goes from zero to one. Later
                // subscribers just join the list.
                sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL, handler);
            }
        }
    }

    @Override
    public final void removeAzimuthUpdates(AzimuthUpdatedListener azimuthUpdatedListener) {
        super.removeAzimuthUpdates(azimuthUpdatedListener);

        synchronized (AndroidLocator.class) {
            // The listener is unregistered and the thread stopped once the last subscriber has
            // left. A later request then registers again with a new thread.
            if (azimuthUpdatedListeners.isEmpty()) {
                sensorManager.unregisterListener(this, sensor);

                if (sensorHandlerThread != null && sensorHandlerThread.isAlive()) {
                    sensorHandlerThread.quit();
                }
            }
        }
    }

    // ============ SensorManager Callback ================ //
    @Override
    public void onSensorChanged(SensorEvent event) {
        float fetchedAzimuth;
        float[] sensorValues = event.values;
        if (sensorValues != null && sensorValues.length > 0) {
            // For the orientation sensor, values[0] is the azimuth in degrees. Events with no
            // values are dropped.
            fetchedAzimuth = sensorValues[0];
        } else {
            return;
        }

        /**
         * Synchronized to guard the listener list against concurrent modification.
         **/
        synchronized (azimuthUpdatedListeners) {
            // This is the same lock that Locator's azimuth add and remove take. A subscribe or
            // unsubscribe from another thread waits until every listener has been called.
            for (AzimuthUpdatedListener listener : azimuthUpdatedListeners) {
                listener.azimuthUpdated(fetchedAzimuth);
            }
        }
    }

    /**
     * Called when the accuracy of a sensor has changed.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any provider change restarts the run with the current mode. The restart checks again
        // which providers are enabled and registers only those.
        startLocator(usedAccuracy);
    }

    @Override
    public void onProviderEnabled(String provider) {
        startLocator(usedAccuracy);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        startLocator(usedAccuracy);
    }

    @Override
    @ScriptCallable
    public void startLocator(String accuracy) {
        // The string must match a constant name exactly, such as "HIGH". An unknown name makes
        // valueOf throw IllegalArgumentException.
        startLocator(Accuracy.valueOf(accuracy));
    }

    /**
     * This function starts the Android Locator. Supports three different modes:
     * <p/>
     * HIGH: Starts both GPS and NETWORK providers and keeps them running
     * <p/>
     * MEDIUM (default): Starts both GPS and NETWORK providers, gets location then closes and sleeps for 2 minutes
     * <p/>
     * LOW: Just uses the NETWORK provider, gets location then closes and sleeps for 4 minutes
     */
    public final void startLocator(Accuracy accuracy) {
        // A null accuracy falls back to MEDIUM.
        if (accuracy == null) {
            usedAccuracy = Accuracy.MEDIUM;
        } else {
            usedAccuracy = accuracy;
        }

        LOG.debug(Locator.class, "Started Locator with accuracy of: "
            + usedAccuracy.toString());

        // The start runs as a TaskBoss task. Its suspend stops the locator, and runInBackground
        // reports allowBackgroundOperation at the moment it is asked.
        TaskBoss.getInstance().addTask(new Task("Locator") {
            @Override
            public final void suspend() {
                stopLocator();
            }

            @Override
            public final boolean runInBackground() {
                return allowBackgroundOperation;
            }

            @Override
            public final void run() {
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Stopping first clears the timers, the registrations and the old handler
                        // thread. Restarts from provider callbacks or the sleep timer therefore do
                        // not stack registrations.
                        stopLocator();

                        boolean shouldStartLocator = true;

                        // Both providers disabled: ask the user to enable location services
                        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            shouldStartLocator = false;

                            // Repeated starts replace the dialog rather than pile up new ones.
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }

                            if (showWarning) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    ActivityRegistry.getCurrentInstance());

                                builder.setMessage(
                                    "Your location services are disabled, do you want to enable them?")
                                    .setCancelable(false).setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(final DialogInterface dialog,
                                                                  final int id) {
                                            Intent i = new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            dialog.cancel();
                                            // Yes opens the system location settings screen from
                                            // the current activity.
                                            ActivityRegistry.getCurrentInstance().startActivity(i);
                                        }
                                    })
                                    .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public final void onClick(final DialogInterface dialog,
                                                                      final int id) {
                                                dialog.cancel();
                                                showWarning = false;
                                            }
                                        });

                                alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }

                        // With both providers off, nothing is registered and no timer is set. The
                        // locator stays idle until startLocator is called again.
                        if (!shouldStartLocator) {
                            return;
                        }

                        String[] providers = usedAccuracy.getProviders();

                        /***
                         * This handler thread runs location updating logic on a background Thread
                         **/
                        locationHandlerThread = new HandlerThread(
                            "LocationHandlerThread");
                        locationHandlerThread.start();

                        // Only the mode's providers that are enabled are registered. A minTime and
                        // minDistance of 0 ask for every update, delivered on the handler thread's
                        // looper.
                        for (String provider : providers) {
                            if (getLocationManager().isProviderEnabled(provider)) {
                                getLocationManager().requestLocationUpdates(
                                    provider,
                                    0,
                                    0,
                                    AndroidLocator.this,
                                    locationHandlerThread.getLooper());
                            }
                        }

                        // Schedule when locator should timeout
                        if (usedAccuracy.getSleepTime() > 0 && usedAccuracy.getMaxLockTime() > 0) {
                            // Without a good enough fix within the max lock time (30000 ms for LOW
                            // and MEDIUM), the locator sleeps anyway. HIGH skips this timer and
                            // keeps running until stopped.
                            synchronized (maxLockWaitLock) {
                                maxLockWaitTimer = Executors.newScheduledThreadPool(1,
                                    new CCPSThreadFactory("MaxLocationLockTimer"));

                                maxLockWaitTimer.schedule(new TimerTask() {
                                    @Override
                                    public final void run() {
                                        LOG.debug(Locator.class,
                                            "Max Lock Time Reached. Shutting Down To Sleep. ");

                                        shutdownAndSleep();
                                    }
                                }, usedAccuracy.getMaxLockTime(),
                                    TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                });
            }

            @Override
            public final void clear() {
            }
        });
    }

    /**
     * Stops the Android Locator handlers and all of the various other listeners
     */
    public final void stopLocator() {
        // Each step checks for null or for a live thread first, so stopLocator works before any
        // start and when it is called twice.
        if (maxLockWaitTimer != null) {
            synchronized (maxLockWaitLock) {
                maxLockWaitTimer.shutdownNow();
            }
        }

        if (locatorSleepTimer != null) {
            synchronized (locatorSleepLock) {
                locatorSleepTimer.shutdownNow();
            }
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        if (locationHandlerThread != null && locationHandlerThread.isAlive()) {
            locationHandlerThread.quit();
        }
    }

    /**
     * Clears the best known location, so the next location update will replace it.
     */
    @Override
    @ScriptCallable
    public void forgetLocation() {
        bestKnownLocation = null;
    }

    /**
     * Stops everything, then schedules startLocator with the same mode after the sleep time. For
     * LOW that is 240000 ms.
     */
    private void shutdownAndSleep() {
        // This also shuts down the previous sleep timer, so only the one created below can fire.
        stopLocator();

        synchronized (locatorSleepLock) {
            /** Sleep for given time and then perform locator startup task again **/
            locatorSleepTimer = Executors.newScheduledThreadPool(1,
                new CCPSThreadFactory("Locator Sleep"));

            locatorSleepTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    startLocator(usedAccuracy);
                }
            }, usedAccuracy.getSleepTime(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * For each mode: the providers to register, the sleep time and max lock time in milliseconds,
     * and the accuracy in meters that counts as good enough. A sleep time of zero turns off both
     * the early shutdown and the lock timer.
     */
    public enum Accuracy {
        LOW(new String[]{LocationManager.NETWORK_PROVIDER}, 240000, 30000, 100),
        MEDIUM(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}, 120000, 30000, 50),
        HIGH(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}, 0, 0, 0);

        private String[] providers;
        private long sleepTime, maxLockTime;
        private float preferredAccuracy;

        Accuracy(String[] providers, long sleepTime,
                 long maxLockTime, float preferredAccuracy) {
            this.providers = providers;
            this.sleepTime = sleepTime;
            this.maxLockTime = maxLockTime;
            this.preferredAccuracy = preferredAccuracy;
        }

        public final String[] getProviders() {
            return providers;
        }

        public final long getSleepTime() {
            return sleepTime;
        }

        public final long getMaxLockTime() {
            return maxLockTime;
        }

        public final float getPreferredAccuracy() {
            return preferredAccuracy;
        }
    }
}
