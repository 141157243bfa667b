package net.dorroria.ccps.geopackage.sync;

/**
 * Factory for producing sync instances.
 */
public abstract class SyncFactory {
    /**
     * Must be set before any static method here is called, since each one dereferences it. It is
     * public and non-final, so replacing it redirects all later calls.
     */
    public static SyncFactory IMPL;

    /**
     * Return the default Bluetooth adapter for the device.
     *
     * @return The default Bluetooth adapter.
     */
    protected abstract BluetoothAdapter _getDefaultAdapter();

    /**
     * Return a new sync server object to use for the sync service.
     *
     * @return A new sync server object.
     */
    protected abstract SyncServer _createSyncServer();

    /**
     * Return a new sync client object to use for the sync service.
     *
     * @return A new sync client object.
     */
    protected abstract SyncClient _createSyncClient();

    /**
     * Return the default Bluetooth adapter for the device.
     *
     * @return The default Bluetooth adapter.
     */
    public static BluetoothAdapter getDefaultAdapter() { return IMPL._getDefaultAdapter(); }

    /**
     * Return a new sync server object to use for the sync service.
     *
     * @return A new sync server object.
     */
    public static SyncServer createSyncServer() {
        return IMPL._createSyncServer();
    }

    /**
     * Return a new sync client object to use for the sync service.
     *
     * @return A new sync client object.
     */
    public static SyncClient createSyncClient() {
        return IMPL._createSyncClient();
    }
}
