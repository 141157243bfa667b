/*
 * Connects location updates to script code. A listener is built from a function id through
 * createListener, and it passes each new Location to Functions.callFunction with that id.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;

public class FuntionLocationUpdatedListener implements LocationUpdatedListener {

    private String functionId;

    @ScriptCallable
    public static FuntionLocationUpdatedListener createListener(String id) {
        return new FuntionLocationUpdatedListener(id);
    }

    /**
     * The constructor is private, so instances come only from createListener.
     */
    private FuntionLocationUpdatedListener(String id) {
        functionId = id;
    }

    @Override
    public final void locationUpdated(Location newLocation) {
        Functions.callFunction(functionId, newLocation);
    }
}
