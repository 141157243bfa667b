/*
 * Lazily creates one storage listener from IMPL and relays drive mount and unmount events to
 * script functions.
 */
package net.dorroria.ccps.hardware;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;

public abstract class ExternalStorageListener
{

    public static ExternalStorageListener IMPL = null;

    private static volatile ExternalStorageListener instance;

    public abstract void init();

    /**
     * IMPL must be set before the first call. Double-checked locking on the volatile field runs
     * init once, before the instance is published to other threads.
     */
    @ScriptCallable
    public static ExternalStorageListener getInstance() {
        if (instance == null) {
            synchronized (ExternalStorageListener.class) {
                if (instance == null) {
                    ExternalStorageListener impl = IMPL;
                    impl.init();
                    instance = impl;
                }
            }
        }
        return instance;
    }

    public static void driveMounted() {
        Functions.callFunction("DriveMounted", null, true);
    }

    public static void driveUnMounted() {
        Functions.callFunction("DriveUnmounted", null, true);
    }
}
