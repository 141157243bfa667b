package net.dorroria.ccps.hardware.location;

/**
 * Told each new best location of a Locator it subscribed to (Locator.requestUpdates).
 */
public interface LocationUpdatedListener {
    void locationUpdated(Location location);
}
