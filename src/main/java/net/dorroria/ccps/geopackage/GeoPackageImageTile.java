package net.dorroria.ccps.geopackage;

import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;

/**
 * A map tile identified by its table, zoom level and column/row position.
 */
public final class GeoPackageImageTile extends ImageTile {

    /**
     * Kept fixed so serialized tiles stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 4544900137407086429L;
    /**
     * The table name that the image tile is associated with.
     */
    private String tablename;
    /**
     * The zoom level of the image tile. The zoom level is the 0-based counting
     * number that has to be adjusted by the tile matrix that the tile belongs
     * to.
     */
    private int zoomLevel;
    /**
     * The column that the tile belongs to.
     */
    private int col;
    /**
     * The row that the tile belongs to.
     */
    private int row;
    /**
     * The zoom level identifier of the tile. A zoom level identifier of 15 is a
     * level 15 tile.
     */
    private int zoomLevelIdentifier;

    /**
     * Public constructor
     *
     * @param tablename The table name that the image tile is associated with.
     * @param zoomLevelIdentifier The zoom level identifier of the tile. A zoom
     * level identifier of 15 is a level 15 tile.
     * @param zoomLevel The zoom level of the image tile. The zoom level is the
     * 0-based counting number that has to be adjusted by the tile matrix that
     * the tile belongs to.
     * @param col The column that the tile belongs to.
     * @param row The row that the tile belongs to.
     */
    public GeoPackageImageTile(String tablename, int zoomLevelIdentifier, int zoomLevel, int col, int row) {
        // The constructor takes zoomLevelIdentifier before zoomLevel, unlike the field order. Both
        // are ints, so swapped arguments still compile.
        this.tablename = tablename;
        this.zoomLevel = zoomLevel;
        this.col = col;
        this.row = row;
        this.zoomLevelIdentifier = zoomLevelIdentifier;
    }

    /**
     * @return the zoomLevel
     */
    public final int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * @return the zoomLevelIdentifier
     */
    public final int getZoomLevelIdentifier() {
        return zoomLevelIdentifier;
    }

    /**
     * @return the col
     */
    public final int getCol() {
        return col;
    }

    /**
     * @return the row
     */
    public final int getRow() {
        return row;
    }
}
