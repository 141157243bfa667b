/*
 * Lists removable-style mount points from /proc/mounts, read by calling FileManager.readTextFile
 * reflectively. It keeps lines whose device contains /dev/block/ and whose mount path contains
 * /mnt or /Removable, skipping the external storage directory. A read failure is logged and yields
 * an empty list.
 */
package net.dorroria.ccps.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.script.FileManager;

public class ProcMountsDriveProvider implements MountedDriveProvider {

    @Override
    public final List<String> loadMountedDrives() {
        final String mountsFileTxt = readProcMountsFile();
        final List<String> mounts = new LinkedList<>();

        if (mountsFileTxt != null) {
            for (String line : mountsFileTxt.split("\n")) {
                // Fields are split on single spaces: the first is the device and the second the
                // mount path.
                String[] splits = line.split(" ");
                if (splits[1].equals(EnvironmentFactory.getExternalStorageDirectory().getPath()))
                    continue;
                if (splits[0].contains("/dev/block/")) {
                    if (splits[1].contains("/mnt") || splits[1].contains("/Removable")) {
                        mounts.add(splits[1]);
                    }
                }
            }
            return mounts;
        }
        return mounts;
    }

    private static String readProcMountsFile() {
        Class<?> fileManagerClass = FileManager.class;
        try {
            return (String) fileManagerClass.getMethod("readTextFile", String.class).invoke(null, "/proc/mounts");
        } catch (Throwable t) {
            Log.e("ProcMountsDriveProvider", t.getMessage(), t);
            return null;
        }
    }
}
