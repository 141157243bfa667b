/*
 * Task that subscribes a LocationOverlay to the locator's position and heading updates when it
 * runs, and unsubscribes it from both when suspended.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.tasks.Task;

final class SensorObserverTask extends Task {
    private LocationOverlay locationOverlay;
    private Locator locator;

    public SensorObserverTask(final String name, final LocationOverlay locationOverlay, final Locator locator) {
        super(name);
        this.locationOverlay = locationOverlay;
        this.locator = locator;
    }

    @Override
    public void run() {
        // Both registrations use the same overlay, which implements both listener interfaces.
        locator.requestUpdates(locationOverlay);
        locator.requestAzimuthUpdates(locationOverlay);
    }

    @Override
    public void suspend() {
        // Removes both listeners, in the same order they were added.
        locator.removeUpdates(locationOverlay);
        locator.removeAzimuthUpdates(locationOverlay);
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean runInBackground() {
        return false;
    }
}
