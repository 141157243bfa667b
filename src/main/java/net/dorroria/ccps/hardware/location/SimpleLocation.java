/*
 * Presents a map Point as a fixed Location. Latitude comes from the point's Y and longitude from
 * its X, and the time is taken at creation. Accuracy, altitude, bearings and speed all read as
 * zero.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * This class can be used to provide a static object that functions like a Location limited by the properties
 * present in a point.
 */
public class SimpleLocation implements Location {

    /**
     * Point from which location is simulated.
     */
    private Point point;

    private long timestamp;

    @ScriptCallable
    public static Location from(Point point) {
        return new SimpleLocation(point);
    }

    private SimpleLocation(Point point) {
        this.point = point;
        // The creation time makes the fix count as fresh when isBetterLocation compares it.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final float getAccuracy() {
        // Zero accuracy beats any fix with a positive accuracy. Example: against a 20 m fix,
        // accuracyDelta = (int)(0 - 20) = -20, so the location counts as more accurate.
        return 0;
    }

    @Override
    public final double getAltitude() {
        return 0;
    }

    @Override
    public final float getBearing() {
        return 0;
    }

    @Override
    public final float getBearing(Float azimuth) {
        return 0;
    }

    @Override
    public final double getLatitude() {
        return point.getY();
    }

    @Override
    public final double getLongitude() {
        return point.getX();
    }

    @Override
    public final String getProvider() {
        // A fixed provider name, compared with the best known fix's provider in isBetterLocation.
        return "Manual";
    }

    @Override
    public final float getSpeed() {
        return 0;
    }

    @Override
    public final long getTime() {
        return timestamp;
    }

    @Override
    public final void setTime(long now) {
        // isBetterLocation calls this to move a future timestamp back to now.
        this.timestamp = now;
    }

    @Override
    public final float getTrueNorthBearing() {
        return 0;
    }

    /**
     * The value is discarded, so getTrueNorthBearing always returns 0.
     */
    @Override
    public final void setTrueNorthBearing(float trueNorth) {
    }


}
