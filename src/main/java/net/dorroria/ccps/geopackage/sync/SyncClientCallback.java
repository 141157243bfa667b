package net.dorroria.ccps.geopackage.sync;

import java.util.Set;

public interface SyncClientCallback extends SyncCallback {
    /**
     * @return All revisions of the GeoPackage that is syncing.
     */
    Set<Revision> getRevisions();
}
