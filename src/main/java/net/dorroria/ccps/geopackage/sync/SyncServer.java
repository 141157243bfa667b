package net.dorroria.ccps.geopackage.sync;

/**
 * The side of a sync that waits to be found and picks the common revision.
 */
public interface SyncServer {
    void start(SyncServerCallback syncCallback);
}
