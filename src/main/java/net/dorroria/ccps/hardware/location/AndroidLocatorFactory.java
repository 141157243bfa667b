/*
 * Chooses which Locator to create. If mock.gpx exists in the current activity's files directory,
 * it returns a GPXMockLocator; otherwise it returns an AndroidLocator. The file is checked on
 * every createLocator call, so adding or removing it takes effect the next time a locator is
 * created.
 */
package net.dorroria.ccps.hardware.location;

import java.io.File;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.hardware.location.gpx.GPXMockLocator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public final class AndroidLocatorFactory extends LocatorFactory {
    private static final Logger LOG = LoggerFactory.IMPL;

    @Override
    protected final Locator createLocator() {
        // A GPX track "mock.gpx" in the app's files replaces the device location with its replay.
        File gpxFile = new File(ActivityRegistry.getCurrentInstance().getFilesDir(), "mock.gpx");
        if (gpxFile.exists()) {
            LOG.warn(AndroidLocatorFactory.class, "Using GPX mock locations from " + gpxFile);
            return new GPXMockLocator(gpxFile);
        }
        return new AndroidLocator();
    }

}
