/*
 * Listens for the platform's media mounted and unmounted broadcasts and forwards each one to the
 * inherited driveMounted or driveUnMounted. init() reaches the application context through
 * ActivityRegistry's current instance, so it needs an activity to be registered first.
 */
package net.dorroria.ccps.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.dorroria.ccps.ActivityRegistry;

/**
 * Calls the script functions DriveMounted / DriveUnmounted on the platform's media mount broadcasts.
 */
public final class AndroidExternalStorageListener extends ExternalStorageListener
{

    @Override
    public final void init() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI as their data, and an intent filter without a
        // data scheme does not match intents that have data.
        filter.addDataScheme("file");
        // The receiver is registered on the application context rather than the activity, so it is
        // not tied to the current activity's lifecycle.
        ActivityRegistry.getCurrentInstance().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    driveMounted();
                } else {
                    driveUnMounted();
                }
            }
        }, filter);
    }
}
