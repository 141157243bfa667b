package net.dorroria.ccps.geopackage.sync;

import java.util.UUID;

/**
 * Simple revision primary key.
 */
public final class Revision {
    /**
     * This revision UUID.
     */
    public UUID revision;

    /**
     * Previous revision UUID (may be null).
     */
    public UUID parent_revision;

    /**
     * Construct a Revision with the given values.
     *
     * @param revision The revision UUID.
     * @param parent_revision The parent revision UUID (may be null).
     */
    public Revision(UUID revision, UUID parent_revision) {
        // The fields stay public and mutable. Changing one while the instance is in a hashed
        // collection changes its hash and leaves it unreachable there.
        this.revision = revision;
        this.parent_revision = parent_revision;
    }

    /**
     * Return the hash code for this instance.
     *
     * @return The hash code.
     */
    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, treating null as 0, so equal revisions
        // always hash alike, including a root with no parent.
        result = prime * result + ((parent_revision == null) ? 0 : parent_revision.hashCode());
        result = prime * result + ((revision == null) ? 0 : revision.hashCode());
        return result;
    }

    /**
     * Determine if this instance is equal to the parameter.
     *
     * @param That The object to compare with this instance.
     * @return True if they are equal, false otherwise.
     */
    @Override
    public final boolean equals(Object That) {
        if (this == That)
            return true;
        if (That == null)
            return false;
        // Requires the exact class, not a subtype, for two revisions to be equal.
        if (getClass() != That.getClass())
            return false;
        Revision other = (Revision) That;
        if (parent_revision == null) {
            if (other.parent_revision != null)
                return false;
        } else if (!parent_revision.equals(other.parent_revision))
            return false;
        if (revision == null) {
            if (other.revision != null)
                return false;
        } else if (!revision.equals(other.revision))
            return false;
        return true;
    }
}
