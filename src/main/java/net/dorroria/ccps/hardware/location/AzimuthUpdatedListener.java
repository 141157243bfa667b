package net.dorroria.ccps.hardware.location;

/**
 * Told each new compass azimuth in degrees (Locator.requestAzimuthUpdates).
 */
public interface AzimuthUpdatedListener {
    void azimuthUpdated(float azimuth);
}
