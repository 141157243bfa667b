package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public final class AndroidLocatorFactory extends LocatorFactory {
    private static final Logger LOG = LoggerFactory.IMPL;

    @Override
    protected final Locator createLocator() {
        // Each call builds a new locator seeded from the last known fixes.
        return new AndroidLocator();
    }

}
