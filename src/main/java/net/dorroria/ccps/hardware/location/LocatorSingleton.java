package net.dorroria.ccps.hardware.location;

/**
 * Holds the process-wide Locator, created by LocatorFactory.IMPL on first use.
 */
final class LocatorSingleton {
    static Locator locatorInstance = LocatorFactory.IMPL.createLocator();

    private LocatorSingleton() {
    }
}
