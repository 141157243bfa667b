/*
 * Represents one revision as a graph node keyed by its UUID, linked to parent and child nodes held
 * in UUID-sorted sets. Ordering, equality and hash code depend only on the UUID, so nodes with the
 * same UUID count as one element in those sets and in hash-based collections. The getters return
 * the live sets, which callers fill directly to build links.
 */
package net.dorroria.ccps.geopackage.revisions;

import java.util.TreeSet;
import java.util.UUID;

public final class RevisionNode implements Comparable {
    private UUID uuid;
    private TreeSet<RevisionNode> parents;
    private TreeSet<RevisionNode> children;

    @Override
    public final int compareTo(Object o) {
        final RevisionNode node = (RevisionNode) o;

        return this.uuid.compareTo(node.uuid);
    }

    public RevisionNode(UUID uuid) {
        this.uuid = uuid;

        // TreeSet orders by compareTo, so parents and children iterate in ascending UUID order and
        // first() gives the smallest UUID.
        this.parents = new TreeSet();
        this.children = new TreeSet();
    }

    public final UUID getUuid() {
        return this.uuid;
    }

    public final TreeSet<RevisionNode> getChildren() {
        return this.children;
    }

    public final TreeSet<RevisionNode> getParents() {
        return this.parents;
    }

    public final int hashCode() {
        int i = 0;

        if (this.uuid == null) {
            i = 0;
        } else {
            i = this.uuid.hashCode();
        }

        // A null UUID hashes to 31, otherwise the UUID hash plus 31, so nodes that equals treats
        // as equal always share a hash.
        i += 31;
        return i;
    }

    public final boolean equals(Object obj) {
        boolean b = true;

        if (this != obj) {
            if (obj == null) {
                b = false;
            } else if (this.getClass() != obj.getClass()) {
                b = false;
            } else {

                final RevisionNode other = (RevisionNode) obj;
                if (this.uuid == null) {
                    if (other.uuid != null) {
                        b = false;
                    }
                } else if (!this.uuid.equals(other.uuid)) {
                    b = false;
                }
            }
        }

        return b;
    }
}
