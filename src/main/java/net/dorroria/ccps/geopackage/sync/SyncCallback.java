package net.dorroria.ccps.geopackage.sync;

import java.io.File;
import java.util.UUID;

/**
 * Simple callback interface to handle sync errors or updates.
 */
public interface SyncCallback {
    /**
     * The possible statuses of the sync service.
     */
    enum Status {
        /**
         * Listed in the order of the steps they name and ending with the two outcomes; ordinal()
         * follows this order.
         */
        ENABLING_BLUETOOTH,
        DISCOVERING_DEVICES,
        CONNECTING,
        SYNCHRONIZING,
        SUCCESS,
        FAILURE
    }

    /**
     * Called to update the status of the service as it progresses.
     *
     * @param status The updated status.
     */
    void updateStatus(Status status);

    /**
     * Requests the location to store the GeoPackage change
     * log file.
     *
     * @param gp_uuid The UUID of the GeoPackage that is syncing.
     * @return The File location to store the file.
     */
    File getChangeFile(UUID gp_uuid);

    /**
     * Applies the other side's changes to the GeoPackage that is syncing and records the new
     * revision.
     *
     * @param changeFile The received change file, or null if the other side had no changes.
     * @param newRevision The revision that merges both sides.
     */
    void applyChanges(File changeFile, UUID newRevision) throws Exception;
}
