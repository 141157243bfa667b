/*
 * Supplies the Android implementations: the default adapter wrapped in AndroidBluetoothAdapter,
 * plus new Android sync server and client objects.
 */
package net.dorroria.ccps.geopackage.sync;

public final class AndroidSyncFactory extends SyncFactory {
    @Override
    protected final BluetoothAdapter _getDefaultAdapter() {
        AndroidBluetoothAdapter defaultAdapter = new AndroidBluetoothAdapter(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        // getDefaultAdapter returns null on devices without Bluetooth, so callers then get null
        // instead of a wrapper around nothing.
        if(defaultAdapter.internalInstance == null)
            defaultAdapter = null;
        return defaultAdapter;
    }

    @Override
    protected final SyncServer _createSyncServer() {
        return new AndroidSyncServer();
    }

    @Override
    protected final SyncClient _createSyncClient() {
        return new AndroidSyncClient();
    }
}
