/*
 * Holds the installed factory in IMPL and returns LocatorSingleton.locatorInstance as the shared
 * Locator; subclasses build concrete locators.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;

public abstract class LocatorFactory {
    public static LocatorFactory IMPL = null;

    @ScriptCallable
    public static Locator getLocator() {
        return LocatorSingleton.locatorInstance;
    }

    protected abstract Locator createLocator();
}
