/*
 * Tracks ancestor paths walked from top revisions back through their parents, to find a revision
 * every path shares once a key revision has been reached. Each addRevision call extends every path
 * whose current tip is the given revision by one parent step, and starts a new path at that
 * revision when none ends there, so a revision with two parents splits into two paths. Reaching
 * the key revision empties the affected paths so they restart from it. Two shared maps count, per
 * revision, how many paths contain it and how many paths currently end at it; getCommonNode reads
 * both.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class RevisionPaths {
    /**
     * Holds the initial top revision and every non-null parent passed to addRevision.
     */
    public Set<String> revisionsToQuery = new HashSet<>();

    private List<Path> paths = new LinkedList<>();
    private boolean hasSeenKeyRevision = false;
    private String keyRevision;

    /**
     * Per revision: how many paths contain it, and how many paths currently end at it; entries are
     * removed when they fall to zero.
     */
    Map<String, AtomicInteger> revisionCount = new HashMap<>();
    Map<String, AtomicInteger> topRevsCount = new HashMap<>();

    public RevisionPaths(String keyRevision, String topRevisionUUID) {
        this.keyRevision = keyRevision;
        this.revisionsToQuery.add(topRevisionUUID);

        Path p = new Path();
        p.addRev(topRevisionUUID);

        this.paths.add(p);
    }

    public final void addRevision(String topRevisionUUID, String parentUUID) {
        if (parentUUID == null) {
            return;
        }

        List<Path> changedPaths = new LinkedList<>();

        for (Path _path : this.paths) {
            if (topRevisionUUID.equals(_path.topRev)) {
                changedPaths.add(_path);
            }
        }
        
        if (changedPaths.isEmpty()) {
            Path p = new Path();
            p.addRev(topRevisionUUID);

            this.paths.add(p);

            changedPaths.add(p);
        }

        // Clearing before appending makes the key revision the first element of each affected
        // path.
        if (parentUUID.equals(this.keyRevision)) {
            this.hasSeenKeyRevision = true;
            for (Path p : changedPaths) {
                p.clear();
            }
        }

        for (Path p : changedPaths) {
            p.addRev(parentUUID);
        }

        this.revisionsToQuery.add(parentUUID);
    }

    /**
     * Returns a current tip that lies on every path. Example: two paths both ending at R give
     * revisionCount of R equal to 2, which matches paths.size(), so R is returned. Before the key
     * revision is seen the result is always null.
     */
    public final String getCommonNode() {
        if (this.hasSeenKeyRevision) {
            for (String topRev : this.topRevsCount.keySet()) {
                if (this.revisionCount.get(topRev).intValue() == this.paths.size()) {
                    return topRev;
                }
            }
        }

        return null;
    }

    private final class Path {
        String topRev;
        private Set<String> itemSet = new LinkedHashSet<String>();

        final void addRev(String revision) {
            this.itemSet.add(revision);
            // Moving the tip off the previous top decrements that top's tip count, dropping its
            // entry at zero.
            if (this.topRev != null && RevisionPaths.this.topRevsCount.get(this.topRev).decrementAndGet() == 0) {
                RevisionPaths.this.topRevsCount.remove(this.topRev);
            }
            this.topRev = revision;
            AtomicInteger count = RevisionPaths.this.revisionCount.get(revision);

            if (count == null) {
                count = new AtomicInteger(0);
                RevisionPaths.this.revisionCount.put(revision, count);
            }
            count.incrementAndGet();

            count = RevisionPaths.this.topRevsCount.get(revision);

            if (count == null) {
                count = new AtomicInteger(0);
                RevisionPaths.this.topRevsCount.put(revision, count);
            }
            count.incrementAndGet();
        }

        /**
         * Removes this path's contributions from both counters so it can start afresh; the next
         * addRev then sees a null tip and skips the tip decrement.
         */
        final void clear() {
            for (String rev : this.itemSet) {
                if (RevisionPaths.this.revisionCount.get(rev).decrementAndGet() == 0) {
                    RevisionPaths.this.revisionCount.remove(rev);
                }
            }

            this.itemSet.clear();

            if (RevisionPaths.this.topRevsCount.get(this.topRev).decrementAndGet() == 0) {
                RevisionPaths.this.topRevsCount.remove(this.topRev);
            }
            this.topRev = null;
        }

    }
}
