/*
 * Value type for hash lookups; two keys are equal when level, column and row all match.
 */
package net.dorroria.ccps.geopackage.layers;

/**
 * Key of a cached elevation tile raster: zoom level, column and row.
 */
final class RasterCacheKey {
    private final int level;
    private final int col;
    private final int row;

    RasterCacheKey(int level, int col, int row) {
        this.level = level;
        this.col = col;
        this.row = row;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof RasterCacheKey))
            return false;
        RasterCacheKey k = (RasterCacheKey) o;
        return level == k.level && col == k.col && row == k.row;
    }

    @Override
    public final int hashCode() {
        // For example, level 2, col 3, row 4 hashes to (2*31+3)*31+4 = 2019, and equal keys always
        // give equal hashes.
        return (level * 31 + col) * 31 + row;
    }
}
