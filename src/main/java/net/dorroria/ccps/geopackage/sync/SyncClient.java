package net.dorroria.ccps.geopackage.sync;

/**
 * The side of a sync that finds a server, sends its revisions and change file first.
 */
public interface SyncClient {
    void start(SyncClientCallback syncCallback);
}
