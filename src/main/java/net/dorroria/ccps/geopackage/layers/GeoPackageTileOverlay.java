/*
 * Map overlay that draws one GeoPackage tile layer through the WMTS overlay machinery. The
 * constructor narrows the overlay to the capability layers whose identifier matches the tile layer
 * and enables only that identifier. Tiles are created as GeoPackageImageTile, and fetchers read
 * each bitmap through GeoPackageManager and then update the tile. Fetching runs on at most two
 * threads.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.concurrent.Callable;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;

public final class GeoPackageTileOverlay extends WMTSOverlay implements
        HasGeoPackageLayer {

    private GeoPackageTileLayer geoPackageTileLayer;

    public GeoPackageTileOverlay(WMTSCapabilities capabilities,
            GeoPackageTileLayer layer) {
        super(capabilities);
        this.geoPackageTileLayer = layer;

        this.setOverlayTitle(layer.getTitle());
        this.setOverlayDescription(layer.getDescription());
        String identifier = layer.getIdentifier();
        // Drops any layers and enabled ids present before, so only the tile layer's identifier
        // remains.
        this.layers.clear();
        enabledLayerIds.clear();
        enabledLayerIds.add(identifier);
        // Without capabilities the identifier stays enabled, but no layer is added.
        if (this.capabilities != null) {
            for (WMTSLayer wmtsLayer : this.capabilities.layers) {
                if (identifier.equals(wmtsLayer.getIdentifier())) {
                    this.layers.add(wmtsLayer);
                }
            }
        }
    }

    public final GeoPackageTileLayer getGeoPackageTileLayer() {
        return geoPackageTileLayer;
    }
    
    @Override
    protected Runnable getImageTileFetcher(ImageTile imageTile) {
        return new GeoPackageImageTileFetcher(imageTile);
    }

    @Override
    protected Callable<Void> getImageTileCallableFetcher(
            ImageTile imageTile) {
        return new GeoPackageImageTileFetcher(imageTile); 
    }

    private final class GeoPackageImageTileFetcher extends ImageTileFetcher {

        public GeoPackageImageTileFetcher(ImageTile imageTile) {
            super(imageTile);
        }

        @Override
        public synchronized void run() {
            // The cast holds for tiles made by getImageTile below. When no bitmap is found, the
            // tile is left as it was.
            GeoPackageImageTile gpImageTile = (GeoPackageImageTile) imageTile;
            Bitmap bitmap = GeoPackageManager.getInstance().getTileImage(getGeoPackageTileLayer(),
                    gpImageTile.getZoomLevelIdentifier(),
                    gpImageTile.getCol(), gpImageTile.getRow());
            if (bitmap != null) {
                updateImageTile(bitmap);
            }
        }
        
    }

    @Override
    protected int getMaxFetchThreads() {
        return 2;
    }

    /**
     * tileMatrixId must be a decimal integer; "12" becomes zoom level identifier 12, and
     * non-numeric text throws NumberFormatException.
     */
    @Override
    protected ImageTile getImageTile(WMTSLayer layer,
            String tileMatrixSetId, String tileMatrixId,
            int zoomLevel, int curCol, int curRow, String quadTreeId) {
        return new GeoPackageImageTile(
                tileMatrixSetId,
                Integer.parseInt(tileMatrixId),
                zoomLevel, curCol, curRow);
    }

    @Override
    @ScriptCallable
    public final String getServiceEndpoint() {
        return "GEOPACKAGE";
    }

    @Override
    protected String getWMTSFetchName() {
        // For example, identifier "ortho" gives "GeoPackage ortho".
        return "GeoPackage "+getGeoPackageTileLayer().getIdentifier();
    }

    @Override
    public GeoPackageLayer getGeoPackageLayer() {
        return getGeoPackageTileLayer();
    }
}
