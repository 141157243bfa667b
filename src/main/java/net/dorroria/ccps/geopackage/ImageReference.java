/*
 * Holds an image's numeric ID, its path and a public blob flag for scripts, with equality and
 * hashing based on the path alone. Two references with the same path but different IDs or blob
 * flags are equal, so a hash set keeps only one of them; two references with null paths are also
 * equal.
 */
package net.dorroria.ccps.geopackage;

import net.dorroria.ccps.ScriptCallable;

public final class ImageReference {

    private int imageID;
    private String imagePath;
    public boolean hasBlobData = false;

    /**
     * @return the imageID
     */
    @ScriptCallable
    public int getImageID() {
        return imageID;
    }

    /**
     * @param imageID the imageID to set
     */
    @ScriptCallable
    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    /**
     * @return The path to an image
     */
    @ScriptCallable
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @param imagePath the imagePath to set
     */
    @ScriptCallable
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The hash uses only the path, which keeps it consistent with equals; a null path hashes to 31
     * * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((imagePath == null) ? 0 : imagePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageReference other = (ImageReference) obj;
        if (imagePath == null) {
            if (other.imagePath != null) {
                return false;
            }
        } else if (!imagePath.equals(other.imagePath)) {
            return false;
        }
        return true;
    }
}
