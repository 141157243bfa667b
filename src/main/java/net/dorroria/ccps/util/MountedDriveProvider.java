/*
 * Contract for listing mounted drive paths. Its factory creates a new instance of the class set in
 * IMPL, through its no-argument constructor, on every call. If IMPL is unset or instantiation
 * fails, the failure is logged and null is returned.
 */
package net.dorroria.ccps.util;

import android.util.Log;

import java.util.List;

public interface MountedDriveProvider {

    List<String> loadMountedDrives();

    final class Factory {
        public static Class<? extends MountedDriveProvider> IMPL = null;

        public static List<String> loadMountedDrives() {
            MountedDriveProvider provider = loadProvider();
            return (provider != null) ? provider.loadMountedDrives() : null;
        }

        private static MountedDriveProvider loadProvider() {
            if (IMPL != null) {
                try {
                    return IMPL.newInstance();
                } catch (Throwable t) {
                    Log.e("MountedDriveProvider", t.getMessage(), t);
                }
            }
            return null;
        }
    }
}
