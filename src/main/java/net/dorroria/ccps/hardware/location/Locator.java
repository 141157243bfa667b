package net.dorroria.ccps.hardware.location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Abstract class for retrieval and monitoring changes to location on the device.
 * Concrete implementations of this class are location provider specific.
 */
public abstract class Locator {

    /**
     * Logger
     */
    protected static final Logger LOG = LoggerFactory.IMPL;

    /**
     * List of currently subscribed Location listeners
     */
    protected List<LocationUpdatedListener> locationUpdatedListeners = new ArrayList<LocationUpdatedListener>();
    /**
     * Guarded by locking the list itself, whereas locationUpdatedListeners is guarded by this.
     */
    protected List<AzimuthUpdatedListener> azimuthUpdatedListeners = new ArrayList<AzimuthUpdatedListener>();

    /**
     * Boolean if we should receive updates while the application is running in the background
     */
    protected boolean allowBackgroundOperation = false;

    @ScriptCallable
    public static Locator getInstance() {
        return LocatorFactory.getLocator();
    }

    @ScriptCallable
    public static Point getUserLocation() {
        Location location = getInstance().getBestKnownLocation();

        if (location != null) {
            // Point takes x then y, so longitude comes first. Returns null while no location is
            // known.
            return new Point(SRS.EPSG4326, location.getLongitude(), location.getLatitude());
        } else {
            return null;
        }
    }

    public abstract Location getBestKnownLocation();

    @ScriptCallable
    public abstract void setManualLocation(Location location);

    @ScriptCallable
    public abstract void startLocator(String accuracyLevel);

    /**
     * Subscribes a listener to location updates.
     */
    @ScriptCallable
    public void requestUpdates(LocationUpdatedListener locationUpdatedListener) {
        synchronized (this) {
            locationUpdatedListeners.add(locationUpdatedListener);
        }
    }

    @ScriptCallable
    public void removeUpdates(LocationUpdatedListener locationUpdatedListener) {
        synchronized (this) {
            locationUpdatedListeners.remove(locationUpdatedListener);
        }
    }

    public void requestAzimuthUpdates(AzimuthUpdatedListener azimuthUpdatedListener) {
        synchronized (azimuthUpdatedListeners) {
            azimuthUpdatedListeners.add(azimuthUpdatedListener);
        }
    }

    public void removeAzimuthUpdates(AzimuthUpdatedListener azimuthUpdatedListener) {
        synchronized (azimuthUpdatedListeners) {
            azimuthUpdatedListeners.remove(azimuthUpdatedListener);
        }
    }


    /**
     * This is a flag that can be set by Script Code to allow or disallow background operation of this
     * controller.
     *
     * @param allowBackgroundOperation
     */
    @ScriptCallable
    public void setAllowBackgroundOperation(Boolean allowBackgroundOperation) {
        this.allowBackgroundOperation = allowBackgroundOperation;
    }

    /**
     * Core algorithm to determine if location is better than the best known location
     *
     * @param location            Location in question
     * @param currentBestLocation Best known location
     * @param allowFuture         If a location with a time in the future is accepted (its time set to now)
     * @return True if location is better than the best known location
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation, boolean allowFuture) {

        // Checked before location, so a null location still wins over a null best.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        //If this location is null then that is obviously not better
        if (location == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        // A location with a time in the future is either rejected or has its time set to now
        if (location.getTime() > currentTime) {
            // A clamped future fix then competes as if taken now. setTime changes the caller's
            // object.
            if (!allowFuture) {
                LOG.warn(Locator.class, "Location time was in the future(" + new Date(location.getTime()) + "), ignoring!");
                return false;
            } else {
                location.setTime(currentTime);
            }
        }

        // if the best known location has a future time, replace it
        if (currentBestLocation.getTime() > currentTime) {
            // A future-dated best would otherwise beat every real fix on time.
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Two minutes is 120000 ms. A fix 3 minutes newer wins whatever its accuracy, and one 3
        // minutes older always loses.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2; // 2 minutes
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2; // 2 minutes
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        String provider = location.getProvider();
        String currentBestLocationProvider = currentBestLocation.getProvider();
        // Two null providers count as the same provider.
        boolean isFromSameProvider = provider == null ? currentBestLocationProvider == null : provider.equals(currentBestLocationProvider);

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Notification that the application should forget the location.
     */
    @ScriptCallable
    public abstract void forgetLocation();
}
