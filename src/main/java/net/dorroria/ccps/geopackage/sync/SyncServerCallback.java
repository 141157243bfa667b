package net.dorroria.ccps.geopackage.sync;

import java.util.Set;
import java.util.UUID;

public interface SyncServerCallback extends SyncCallback {
    /**
     * @param revisions The client's revisions.
     * @return The newest revision both sides hold, or null if none.
     */
    UUID getCommonRevision(Set<Revision> revisions);
}
