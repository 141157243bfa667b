/*
 * Describes a WMTS tile matrix set: an identifier, a CRS, the metres per CRS unit and an ordered
 * list of TileMatrix zoom levels. A set is either filled from capabilities JSON by
 * populateFromJSON, or generated as a power-of-two pyramid by addHardCodedTileMatrixSet and kept
 * in a static registry that getHardcodedTileMatrixSet reads. Each TileMatrix turns a scale
 * denominator into CRS units per tile using the WMTS standardized 0.28 mm pixel. That lets it map
 * a coordinate to a column or row, and a tile count back to an edge coordinate.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TileMatrixSet {

    private String identifier;
    private SRS supportedCrs;
    private double metersPerUnit;
    private List<TileMatrix> tileMatrices;

    /**
     * Null until canUseQuadTreeIds first runs; after that it holds the cached answer.
     */
    private Boolean canUseQuadTreeIds;

    public TileMatrixSet() {
        tileMatrices = new LinkedList();
    }

    public TileMatrixSet(String identifier, String supportedCrs, double metersPerUnit, List<TileMatrix> tileMatrices) {
        this.identifier = identifier;
        this.supportedCrs = SRS.valueOf(supportedCrs);
        this.metersPerUnit = metersPerUnit;
        this.tileMatrices = tileMatrices;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final SRS getSupportedCrs() {
        return supportedCrs;
    }

    public final List<TileMatrix> getTileMatrices() {
        return tileMatrices;
    }

    /**
     * Each level after the first must be square, have even row and column counts, and be exactly
     * twice the level before; the first level is only the baseline. For 1x1, 2x2, 4x4 the result
     * is true; for 1x1, 2x2, 3x3 it is false because 3/2 is not 2. An empty or single-level list
     * gives true. The answer is cached, so matrices added later are not reconsidered.
     */
    public final boolean canUseQuadTreeIds() {
        int lastRows = 0;
        int lastCols = 0;

        if (canUseQuadTreeIds == null) {
            for (TileMatrix tm : tileMatrices) {
                if ((lastRows != 0) && (lastCols != 0) &&
                        ((tm.rows != tm.cols) ||
                        ((tm.rows % 2) != 0) ||
                        ((tm.cols % 2) != 0) ||
                        ((((double) tm.rows) / lastRows) != 2.0) ||
                        ((((double) tm.cols) / lastCols) != 2.0))) {
                    canUseQuadTreeIds = false;
                    return canUseQuadTreeIds;
                }
                lastRows = tm.rows;
                lastCols = tm.cols;
            }
            canUseQuadTreeIds = true;
        }
        return canUseQuadTreeIds;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        TileMatrixSet otherTileMatrixSet;
        boolean tileMatricesMatch;

        if (obj == null) return false;

        if (obj == this) return true;

        if (!(obj instanceof TileMatrixSet)) return false;

        otherTileMatrixSet = ((TileMatrixSet) obj);
        if (!ObjectUtils.isEqual(identifier, otherTileMatrixSet.identifier) ||
            !ObjectUtils.isEqual(supportedCrs, otherTileMatrixSet.supportedCrs) ||
            !ObjectUtils.isEqual(metersPerUnit, otherTileMatrixSet.metersPerUnit)) {
            return false;
        }

        result = true;

        // The matrix lists match when both are null, or when they have the same size and each pair
        // at the same index is equal; the same levels in a different order do not match.
        if ((tileMatrices == null) && (otherTileMatrixSet.tileMatrices == null)) tileMatricesMatch = true;
        else if ((tileMatrices != null) && (otherTileMatrixSet.tileMatrices == null)) tileMatricesMatch = false;
        else if ((tileMatrices == null) && (otherTileMatrixSet.tileMatrices != null)) tileMatricesMatch = false;
        else if (tileMatrices.size() == otherTileMatrixSet.tileMatrices.size()) {
            tileMatricesMatch = true;
            for (int i = 0; i < tileMatrices.size(); i++) {
                if (!ObjectUtils.isEqual(tileMatrices.get(i), otherTileMatrixSet.tileMatrices.get(i))) {
                    tileMatricesMatch = false;
                    break;
                }
            }
        } else {
            tileMatricesMatch = false;
        }

        if (!tileMatricesMatch) result = false;

        return result;
    }

    @Override
    public final int hashCode() {
        // Mixes the fields that equals compares, in the same order, and skips a null identifier,
        // CRS or matrix entry so it adds nothing.
        int hash = 17;
        if (identifier != null) hash = 31 * hash + identifier.hashCode();
        if (supportedCrs != null) hash = 31 * hash + supportedCrs.hashCode();
        hash = 31 * hash + ((Double) metersPerUnit).hashCode();
        if (tileMatrices != null) {
            for (TileMatrix tm : tileMatrices) {
                if (tm != null) hash = 31 * hash + tm.hashCode();
            }
        }
        return hash;
    }

    /**
     * identifier, supportedCrs and metersPerUnit are required, because org.json throws
     * JSONException for a missing key. Matrices are optional and are appended to the existing
     * list, so this relies on the no-argument constructor's list and duplicates levels if called
     * twice.
     */
    public final void populateFromJSON(JSONObject jsonTileMatrixSet) throws JSONException {
        String supportedCrsId;
        JSONArray jsonTileMatrices;

        identifier = jsonTileMatrixSet.getString("identifier");
        supportedCrsId = jsonTileMatrixSet.getString("supportedCrs");
        if (supportedCrsId != null) supportedCrs = SRS.valueOf(supportedCrsId);
        metersPerUnit = jsonTileMatrixSet.getDouble("metersPerUnit");
        // For EPSG:4326 a value within 1e-8 of 1 becomes the metres in one degree at the equator
        // (2π × 6378137 / 360 ≈ 111319.49), so tile spans worked out in metres come out in
        // degrees.
        if ((supportedCrs != null) && supportedCrs.matches(SRS.EPSG4326.toString()) && (Math.abs(metersPerUnit - 1.0) <= .00000001)) {
            metersPerUnit = 111319.49079327355;
        }

        if (jsonTileMatrixSet.has("matrices")) {
            jsonTileMatrices = jsonTileMatrixSet.getJSONArray("matrices");

            if (jsonTileMatrices == null) return;

            TileMatrix tm;

            for (int i = 0; i < jsonTileMatrices.length(); i++) {
                tm = new TileMatrix();

                JSONObject jsonTileMatrix = jsonTileMatrices.getJSONObject(i);

                tm.identifier = jsonTileMatrix.getString("identifier");
                tm.scaleDenominatorX = jsonTileMatrix.getDouble("scaleDenominator");
                tm.scaleDenominatorY = tm.scaleDenominatorX;
                tm.top = jsonTileMatrix.getDouble("top");
                tm.left = jsonTileMatrix.getDouble("left");
                tm.tileWidth = jsonTileMatrix.getInt("tileWidth");
                tm.tileHeight = jsonTileMatrix.getInt("tileHeight");
                tm.rows = jsonTileMatrix.getInt("rows");
                tm.cols = jsonTileMatrix.getInt("cols");
                // Each level copies the set's metersPerUnit after the EPSG:4326 adjustment,
                // because getTop and getLeft use the level's own copy.
                tm.metersPerUnit = metersPerUnit;

                tileMatrices.add(tm);
            }
        }
    }

    /**
     * One zoom level: a top-left origin, tile size in pixels, tile counts and the scale that
     * converts between them; fields without a modifier are visible only within the package.
     */
    public static final class TileMatrix {

        public String identifier;
        public double scaleDenominatorX;
        double scaleDenominatorY;
        double metersPerUnit;
        double top;
        double left;
        public int tileWidth;
        public int tileHeight;
        int rows;
        int cols;

        public TileMatrix() {
        }

        public TileMatrix(String identifier, double scaleDenominatorX, double scaleDenominatorY, double metersPerUnit, double top, double left, int tileWidth, int tileHeight, int rows, int cols) {
            this();
            this.identifier = identifier;
            this.scaleDenominatorX = scaleDenominatorX;
            this.scaleDenominatorY = scaleDenominatorY;
            this.metersPerUnit = metersPerUnit;
            this.top = top;
            this.left = left;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.rows = rows;
            this.cols = cols;
        }

        /**
         * Divides the offset from left by the full matrix width, scales by cols, truncates and
         * clamps to 0..cols-1. With left 0, width 400 and 4 columns, x=250 gives 2.5, so column 2.
         * x=-150 gives -1.5, cast to -1 and clamped to 0; x=400 gives 4, clamped to 3.
         */
        public final int getCol(double x) {
            double mapWidth = getLeft(cols) - left;
            int mapCol = (int) (((x - left) / mapWidth) * cols);
            // eliminate any chance that out of bounds values could be given due
            // to precision rounding issues
            mapCol = Math.max(0, Math.min(cols - 1, mapCol));
            return mapCol;
        }

        /**
         * Like getCol but measured downward from top, since rows grow as y falls: with top 400,
         * height 400 and 4 rows, y=150 gives (250/400)*4=2.5, so row 2.
         */
        public final int getRow(double y) {
            double mapHeight = top - getTop(rows);
            int mapRow = (int) (((top - y) / mapHeight) * rows);
            // eliminate any chance that out of bounds values could be given due
            // to precision rounding issues
            mapRow = Math.max(0, Math.min(rows - 1, mapRow));
            return mapRow;
        }

        /**
         * A tile spans tileHeight × scaleDenominatorY × 0.00028 metres, divided by metersPerUnit
         * to get CRS units. With 256-pixel tiles, denominator 1000 and one metre per unit, a tile
         * is 71.68 units tall, so getTop(2) is top minus 143.36.
         */
        public final double getTop(int numRows) {
            return top - ((double) numRows * tileHeight * scaleDenominatorY * 0.00028 / metersPerUnit);
        }

        /**
         * The x-axis mirror of getTop, moving right from left; getLeft(cols) is the matrix's right
         * edge.
         */
        public final double getLeft(int numCols) {
            return left + ((double) numCols * tileWidth * scaleDenominatorX * 0.00028 / metersPerUnit);
        }

        @Override
        public final boolean equals(Object obj) {
            boolean result;
            TileMatrix otherTileMatrix;

            if (obj == null) return false;

            if (obj == this) return true;

            if (!(obj instanceof TileMatrix)) return false;

            otherTileMatrix = ((TileMatrix) obj);
            if (!ObjectUtils.isEqual(identifier, otherTileMatrix.identifier) ||
                    !ObjectUtils.isEqual(scaleDenominatorX, otherTileMatrix.scaleDenominatorX) ||
                    !ObjectUtils.isEqual(scaleDenominatorY, otherTileMatrix.scaleDenominatorY) ||
                    !ObjectUtils.isEqual(metersPerUnit, otherTileMatrix.metersPerUnit) ||
                    !ObjectUtils.isEqual(top, otherTileMatrix.top) ||
                    !ObjectUtils.isEqual(left, otherTileMatrix.left) ||
                    !ObjectUtils.isEqual(tileWidth, otherTileMatrix.tileWidth) ||
                    !ObjectUtils.isEqual(tileHeight, otherTileMatrix.tileHeight) ||
                    !ObjectUtils.isEqual(rows, otherTileMatrix.rows) ||
                    !ObjectUtils.isEqual(cols, otherTileMatrix.cols)) {
                return false;
            }

            result = true;

            return result;
        }

        @Override
        public final int hashCode() {
            int hash = 17;
            if (identifier != null) hash = 31 * hash + identifier.hashCode();
            hash = 31 * hash + ((Double) scaleDenominatorX).hashCode();
            hash = 31 * hash + ((Double) scaleDenominatorY).hashCode();
            hash = 31 * hash + ((Double) metersPerUnit).hashCode();
            hash = 31 * hash + ((Double) top).hashCode();
            hash = 31 * hash + ((Double) left).hashCode();
            hash = 31 * hash + ((Integer) tileWidth).hashCode();
            hash = 31 * hash + ((Integer) tileHeight).hashCode();
            hash = 31 * hash + ((Integer) rows).hashCode();
            hash = 31 * hash + ((Integer) cols).hashCode();
            return hash;
        }

    }

    /**
     * Registry of generated sets keyed by identifier; adding the same identifier again replaces
     * the earlier set.
     */
    private static Map<String, TileMatrixSet> hardCodedMatrixSets = new HashMap<String, TileMatrixSet>();

    /**
     * Builds maxZoom levels named "0" upward. Level i has 2^i rows and columns of 256-pixel tiles
     * anchored at the CRS bounds' top-left corner, with maxZoomScaleDenominator divided by 2^i, so
     * level 0 is the coarsest. With maxZoom 3 and denominator D the levels are 1x1 at D, 2x2 at
     * D/2 and 4x4 at D/4. Rows fit an int only up to level 30, and maxZoom 0 gives no levels.
     */
    public static void addHardCodedTileMatrixSet(String identifier, SRS crs, int maxZoom, double maxZoomScaleDenominator) {
        TileMatrixSet tileMatrixSet = new TileMatrixSet();
        tileMatrixSet.identifier = identifier;
        tileMatrixSet.supportedCrs = crs;
        // Any CRS other than EPSG:4326 is taken as one metre per unit.
        tileMatrixSet.metersPerUnit = crs.matches(SRS.EPSG4326.toString()) ? 111319.49079327355 : 1.0;
        Envelope bounds = crs.getProjectionInfo().bounds;

        double scaleDenominator;
        int rows;

        for (int i = 0; i < maxZoom; i++) {
            rows = (int) Math.round(Math.pow(2, i));
            scaleDenominator = maxZoomScaleDenominator / rows;
            tileMatrixSet.tileMatrices.add(new TileMatrixSet.TileMatrix("" + i, scaleDenominator, scaleDenominator, tileMatrixSet.metersPerUnit, bounds.getMaxY(), bounds.getMinX(), 256, 256, rows, rows));
        }

        hardCodedMatrixSets.put(identifier, tileMatrixSet);
    }

    /**
     * Returns null for an identifier that was never registered.
     */
    public static TileMatrixSet getHardcodedTileMatrixSet(String identifier) {
        return hardCodedMatrixSets.get(identifier);
    }

}
