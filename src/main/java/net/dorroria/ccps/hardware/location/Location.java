package net.dorroria.ccps.hardware.location;

/**
 * Location information for the device.
 */
public interface Location {

    float getAccuracy();

    double getAltitude();

    float getBearing();

    float getBearing(Float azimuth);

    double getLatitude();

    double getLongitude();

    String getProvider();

    float getSpeed();

    /**
     * isBetterLocation resets future timestamps through setTime, so getTime must return the last
     * value set.
     */
    long getTime();

    // overrides the time of this location fix
    void setTime(long now);

    float getTrueNorthBearing();

    void setTrueNorthBearing(float trueNorthBearing);

}
