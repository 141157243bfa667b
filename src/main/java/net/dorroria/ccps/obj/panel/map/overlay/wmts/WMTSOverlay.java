/*
 * Draws a WMTS basemap as a grid of downloaded image tiles. On each draw, drawCacheable checks
 * whether the viewport size, scale, center or layer list changed. If so, it picks a layer whose
 * tile matrix set matches the viewport SRS, chooses a tile matrix for the current scale, lists the
 * visible tiles from the middle outward, and queues an ImageTileFetcher for each tile not yet
 * ready. Fetchers run on a lazily created pool, take the tile from a shared persistent cache or
 * download it, publish it in readyImageTiles and request a redraw. Drawing prunes readyImageTiles,
 * keeping other-level tiles only as placeholders, and paints what remains; cleanup shuts the pool
 * down and clears all per-view state.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.geopackage.GeoPackageImageTile;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.util.StringUtils;

public class WMTSOverlay extends BasemapOverlay {

    /**
     * One cache shared by every overlay instance and created on first use by getCacheInstance.
     * Tiles are stored under their full id, which starts with the capabilities URL.
     */
    private static Cache<ImageTile> CACHE_INSTANCE = null;

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Equals 8. A tile matrix stays in use while the map scale is at least one eighth of its scale
     * denominator. Past that point the layer is skipped.
     */
    private static final int SCALE_ALLOWANCE = (int) Math.pow(2, 3);

    /**
     * Fetches one tile's image, from the cache or the network, and hands it to the enclosing
     * overlay. It serves as a Runnable for queued fetches and as a Callable for forced renders,
     * where call just runs run and returns null.
     */
    public class ImageTileFetcher implements Runnable, Callable<Void> {

        private final Cache<ImageTile> cache = WMTSOverlay.getCacheInstance();
        protected final ImageTile imageTile;
        /**
         * Counts the failed attempts of this fetcher object. A retry resubmits the same object, so
         * the count carries over.
         */
        private int retries;

        @Override
        public Void call() throws Exception {
            run();
            return null;
        }

        public ImageTileFetcher(ImageTile imageTile) {
            this.imageTile = imageTile;
            retries = 0;
        }

        @Override
        public void run() {
            // A cache hit is shown without being written back, because updateImageTile(Bitmap)
            // passes shouldCache as false. A cached tile with no image falls through to the
            // network.
            ImageTile cacheImageTile = cache.get(imageTile.getId());
            if (cacheImageTile != null && cacheImageTile.getImage() != null) {
                updateImageTile(cacheImageTile.getImage());
            } else if (NetworkStatus.getInstance().isOnline()) {
                try {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The key is put with a null value before the download and read back
                    // afterwards. If it is still null, the parser returns Long.MAX_VALUE and the
                    // expiry saturates.
                    headers.put("cache-control", null);
                    String imageUrl = imageTile.getImageUrl();
                    String quadTreeId = imageTile.getQuadTreeId();
                    if (quadTreeId != null) {
                        // fill in the Bing tile id placeholder with the numeric quad tree id
                        imageUrl = imageUrl.replace("{BingTileId}", quadTreeId.replaceAll("[^0-9]", ""));
                    }
                    Bitmap newImage = BitmapDownloader.download(imageUrl, headers);
                    if (newImage == null) {
                        // Turning a null bitmap into an exception sends it down the same retry
                        // path as a network failure.
                        throw new IOException("Image shouldn't be null");
                    }
                    // For example, max-age=3600 adds 3,600,000 ms, so the tile expires one hour
                    // from now.
                    long expiry = System.currentTimeMillis();
                    long maxAge = parseMaxAgeFromCacheControlHeader(headers.get("cache-control"));
                    // saturate instead of overflowing when no max-age is given
                    expiry = maxAge > Long.MAX_VALUE - expiry ? Long.MAX_VALUE : expiry + maxAge;
                    updateImageTile(newImage, true, expiry);
                } catch (Exception e) {
                    retries++;
                    // try twice before giving up on the tile
                    if (retries < 2) {
                        // The field is read into a local because cleanup can set it to null on
                        // another thread between the check and the call.
                        CCPSThreadPoolExecutor executor = threadPoolExecutor;
                        if (executor != null) {
                            try {
                                executor.execute(this);
                            } catch (RejectedExecutionException ree) {
                                // executor was shut down by cleanup, so the retry is skipped
                            }
                        }
                    } else {
                        // This is the second failure: retries has reached 2, so the tile is given
                        // up.
                        unavailable();
                    }
                }
            } else {
                unavailable();
            }
        }

        /**
         * Returns the first max-age directive in milliseconds, after trimming and lowercasing each
         * comma-separated part. For example, "public, Max-Age=60" gives 60000. A missing header,
         * no max-age, or an unparsable value gives Long.MAX_VALUE.
         */
        private long parseMaxAgeFromCacheControlHeader(String cacheControlString) {
            if (cacheControlString != null) {
                for (String s : cacheControlString.split(",")) {
                    s = s.trim().toLowerCase(Locale.getDefault());
                    if (s.startsWith("max-age=")) {
                        String maxAgeValue = s.substring(8);
                        try {
                            return 1000 * Long.parseLong(maxAgeValue);
                        } catch (NumberFormatException e) {
                            LOG.error(WMTSOverlay.class, "Unable to parse Cache-Control header: " + s, e);
                            break;
                        }
                    }
                }
            }
            return Long.MAX_VALUE;
        }

        /**
         * Gives up on a tile; the result of getUnavailableImage is not used. When online, the tile
         * is only logged and never reaches readyImageTiles, so the next tile generation requests
         * it again. When offline, it is marked ready with a null image, which drawCacheable skips
         * without logging.
         */
        private void unavailable() {
            getUnavailableImage();
            if (NetworkStatus.getInstance().isOnline()) {
                LOG.error(WMTSOverlay.class, "Failed to retrieve tile " + imageTile);
            } else {
                updateImageTile(null);
            }
        }

        protected final void updateImageTile(Bitmap image) {
            updateImageTile(image, false, -1L);
        }

        /**
         * Publishes the tile under the same key drawCacheable uses in currentImageTiles, so
         * pruning and the required-tile check can match the two maps. The threadPoolExecutor
         * check, made under the locks, drops results that finish after cleanup so they don't
         * refill the cleared map.
         */
        private void updateImageTile(Bitmap image, boolean shouldCache, long expiry) {
            imageTile.setImage(image);
            synchronized (readyImageTiles) {
                synchronized (WMTSOverlay.class) {
                    if (threadPoolExecutor != null) {
                        WMTSOverlay.this.readyImageTiles.put(imageTile.getQuadTreeId() != null ? imageTile.getQuadTreeId() : imageTile.getId(), imageTile);
                    }
                }
            }
            // The redraw lets drawCacheable paint the new tile from readyImageTiles without
            // regenerating the tile list.
            WMTSOverlay.this.invalidateMap();
            if (shouldCache) {
                // Only network downloads reach this point with shouldCache set. They are keyed by
                // full id with the computed expiry.
                cache.put(imageTile.getId(), imageTile, new Date(expiry));
            }
        }

    }

    /**
     * Null until set. The URL constructor fills it from a background thread; until then layers
     * stays empty, so drawing returns NOT_DRAWN.
     */
    public WMTSCapabilities capabilities;

    /**
     * Index of the chosen matrix within currentTMS, or -1 when even the first matrix's scale
     * denominator is below the map scale.
     */
    private int currentZoomLevel = 0;
    private TileMatrixSet currentTMS = null;

    /**
     * Scratch points and rectangle shared by every draw. They convert tile bounds and canvas
     * corners between CRS and pixel coordinates.
     */
    private final PointD tlCrs = new PointD();
    private final PointD brCrs = new PointD();
    private final Point tlPixel = GraphicsFactory.createPoint();
    private final Point brPixel = GraphicsFactory.createPoint();
    private final Rect dstRect = GraphicsFactory.createRect();
    private final Point tlPixelBounds = GraphicsFactory.createPoint();
    private final Point brPixelBounds = GraphicsFactory.createPoint();
    private final PointD tlCrsBounds = new PointD();
    private final PointD brCrsBounds = new PointD();

    /**
     * Shared buffer for tile ids, quad tree keys and covering-tile keys. Each user clears it
     * before appending.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Scratch sets for pruneReadyImageTiles: the candidates from other levels, and the descendant
     * keys of one coarser candidate.
     */
    private final HashSet<String> tilesToPrune = new HashSet<String>();
    private final HashSet<String> coveringTiles = new HashSet<String>(4);

    /**
     * Viewport width, scale, center and layers from the last tile generation; any difference makes
     * drawCacheable rebuild the tile list. cleanup resets them, so the next draw always rebuilds.
     */
    private int lastWidth;
    private double lastScale;
    private PointD lastCenter;
    private final LinkedList<WMTSLayer> lastLayers = new LinkedList<WMTSLayer>();

    private final Paint paint;

    /**
     * Whether the last tile generation found a tile matrix. Draws between generations use it to
     * decide whether to paint readyImageTiles.
     */
    private boolean hadDataAvailable;
    private CCPSThreadPoolExecutor threadPoolExecutor;

    private MapViewport mapViewport;
    private MapViewInvalidator mapViewInvalidator;

    public final LinkedList<WMTSLayer> layers;
    /**
     * When non-empty, setCapabilities keeps only these layers, in this order.
     */
    public final LinkedList<String> enabledLayerIds;

    /**
     * Tiles the current view needs, keyed by prefixed quad tree id or else full id, in
     * middle-outward insertion order.
     */
    private final HashMap<String, ImageTile> currentImageTiles;
    /**
     * Finished tiles, written by fetcher threads and guarded by this map's own monitor. As a
     * TreeMap it paints in key order, and a quad tree key sorts before the keys of the tiles
     * inside it. Coarser placeholder tiles are therefore drawn first, and finer tiles cover them.
     */
    private final TreeMap<String, ImageTile> readyImageTiles;
    /**
     * Current tiles that are not yet ready. It is rebuilt on each generation and used only to
     * queue fetchers, in middle-outward order.
     */
    private final HashSet<ImageTile> requiredImageTiles;

    private WMTSOverlay() {
        paint = GraphicsFactory.createPaint();
        paint.setDither(false);
        paint.setAntiAlias(false);
        // Bitmap filtering smooths tiles that are drawn larger than their native size, as happens
        // up to SCALE_ALLOWANCE or when overzooming.
        paint.setFilterBitmap(true);

        layers = new LinkedList<WMTSLayer>();
        enabledLayerIds = new LinkedList<String>();
        currentImageTiles = new LinkedHashMap<String, ImageTile>();
        readyImageTiles = new TreeMap<String, ImageTile>();
        requiredImageTiles = new LinkedHashSet<ImageTile>();
    }

    @Override
    public final void cleanup() {
        super.cleanup();
        // The field is checked again under the instance lock, so concurrent calls shut the pool
        // down only once. Nulling it makes late fetcher results skip readyImageTiles and stops
        // their retries. The reset last-view values force a full rebuild, with a new pool, on the
        // next draw.
        if (threadPoolExecutor != null) {
            synchronized (this) {
                if (threadPoolExecutor != null) {
                    threadPoolExecutor.shutdown();
                    threadPoolExecutor = null;
                    synchronized (readyImageTiles) {
                        readyImageTiles.clear();
                    }
                    requiredImageTiles.clear();
                    currentImageTiles.clear();
                    lastWidth = 0;
                    lastScale = 0;
                    lastCenter = null;
                    lastLayers.clear();
                }
            }
        }
    }

    /**
     * Creates the pool lazily, with a double-checked null test under the instance lock. Its size
     * comes from getMaxFetchThreads and its queue is a LinkedBlockingQueue.
     */
    private ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            synchronized (this) {
                if (threadPoolExecutor == null) {
                    int threads = getMaxFetchThreads();
                    threadPoolExecutor = new CCPSThreadPoolExecutor("WMTS (" + getWMTSFetchName() + ") Fetch Thread",
                            threads, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
            }
        }
        return threadPoolExecutor;
    }

    protected String getWMTSFetchName() {
        return capabilities.capabilitiesUrl;
    }

    /**
     * Read from the MAX_WMTS_TILE_THREADS property, defaulting to 4. Subclasses can override it.
     */
    protected int getMaxFetchThreads() {
        return PropertyManager.integerValueForKey("MAX_WMTS_TILE_THREADS", 4);
    }

    /**
     * Returns at once; the capabilities are fetched on a new thread, then set, and a redraw is
     * requested. On failure, an error is logged with an alert and the overlay keeps no layers.
     */
    public WMTSOverlay(final String capabilitiesUrl) {
        this();
        Thread c = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WMTSCapabilities capabilities = WMTSCapabilitiesFetcher.fetchCapabilities(capabilitiesUrl);
                    setCapabilities(capabilities);
                    invalidateMap();
                } catch (Exception e) {
                    LOG.errorShowAlert(WMTSOverlay.class, "Error occured fetching WMTSCapabilities:", e);
                }
            }
        });
        c.start();
    }

    public WMTSOverlay(WMTSCapabilities capabilities) {
        this();
        setCapabilities(capabilities);
    }

    /**
     * With no enabled ids, every capability layer is appended to layers. Otherwise layers is
     * rebuilt from the matching layers in enabledLayerIds order, skipping ids the capabilities
     * lack. A null argument leaves layers unchanged.
     */
    public final void setCapabilities(WMTSCapabilities capabilities) {
        this.capabilities = capabilities;
        if (capabilities != null) {
            if (enabledLayerIds.isEmpty()) {
                layers.addAll(capabilities.layers);
            } else {
                layers.clear();
                for (String layerId : enabledLayerIds) {
                    for (WMTSLayer layer : capabilities.layers) {
                        if (layerId.equals(layer.getIdentifier())) {
                            layers.add(layer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns DRAWN only when at least one ready tile with an image was painted. With forceRender,
     * it waits for every missing tile's fetcher before painting. Otherwise fetches run in the
     * background, and each finished tile triggers another call through the invalidator stored
     * here.
     */
    @Override
    public final RenderStatus drawCacheable(MapViewCanvas mapViewCanvas, MapViewInvalidator mapViewInvalidator, long renderTimestamp, DeferredFeatureResponse response, boolean forceRender) {
        this.mapViewInvalidator = mapViewInvalidator;
        if (layers.isEmpty()) {
            return RenderStatus.NOT_DRAWN;
        }

        Canvas canvas = mapViewCanvas.canvas;
        mapViewport = mapViewCanvas.mapViewport;
        boolean generateImageTiles = false;
        {
            int width = this.mapViewport.getMapView().getWidth();
            double scale = this.mapViewport.getScale();
            PointD center = this.mapViewport.getCenter();

            // A changed viewport empties lastLayers. The next call with an unchanged viewport then
            // finds the layers different and generates once more, this time recording them.
            if (width != this.lastWidth
                    || scale != this.lastScale
                    || !center.equals(this.lastCenter)) {
                this.lastWidth = width;
                this.lastScale = scale;
                this.lastCenter = center;
                this.lastLayers.clear();
                generateImageTiles = true;
            } else {
                if (!layers.equals(lastLayers)) {
                    lastLayers.clear();
                    lastLayers.addAll(layers);
                    generateImageTiles = true;
                }
            }
        }
        if (generateImageTiles) {
            {
                MapViewport mapViewport = this.mapViewport;
                int mapCanvasWidth = canvas.getWidth();
                int mapCanvasHeight = canvas.getHeight();
                // The visible CRS extent comes from the canvas corners. Only the bottom-right
                // pixel corner is set, to the canvas size; tlPixelBounds keeps its initial value.
                brPixelBounds.set(mapCanvasWidth, mapCanvasHeight);
                mapViewport.fromPixels(tlPixelBounds, tlCrsBounds);
                mapViewport.fromPixels(brPixelBounds, brCrsBounds);
            }

            this.currentImageTiles.clear();
            boolean skipLayer = false, foundTMS = false;
            SRS srs = this.mapViewport.getSrs();
            // Uses the smaller of the plain and density-adjusted scales. The quotient, mapScale,
            // is the value compared with each matrix's scaleDenominatorX below.
            double geoScale = Math.min(this.mapViewport.getScale(), this.mapViewport.getDensityAdjustedScale());
            double mapScale = geoScale / 0.00028;
            // At most one layer is drawn. The loop ends at the first layer that yields a tile
            // matrix, or at the first layer skipped for being zoomed in too far. Layers with no
            // SRS match, or with no matrix coarse enough, are passed over.
            for (WMTSLayer layer : this.layers) {
                skipLayer = false;
                TileMatrixSet tms = null;
                // Takes the first linked matrix set whose CRS matches the viewport SRS; links
                // missing from the capabilities are ignored.
                for (String tmsLink : layer.getTileMatrixSetLinks()) {
                    TileMatrixSet possibleTMS = this.capabilities.tileMatrixSets.get(tmsLink);
                    if (possibleTMS != null && srs.matches(possibleTMS.getSupportedCrs().toString())) {
                        tms = possibleTMS;
                        break;
                    }
                }
                if (tms == null) {
                    continue;
                }
                this.currentTMS = tms;

                TileMatrixSet.TileMatrix tileMatrix = null;
                int zoomLevel = -1;
                double tmScale = 0d;
                // Expects matrices ordered from largest scale denominator to smallest, and keeps
                // the last one still at or above mapScale. For example, denominators 100000, 50000
                // and 25000 with mapScale 30000 pick 50000 at zoom level 1. With mapScale 120000,
                // no matrix qualifies, tileMatrix stays null and zoomLevel stays -1.
                for (TileMatrixSet.TileMatrix tm : tms.getTileMatrices()) {
                    if (tm.scaleDenominatorX < mapScale) {
                        break;
                    }
                    tmScale = tm.scaleDenominatorX;
                    tileMatrix = tm;
                    zoomLevel++;
                }
                this.currentZoomLevel = zoomLevel;

                // Example: with mapScale 2000 and a finest denominator of 25000, 2000 is below
                // 25000/8 = 3125. The layer is then skipped unless this is the last matrix and
                // AllowOverzooming is true.
                if (mapScale < tmScale / SCALE_ALLOWANCE) {
                    if (zoomLevel < tms.getTileMatrices().size() - 1 || !PropertyManager.booleanValueForKey("AllowOverzooming", false)) {
                        skipLayer = true;
                    }
                }
                // zoomed in too far for the available matrices: nothing is drawn
                if (skipLayer) {
                    break;
                }

                if (tileMatrix != null) {
                    foundTMS = true;
                    // generate a centered list of tiles
                    {
                        int col1 = 0;
                        int col4 = 0;
                        int row1 = 0;
                        int row4 = 0;

                        // Finds the tile columns and rows covering the visible extent, then clamps
                        // them to the matrix. For example, a view spanning columns -2 to 5 of a
                        // 4-column matrix keeps columns 0 to 3.
                        col1 += tileMatrix.getCol(tlCrsBounds.x);
                        col4 += tileMatrix.getCol(brCrsBounds.x);
                        row1 += tileMatrix.getRow(tlCrsBounds.y);
                        row4 += tileMatrix.getRow(brCrsBounds.y);

                        col1 = Math.max(col1, 0);
                        col4 = Math.min(col4, tileMatrix.cols - 1);
                        row1 = Math.max(row1, 0);
                        row4 = Math.min(row4, tileMatrix.rows - 1);

                        addCurrentImageTiles(layer, tms, tileMatrix, row1, col1, row4, col4);
                    }
                    break;
                }
            }
            // After a skip, currentTMS keeps the matrix set that was tried, so the scripted
            // getters still report it.
            if (!foundTMS && !skipLayer) {
                this.currentTMS = null;
            }
            this.hadDataAvailable = foundTMS;

            // Only tiles not already in readyImageTiles are fetched.
            this.requiredImageTiles.clear();
            if (this.hadDataAvailable) {
                this.requiredImageTiles.addAll(this.currentImageTiles.values());
                synchronized (this.readyImageTiles) {
                    this.requiredImageTiles.removeAll(this.readyImageTiles.values());
                }

                synchronized (this) {
                    try {
                        ThreadPoolExecutor threadPoolExecutor = getThreadPoolExecutor();
                        if (!forceRender) {
                            // Drops fetches and retries still queued for an earlier view before
                            // queueing this view's tiles. Fetchers that are already running finish
                            // and still publish their tiles.
                            threadPoolExecutor.getQueue().clear();
                            for (ImageTile imageTile : this.requiredImageTiles) {
                                Runnable imageTileFetcher = getImageTileFetcher(imageTile);
                                threadPoolExecutor.execute(imageTileFetcher);
                            }
                        } else {
                            List<Callable<Void>> fetchers = new ArrayList<Callable<Void>>();
                            for (ImageTile imageTile : this.requiredImageTiles) {
                                Callable<Void> imageTileFetcher = getImageTileCallableFetcher(imageTile);
                                fetchers.add(imageTileFetcher);
                            }
                            try {
                                // Blocks until every fetcher has finished, so the paint below
                                // includes whatever tiles they obtained.
                                threadPoolExecutor.invokeAll(fetchers);
                            } catch (InterruptedException e) {
                                LOG.warn(WMTSOverlay.class, "Failed to execute synchronous WMTS render call.", e);
                                return RenderStatus.NOT_DRAWN;
                            }
                        }
                    } catch (RejectedExecutionException e) {
                        LOG.warn(WMTSOverlay.class, "Failed to execute image tile fetcher, layer must be removed (Executor is shutdown).", e);
                        return RenderStatus.NOT_DRAWN;
                    }
                }
            }
        }

        RenderStatus renderStatus = RenderStatus.NOT_DRAWN;
        if (this.hadDataAvailable) {
            synchronized (this.readyImageTiles) {
                // Pruning runs under the same lock as fetcher writes and before painting, so stale
                // tiles are removed and not drawn.
                pruneReadyImageTiles();
                for (ImageTile imageTile : this.readyImageTiles.values()) {
                    if (imageTile.getImage() != null) {
                        renderStatus = RenderStatus.DRAWN;
                        Envelope imageTileBounds = imageTile.getBounds();
                        // The top-left corner uses minX and maxY because pixel y grows downward
                        // while the bounds' maxY is the top edge.
                        tlCrs.x = imageTileBounds.minX;
                        tlCrs.y = imageTileBounds.maxY;
                        brCrs.x = imageTileBounds.maxX;
                        brCrs.y = imageTileBounds.minY;
                        this.mapViewport.toPixels(tlCrs, tlPixel);
                        this.mapViewport.toPixels(brCrs, brPixel);
                        dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
                        canvas.drawBitmap(imageTile.getImage(), null, dstRect, paint);
                    } else {
                        // A null image is expected only offline, where unavailable stores one;
                        // when online it is logged.
                        if (NetworkStatus.getInstance().isOnline()) {
                            LOG.error(WMTSOverlay.class, "Expected image was not found");
                        }
                    }
                }
            }
        }

        return renderStatus;
    }

    /**
     * Overridable hooks that supply fetchers. Both return a new ImageTileFetcher by default.
     */
    protected Runnable getImageTileFetcher(ImageTile imageTile) {
        return new ImageTileFetcher(imageTile);
    }

    protected Callable<Void> getImageTileCallableFetcher(ImageTile imageTile) {
        return new ImageTileFetcher(imageTile);
    }

    /**
     * Limits readyImageTiles to what the view can use; the caller holds its lock. Without quad
     * tree ids, every tile that is not current is dropped. With them, off-screen tiles of the
     * current level are dropped at once. Tiles from other levels stay only as placeholders while a
     * current tile they overlap is still missing.
     */
    private void pruneReadyImageTiles() {
        if (currentImageTiles.isEmpty()) {
            return;
        }

        Set<String> currentImageTileIds = currentImageTiles.keySet();
        boolean useQuadTreePruning = false;
        // The mode follows the first current tile. All current tiles come from one matrix set, and
        // either all of them or none of them get quad tree ids.
        if (currentImageTiles.values().iterator().next().getQuadTreeId() != null) {
            useQuadTreePruning = true;
        }

        Set<String> readyImageTileIds = readyImageTiles.keySet();
        String readyQuadTreeId;

        tilesToPrune.clear();
        Iterator<String> readyImageTileIdsIter = readyImageTileIds.iterator();
        if (useQuadTreePruning) {
            // populate pruning list and remove tiles from readyImageTiles that
            // are not the currently requested zoom level
            int preferredLength = currentImageTileIds.iterator().next().length();
            while (readyImageTileIdsIter.hasNext()) {
                readyQuadTreeId = readyImageTileIdsIter.next();
                // && binds tighter than ||. A GeoPackage tile from another zoom level, or an
                // off-screen key of the current length, is removed now; other non-current keys
                // become pruning candidates.
                if (readyImageTiles.get(readyQuadTreeId) instanceof GeoPackageImageTile
                        && ((GeoPackageImageTile) readyImageTiles.get(readyQuadTreeId)).getZoomLevel() != getCurrentZoomLevel()
                        || !currentImageTileIds.contains(readyQuadTreeId)
                        && readyQuadTreeId.length() == preferredLength) {
                    readyImageTileIdsIter.remove();
                } else {
                    if (currentImageTileIds.contains(readyQuadTreeId)) {
                        continue;
                    }
                    tilesToPrune.add(readyQuadTreeId);
                }
            }
            if (!tilesToPrune.isEmpty()) {
                boolean tileRequired;
                for (String tileId : tilesToPrune) {
                    tileRequired = false;
                    // A coarser candidate stays while a current tile inside it, up to five levels
                    // down, is not ready. For example, while current L012 is missing, ready L01
                    // expands to L010..L013 and is kept; once L012 is ready, L01 is removed.
                    // Candidates more than five levels coarser reach no current key and are
                    // removed.
                    if (tileId.length() < preferredLength) {
                        coveringTiles.clear();
                        populateQuadTreeCoveringTiles(Math.min((preferredLength - tileId.length()), 5), tileId);
                        coveringTiles.removeAll(readyImageTileIds);
                        coveringTiles.retainAll(currentImageTileIds);
                        if (!coveringTiles.isEmpty()) {
                            tileRequired = true;
                        }
                    } else {
                        // A finer candidate stays while the current tile it lies in is still
                        // missing. For example, ready L0123 is kept while current L01 is not
                        // ready, and removed once L01 arrives or leaves the view.
                        String coveringTile = tileId.substring(0, preferredLength);
                        if (!readyImageTileIds.contains(coveringTile) && currentImageTileIds.contains(coveringTile)) {
                            tileRequired = true;
                        }
                    }
                    if (!tileRequired) {
                        readyImageTiles.remove(tileId);
                    }
                }
            }
        } else {
            // remove tiles from readyImageTiles that are no longer current
            while (readyImageTileIdsIter.hasNext()) {
                readyQuadTreeId = readyImageTileIdsIter.next();
                if (!currentImageTileIds.contains(readyQuadTreeId)) {
                    readyImageTileIdsIter.remove();
                }
            }
        }
    }

    /**
     * Adds every descendant key of base down to len levels, 4 + 16 + ... keys in all, so 1364 for
     * len 5. Each pass rebuilds sb from base, so the recursive call clearing it does no harm.
     */
    private void populateQuadTreeCoveringTiles(int len, String base) {
        for (int i = 0; i < 4; i++) {
            StringUtils.clear(sb);
            sb.append(base);
            coveringTiles.add(sb.append(i).toString());
            if (len > 1) {
                populateQuadTreeCoveringTiles(len - 1, sb.toString());
            }
        }
    }

    /**
     * Does nothing until drawCacheable has stored an invalidator.
     */
    final void invalidateMap() {
        if (null != mapViewInvalidator) {
            mapViewInvalidator.invalidateMap();
        }
    }

    /**
     * Synchronized on the class so concurrent first calls create only one cache.
     */
    static synchronized Cache<ImageTile> getCacheInstance() {
        if (CACHE_INSTANCE == null) {
            CACHE_INSTANCE = new PersistentSerializableObjectCache<ImageTile>("WMTSOverlay", 10000, ImageTile.class);
        }
        return CACHE_INSTANCE;
    }

    /**
     * Adds the inner rectangle first by recursion, then this rectangle's border, so tiles go in
     * from the middle outward. For rows 0..2 and columns 0..2, the order is (1,1); then (0,0),
     * (0,2), (1,0), (1,2), (2,0), (2,2); then (0,1), (2,1). The col1<col4 and row1<row4 checks
     * keep a one-column or one-row border from adding a tile twice.
     */
    private void addCurrentImageTiles(WMTSLayer layer, TileMatrixSet tms, TileMatrixSet.TileMatrix tileMatrix, int row1, int col1, int row4, int col4) {
        if (row1 <= row4 && col1 <= col4) {
            addCurrentImageTiles(layer, tms, tileMatrix, row1 + 1, col1 + 1, row4 - 1, col4 - 1);
        }
        for (int row = row1; row <= row4; row++) {
            addCurrentImageTile(layer, tms, tileMatrix, row, col1);
            if (col1 < col4) {
                addCurrentImageTile(layer, tms, tileMatrix, row, col4);
            }
        }
        for (int col = col1 + 1; col <= col4 - 1; col++) {
            addCurrentImageTile(layer, tms, tileMatrix, row1, col);
            if (row1 < row4) {
                addCurrentImageTile(layer, tms, tileMatrix, row4, col);
            }
        }
    }

    /**
     * Each step halves the matrix and picks a quadrant digit: 0 for top-left, 1 for top-right, 2
     * for bottom-left, 3 for bottom-right. For row 2, column 1 of a 4x4 matrix, the halves are
     * 2x2: the bottom-left quadrant gives 2 and row 0. The next halves are 1x1, where column 1 is
     * right and gives 1, so the id is "21".
     */
    private void addCurrentImageTile(WMTSLayer layer, TileMatrixSet tms, TileMatrixSet.TileMatrix tileMatrix, int row, int col) {
        String quadTreeId = null;
        if (tms.canUseQuadTreeIds()) {
            int rows = tileMatrix.rows;
            int cols = tileMatrix.cols;
            if (rows == 1 && cols == 1) {
                quadTreeId = "0";
            } else {
                StringUtils.clear(sb);
                int tileCol = col;
                int tileRow = row;
                while (rows > 1 && cols > 1) {
                    rows /= 2;
                    cols /= 2;
                    if (tileRow < rows && tileCol < cols) {
                        sb.append('0');
                    } else if (tileRow < rows) {
                        sb.append('1');
                        tileCol -= cols;
                    } else if (tileCol < cols) {
                        sb.append('2');
                        tileRow -= rows;
                    } else {
                        sb.append('3');
                        tileRow -= rows;
                        tileCol -= cols;
                    }
                }
                quadTreeId = sb.toString();
                StringUtils.clear(sb);
            }
        }

        ImageTile imageTile = getImageTile(layer, tms.getIdentifier(), tileMatrix.identifier,
                currentZoomLevel, col, row, quadTreeId);
        // The URL takes the bare digits, before the layer prefix is added.
        if (quadTreeId != null && imageTile.getImageUrl() != null) {
            // fill in the Bing tile id placeholder before the layer prefix is added to the key
            imageTile.setImageUrl(imageTile.getImageUrl().replace("{BingTileId}", quadTreeId));
        }
        //note WMTS uses y (row) then x (col) convention
        imageTile.setId(
                sb.append(this.capabilities.capabilitiesUrl).append(":")
                .append(layer.getIdentifier()).append(":")
                .append(row).append(",").append(col).append("[")
                .append(tms.getIdentifier()).append(":")
                .append(tileMatrix.identifier).append("]").toString());
        // The full id, such as url:layer:3,5[tms:tm] for row 3 and column 5, is the cache key.
        StringUtils.clear(sb);
        // The stored quad tree id carries the layer identifier as a prefix; for example, layer L
        // with digits 21 gives L21.
        imageTile.setQuadTreeId(quadTreeId != null ? sb.append(layer.getIdentifier()).append(quadTreeId).toString() : null);
        StringUtils.clear(sb);
        // The bounds run from this column's left edge to the next column's left edge, and from the
        // next row's top edge, which is this tile's bottom, to this row's top.
        imageTile.setBounds(new Envelope(
                null,
                tileMatrix.getLeft(col),
                tileMatrix.getTop(row + 1),
                tileMatrix.getLeft(col + 1),
                tileMatrix.getTop(row)));
        // Uses the same key choice as updateImageTile, so the two maps line up.
        this.currentImageTiles.put(imageTile.getQuadTreeId() != null ? imageTile.getQuadTreeId() : imageTile.getId(), imageTile);
    }

    /**
     * Builds a tile with only its URL set; addCurrentImageTile fills in the id, quad tree id and
     * bounds. curX is the column and curY the row, and a null template result stays null.
     */
    protected ImageTile getImageTile(WMTSLayer layer, String tileMatrixSet, String tileMatrix, int zoomLvl, int curX, int curY, String quadTreeId) {
        ImageTile imageTile = new ImageTile();
        String imageUrl = layer.getReplacedGetTileTemplate(tileMatrixSet, tileMatrix, curX, curY, quadTreeId);
        // A URL always ends up with a query part.
        if (imageUrl != null && !imageUrl.contains("?")) {
            imageUrl += "?";
        }
        imageTile.setImageUrl(imageUrl);

        return imageTile;
    }

    @ScriptCallable
    @Override
    public void setAlphaPercent(Integer percent) {
        super.setAlphaPercent(percent);
        // Copies the overlay's alpha into the paint, so drawBitmap applies it to every tile.
        paint.setAlpha(getAlpha(null));
    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        // Prefers getCapabilitiesUrl when it is set, else capabilitiesUrl.
        return this.capabilities.getCapabilitiesUrl != null ? this.capabilities.getCapabilitiesUrl : this.capabilities.capabilitiesUrl;
    }

    @ScriptCallable
    @Override
    public String getLayerName() {
        // Returns the first enabled id found among the capability layers, else the first entry of
        // layers; with no layers, get(0) throws.
        if (!enabledLayerIds.isEmpty()) {
            for (String layerId : enabledLayerIds) {
                for (WMTSLayer layer : this.capabilities.layers) {
                    if (layerId.equals(layer.getIdentifier())) {
                        return layer.getIdentifier();
                    }
                }
            }
        }
        return this.layers.get(0).getIdentifier();
    }

    /**
     * Always returns null; unavailable calls it without using the result.
     */
    protected static Bitmap getUnavailableImage() {
        return null;
    }

    @ScriptCallable
    @Override
    public Envelope getBounds() {
        // null while the capabilities are still loading: the viewport then keeps its SRS bounds
        return this.capabilities == null ? null : this.capabilities.bounds;
    }

    @ScriptCallable
    @Override
    public List<SRS> getSupportedSrsList() {
        // Collects the distinct supported CRSs of every layer's linked matrix sets, in first-seen
        // order. Unknown links and layers without links add nothing.
        Set<SRS> srsSet = new LinkedHashSet<SRS>();
        for (WMTSLayer l : this.layers) {
            List<String> tmsIds = l.getTileMatrixSetLinks();
            if (tmsIds != null && !tmsIds.isEmpty()) {
                for (String tmsId : tmsIds) {
                    TileMatrixSet tms = this.capabilities.tileMatrixSets.get(tmsId);
                    if (tms != null) {
                        srsSet.add(tms.getSupportedCrs());
                    }
                }
            }
        }
        return new ArrayList<SRS>(srsSet);
    }

    @ScriptCallable
    @Override
    public Image getIcon() {
        return new Image(new Resource("wmts.png"));
    }

    @ScriptCallable
    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    @ScriptCallable
    public String getTileMatrixSetIdentifier() {
        // Returns the empty string while no matrix set is current, for example before the first
        // draw or when no layer matched the SRS.
        return this.currentTMS == null ? "" : this.currentTMS.getIdentifier();
    }

    @ScriptCallable
    public int getNumberOfMatrices() {
        // Returns 0 while no matrix set is current.
        return this.currentTMS == null ? 0 : this.currentTMS.getTileMatrices().size();
    }
}
