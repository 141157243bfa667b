/*
 * Keeps the application-wide registry of opened GeoPackage files and directories, and turns their
 * SQLite contents into map layers and overlays. Opening a package runs openGeoPackageFile, then
 * initGeoPackage, then loadGeoPackageLayers, which reads gpkg_contents and finishes each layer's
 * extended contents either on the calling thread or on a worker thread. From those layers it
 * builds view, group or plain overlays and stores them in a GeoPackageGroup. Drawing and
 * identification read feature rows through loadGeoPackageFeatureOverview and
 * loadGeoPackageFeatureDetails, which merge a staged schema over the main one; tile and elevation
 * layers read blobs through getBytes. Schema lookups are memoized in static maps keyed by database
 * path, and every handle comes from the shared pool; sync callbacks build change files from the
 * revision tree and refresh feature layers on success.
 */
package net.dorroria.ccps.geopackage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.pool.SQLiteDatabasePool;
import net.dorroria.ccps.db.pool.SQLiteSingleConnectionDatabasePool;
import net.dorroria.ccps.geopackage.attribs.Attribute;
import net.dorroria.ccps.geopackage.attribs.AttributeList;
import net.dorroria.ccps.geopackage.attribs.AttributeValue;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.geopackage.layers.GeoPackageAssociatedFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageBlobFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageDirLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageElevationOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.layers.HasGeoPackageLayer;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.RevisionNode;
import net.dorroria.ccps.geopackage.revisions.RevisionPaths;
import net.dorroria.ccps.geopackage.revisions.RevisionTree;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.revisions.StagedChangesHelper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.style.GeoPackageStyleDao;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.geopackage.sync.Revision;
import net.dorroria.ccps.geopackage.sync.SyncCallback;
import net.dorroria.ccps.geopackage.sync.SyncClientCallback;
import net.dorroria.ccps.geopackage.sync.SyncFactory;
import net.dorroria.ccps.geopackage.sync.SyncServerCallback;
import net.dorroria.ccps.geopackage.toc.GroupDefinition;
import net.dorroria.ccps.geopackage.toc.TOCGroup;
import net.dorroria.ccps.geopackage.views.ViewVisibility;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Raster;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.projection.ProjectionManager;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.CancelledOp;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.projection.MercatorProjectionGeoPoint;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * A lazily created singleton. The two package lists and the overlay map are per-instance state
 * changed by the script-callable methods, while the schema caches are static and shared by every
 * caller.
 */
public class GeoPackageManager {
    protected final static Logger LOG = LoggerFactory.IMPL;
    /**
     * Every handle obtained through getSQLiteDatabase comes from this pool, keyed by the file's
     * absolute path, and releasePooledDatabase is called with the same path form when a package
     * goes away.
     */
    public static SQLiteDatabasePool DB_POOL = new SQLiteSingleConnectionDatabasePool();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    protected static volatile GeoPackageManager instance;
    /**
     * Shared by every feature read without a style table, so one instance serves many features at
     * once.
     */
    public final static Style DEFAULT_STYLE;
    /**
     * Maps "path|schema.table" to whether the table exists, for example "/data/a.gpkg|main.roads".
     * Entries are only dropped by clearHasTableColumnCache, so a table created later still gets
     * the cached answer until then.
     */
    private static Map<String, Boolean> hasTableCache = new ConcurrentHashMap<>();
    /**
     * Maps "path|table|column" to whether the column exists; filled and cleared together with
     * hasTableCache.
     */
    private static Map<String, Boolean> hasTableColumnCache = new ConcurrentHashMap<>();
    /**
     * This and the next two caches are keyed by "path|table" and hold geometry columns,
     * primary-key name and column lists. clearHasTableColumnCache does not touch them.
     */
    private static Map<String, List<GeometryColumn>> geomColumnsCache = new ConcurrentHashMap<>();
    private static Map<String, String> primaryColumnCache = new ConcurrentHashMap<>();
    private static Map<String, List<TableColumn>> tableColumnsCache = new ConcurrentHashMap<>();

    static {
        // Red outline 3 units wide at full opacity with a red fill at 10 percent opacity.
        DEFAULT_STYLE = new Style();
        DEFAULT_STYLE.setStrokeWeight(3.0);
        DEFAULT_STYLE.setStrokeColor("#FF0000");
        DEFAULT_STYLE.setStrokeOpacity(1.0);
        DEFAULT_STYLE.setFillColor("#FF0000");
        DEFAULT_STYLE.setFillOpacity(0.1);
    }

    protected ProgressTaskManager progressTaskManager;
    /**
     * The UNIQUE constraint lets each file path be recorded at most once in the attached user
     * database.
     */
    protected final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS user.knownGeoPackages (filepath TEXT, " +
            "CONSTRAINT uniqueFilepath UNIQUE (filepath))";
    protected final String DELETE_GEOPACKAGE_PATH = "DELETE FROM user.knownGeoPackages WHERE filepath=?";
    protected final String SELECT_FILE_PATHS = "SELECT filepath FROM user.knownGeoPackages";

    /**
     * Matches cell-style file names inside a directory package. For example "E012N45.gpkg" yields
     * groups "E", "012", "N", "45", and initGeoPackage turns those into a one-degree tile extent.
     */
    private Pattern mgcpCellPattern = Pattern.compile("([WE])(\\d{3})([NS])(\\d{2})\\..*");

    /**
     * allGeoPackages holds packages that initialized successfully; allDisconnectedGeoPackages
     * holds packages whose files were missing or removed, so externalStorageInserted can try them
     * again. Membership tests rely on GeoPackage equality.
     */
    protected final List<GeoPackage> allGeoPackages = new ArrayList<>();
    protected final List<GeoPackage> allDisconnectedGeoPackages = new ArrayList<>();
    /**
     * Lets getOverlay and getFilePath find an overlay by its unique identifier. initGeoPackage and
     * addToOverlays fill it; deleteGeoPackage, externalStorageRemoved and disconnect remove
     * entries.
     */
    private final Map<String, ManageableOverlay> identifierToOverlayMap = new HashMap<>();

    /**
     * Runs initDataModel so the known-packages table exists before any lookup against it.
     */
    protected GeoPackageManager() {
        initDataModel();
    }

    @ScriptCallable
    public final void initDataModel() {
        // The table lives in the attached "user" database, so creation is skipped when that
        // database is not attached.
        DataModel dataModel = DataModel.getInstance();
        if (dataModel.isDatabaseAttached("user")) {
            SQL.execute(CREATE_TABLE);
        }
    }

    @ScriptCallable
    public static GeoPackageManager getInstance() {
        // Double-checked locking: the unsynchronized read serves the common case, and the second
        // check inside the lock stops two threads from each building a manager.
        if (instance == null) {
            synchronized (GeoPackageManager.class) {
                if (instance == null) {
                    instance = new GeoPackageManager();
                }
            }
        }

        return instance;
    }

    @ScriptCallable
    public boolean isValidGeoPackage(String filepath) {
        // A plain file is valid only if its whole name ends in ".gpkg" or ".sgpkg"
        // (case-sensitive, so "A.GPKG" fails). A directory is valid only if it is non-empty and
        // every entry is a file with one of those endings or their "-journal" forms, so one
        // "readme.txt" rejects it. Missing paths and empty directories return false.
        File file = new File(filepath);
        if (file.exists()) {
            if (file.isFile() && file.getName().matches(".*\\.gpkg|.*\\.sgpkg")) {
                return true;
            } else if (file.isDirectory()) {
                File[] allFiles = file.listFiles();
                if (allFiles != null && allFiles.length > 0) {
                    for (File curFile : allFiles) {
                        if (!(curFile.isFile() && curFile.getName().matches(".*\\.gpkg|.*\\.sgpkg|.*\\.gpkg-journal|.*\\.sgpkg-journal"))) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shortcut without basic credentials and with no explicit file name.
     */
    @ScriptCallable
    public void downloadGeoPackage(String url, String callBackFunctionId) {
        downloadGeoPackage(url, callBackFunctionId, false, null);
    }

    /**
     * Hands the transfer to the large-file downloader bound to the script callback id. Exceptions
     * thrown while starting it are logged and swallowed, and nothing is returned to the caller.
     */
    @ScriptCallable
    public void downloadGeoPackage(final String url, final String callBackFunctionId, final boolean useBasicCredentials, final String fileName) {
        try {
            HttpClientFactory.createLargeFileDownloader(callBackFunctionId, null).downloadFile(url, useBasicCredentials, fileName);
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to download GeoPackage: ", e);
        }
    }

    /**
     * Blocking download named after the last path segment, so a URL ending in "/data/roads.gpkg"
     * saves as "roads.gpkg". Returns the absolute path, or null if the download threw.
     */
    @Deprecated
    @ScriptCallable
    public String downloadGeoPackage(String url) {
        String filepath = null;
        try {
            String[] splitStrs = url.split("/");
            File filename = FileDownloader.downloadFileFromUrl(url, splitStrs[splitStrs.length - 1]);
            filepath = filename.getAbsolutePath();
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to download GeoPackage: ", e);
        }

        return filepath;
    }

    /**
     * Returns one of four status strings: "Success", "A problem occurred while opening the
     * GeoPackage", "File does not exist", or "Unable to locate the file" for a null or blank path.
     * A path that is already open returns "Success" without initializing again.
     */
    @ScriptCallable
    public String openGeoPackageFile(String filepath, boolean synchronous, boolean hasEditPermission) {
        String status = "Unable to locate the file";
        if (filepath != null && !"".equals(filepath.trim())) {
            filepath = filepath.replace("file:///", "/");
            File geoPackageFile = new File(filepath);
            if (geoPackageFile.exists()) {
                // Compares File objects, so the same file reached through a different path string
                // is not treated as open.
                for (GeoPackage geoPackage : allGeoPackages) {
                    if (geoPackageFile.equals(geoPackage.getGeoPackageFile())) {
                        return "Success";
                    }
                }
            }

			//Not found open, lets open it.
            GeoPackage geoPackage;
            // Directories become GeoPackageDir packages. That constructor gets no edit-permission
            // flag.
            if (geoPackageFile.isDirectory()) {
                geoPackage = new GeoPackageDir(geoPackageFile);
            } else {
                geoPackage = new GeoPackage(geoPackageFile, hasEditPermission);
            }

			// If the file doesn't exist, add it to the disconnected list so it can be reopened later.
            if (geoPackageFile.exists()) {
                // initGeoPackage returns false after logging any exception, and that maps to the
                // "problem occurred" status here.
                if (initGeoPackage(geoPackage, synchronous)) {
                    status = "Success";
                } else {
                    status = "A problem occurred while opening the GeoPackage";
                }
            } else {
                // Releases any pooled connection left under the missing path before listing the
                // package as disconnected.
                DB_POOL.releasePooledDatabase(geoPackageFile.getAbsolutePath());
                if (!allDisconnectedGeoPackages.contains(geoPackage)) {
                    allDisconnectedGeoPackages.add(geoPackage);
                }

                status = "File does not exist";
            }
        }

        return status;
    }

    /**
     * Shortcut for synchronous = false, which lets loadGeoPackageLayers finish extended contents
     * on a worker thread unless the file is already analyzed.
     */
    @ScriptCallable
    public String openGeoPackageFile(String filepath, boolean hasEditPermission) {
        return openGeoPackageFile(filepath, false, hasEditPermission);
    }

    /**
     * Only records the path as disconnected. It does not touch allGeoPackages, the overlay map or
     * the pool. A GeoPackage built here carries no edit-permission flag, and that is the value
     * externalStorageInserted later reopens with.
     */
    @ScriptCallable
    public void setDisconnected(String filepath) {
        if (filepath != null && !"".equals(filepath.trim())) {
            filepath = filepath.replace("file:///", "/");
            File geoPackageFile = new File(filepath);
            GeoPackage gp;
            if (geoPackageFile.isDirectory()) {
                gp = new GeoPackageDir(geoPackageFile);
            } else {
                gp = new GeoPackage(geoPackageFile);
            }

            if (!allDisconnectedGeoPackages.contains(gp)) {
                allDisconnectedGeoPackages.add(gp);
            }
        }
    }

    @ScriptCallable
    public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
        this.progressTaskManager = progressTaskManager;
    }

    /**
     * Builds layers for a file or directory package, counts features, assembles view or plain
     * overlays and stores them in a new GeoPackageGroup. It then moves the package to the open
     * list and off the disconnected list. Any exception is logged and yields false.
     */
    public final boolean initGeoPackage(GeoPackage geoPackage, boolean synchronous) {
        try {
			// get the list of GeoPackage files.
            // if the GeoPackage is actually a directory, then we have to read each file contained
            // within that directory
            List<File> gpFiles = new LinkedList<File>();
            GeoPackageDirLayer gpDirLayer = null;
            // A directory gets a roll-up layer identified by its absolute path, registered in the
            // overlay map, and every file inside becomes a source of layers for it.
            if (geoPackage instanceof GeoPackageDir) {
                File[] files = ((GeoPackageDir) geoPackage).getGeoPackageFiles();
                Collections.addAll(gpFiles, files);
                gpDirLayer = new GeoPackageDirLayer(geoPackage);
                gpDirLayer.identifier = geoPackage.getGeoPackageFile().getAbsolutePath();
                gpDirLayer.setTitle(geoPackage.getGeoPackageFile().getName());
                gpDirLayer.description = geoPackage.getDescription();
                geoPackage.add(gpDirLayer);
                identifierToOverlayMap.put(gpDirLayer.identifier, gpDirLayer.getOverlay());
            } else {
                gpFiles.add(geoPackage.getGeoPackageFile());
            }

            /*
            Query the GeoPackage for it's active data layers
             */
            List<GeoPackageLayer> layers = new LinkedList<GeoPackageLayer>();
            for (File curGpFile : gpFiles) {
                // The cell-name shortcut applies only inside directory packages; a single file
                // always goes through loadGeoPackageLayers. find() searches anywhere in the name,
                // so a prefix before the cell code still matches.
                Matcher m = mgcpCellPattern.matcher(curGpFile.getName());
                if (gpDirLayer != null && m.find()) {
                    String lonIndicator = m.group(1);
                    double lonDegree = Double.parseDouble(m.group(2));
                    String latIndicator = m.group(3);
                    double latDegree = Double.parseDouble(m.group(4));
                    // The sign comes from the hemisphere letter and the cell spans one degree
                    // upward in each axis. "W077S05.gpkg" gives latitude -5 to -4 and longitude
                    // -77 to -76 before the corners are projected to Web Mercator.
                    double llLatMerc = MercatorProjectionGeoPoint.convertLatToMercator(
                            (latIndicator.equals("S") ? -1.0 : 1.0) * latDegree
                    );
                    double llLonMerc = MercatorProjectionGeoPoint.convertLonToMercator(
                            (lonIndicator.equals("W") ? -1.0 : 1.0) * lonDegree
                    );

                    double urLatMerc = MercatorProjectionGeoPoint.convertLatToMercator(
                            (latIndicator.equals("S") ? -1.0 : 1.0) * latDegree + 1.0
                    );
                    double urLonMerc = MercatorProjectionGeoPoint.convertLonToMercator(
                            (lonIndicator.equals("W") ? -1.0 : 1.0) * lonDegree + 1.0
                    );
                    Envelope extents = new Envelope(SRS.EPSG3857, llLonMerc, llLatMerc, urLonMerc, urLatMerc);

                    // Each cell file becomes its own tile layer bounded by the cell, without
                    // reading the file's contents at this point.
                    GeoPackage thisGeoPackage = new GeoPackage(curGpFile);
                    GeoPackageTileLayer layer = new GeoPackageTileLayer(thisGeoPackage);
                    layer.setBounds(extents);

                    // Fixed starting scale: 5.590822640287178E8 divided by 2 to the 10th (1024) is
                    // about 545978.77.
                    double startScale = 5.590822640287178E8 / Math.pow(2.0, 10.0);
                    layer.setStartScale(startScale);

                    layers.add(layer);
                } else {
                    // Non-cell files are read in full; the time taken is logged at debug level.
                    long _start = System.currentTimeMillis();
                    layers.addAll(loadGeoPackageLayers(geoPackage, curGpFile, null, synchronous));
                    LOG.debug(GeoPackageManager.class, "Time to load layers: " + (System.currentTimeMillis() - _start) + "ms");
                }
            }

            // manageableOverlays is what the user sees and toggles. sourceOverlays is every layer
            // overlay of a file package. sourceMap maps a feature layer name to its overlay so
            // view overlays can reach the source overlays.
            final List<ManageableOverlay> manageableOverlays = new LinkedList<ManageableOverlay>();
            final List<Overlay> sourceOverlays = new ArrayList<>();
            Map<String, GeoPackageFeatureOverlay> sourceMap = new HashMap<>();
            // For file packages each overlay is enabled and each feature table is counted with
            // count(*). The count is stored on the layer, and addToOverlays uses it to leave empty
            // tables out. A failed count is logged and the layer keeps its previous count.
            try (SQLiteDatabase db = this.getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                for (GeoPackageLayer gpLayer : layers) {
                    // In a directory of MrSIDs, we don't want to allow they to see anything but the rollup layer
                    if (gpDirLayer == null) {
                        ManageableOverlay overlay = gpLayer.getOverlay();
                        overlay.setEnabled(true);
                        if (overlay instanceof GeoPackageFeatureOverlay) {
                            sourceMap.put(((GeoPackageFeatureOverlay) overlay).getLayerName(), (GeoPackageFeatureOverlay) overlay);
                            SQLiteCursor cursor = null;
                            try {
                                // The table name is quoted so names with spaces or quotes still
                                // form valid SQL.
                                cursor = db.rawQuery("SELECT count(*) FROM  " + quoteIdentifier(((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().getTableName()), null);
                                long count = 0;
                                if (cursor.moveToNext()) {
                                    count = cursor.getLong(0);
                                }

                                ((GeoPackageFeatureOverlay) overlay).getGeoPackageLayer().setFeatureCount(count);
                            } catch (SQLException e) {
                                LOG.error(GeoPackageManager.class, e.getMessage(), e);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }

                        sourceOverlays.add(overlay);

                    }
                }
            }

            Collection<GeoPackageViewOverlay> viewOverlays;
            // Returns null when the package has neither a gpkgext_view nor a gpkgext_toc_groups
            // table.
            try (SQLiteDatabase db = this.getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                viewOverlays = getViewOverlays(db, layers, sourceMap);
            }

            boolean hasViewOverlays = viewOverlays != null && !viewOverlays.isEmpty();
            // Directory packages keep their layers only inside the roll-up layer. When view
            // overlays exist, feature layers are held back here and added later only if no view
            // covers them.
            for (GeoPackageLayer gpLayer : layers) {
                // In a directory of MrSIDs, we don't want to allow they to see anything but the rollup layer
                if (gpDirLayer != null) {
                    gpDirLayer.layers.add(gpLayer);
                } else {
                    geoPackage.add(gpLayer);
                    if (!hasViewOverlays || !(gpLayer instanceof GeoPackageFeatureLayer)) {
                        addToOverlays(manageableOverlays, gpLayer);
                    }
                }
            }

            // Stored visibility is applied before the view overlays are added, so they appear in
            // their saved state. Each view overlay is registered by identifier, and feature layers
            // outside every view are added afterwards.
            if (hasViewOverlays) {
                // apply the stored visibility to the view overlays
                try (SQLiteDatabase db = this.getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                    updateViewVisability(db, viewOverlays);
                }

                manageableOverlays.addAll(viewOverlays);
                for (ManageableOverlay overlay : viewOverlays) {
                    identifierToOverlayMap.put(overlay.getUniqueIdentifier(), overlay);
                }
                addNonViewFeatureLayers(viewOverlays, layers, manageableOverlays);
            }

            // A directory package exposes only its roll-up overlay.
            if (gpDirLayer != null) {
                manageableOverlays.add(gpDirLayer.getOverlay());
            }

            // The group receives the user-facing overlays, the raw source overlays and every
            // feature layer, with a flag telling whether views took over the feature layers.
            geoPackage.geoPackageGroup = new GeoPackageGroup(geoPackage.getGeoPackagePath(),
                    geoPackage.getName(), geoPackage.getDescription(), manageableOverlays, sourceOverlays, getFeatureLayers(layers), hasViewOverlays);
            // The package is added once, and removing it from the disconnected list completes a
            // reconnect made through openGeoPackageFile.
            if (!allGeoPackages.contains(geoPackage)) {
                allGeoPackages.add(geoPackage);
            }

            // Should ensure that it is removed from the disconnected list if it is present
            allDisconnectedGeoPackages.remove(geoPackage);

        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to initGeoPackage: " + geoPackage.getGeoPackageFile().toString(), e);
            return false;
        }

        return true;
    }

    /**
     * Looks for gpkgext_view_visability by exact name. If present, it offers every view overlay to
     * every stored ViewVisibility through enableMatched, starting at 0. SQL errors are logged and
     * leave the overlays unchanged.
     */
    private static void updateViewVisability(SQLiteDatabase db, Collection<GeoPackageViewOverlay> viewOverlays) {
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='gpkgext_view_visability'", null);
            boolean hasViewsVisability = cursor.moveToNext();
            cursor.close();
            if (hasViewsVisability) {
                List<ViewVisibility> visabilities = getViewsVisability(db);
                for (ViewVisibility visability : visabilities) {
                    if(viewOverlays != null)
                    {
                        for (GeoPackageViewOverlay overlay : viewOverlays) {
                            visability.enableMatched(overlay, 0);
                        }
                    }
                }
            }
        }catch(SQLException e){
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the saved path and visible flag per row. A null flag counts as visible; otherwise
     * Boolean.parseBoolean applies, so "TRUE" is true and "yes" or "1" is false.
     */
    private static List<ViewVisibility> getViewsVisability(SQLiteDatabase db) {
        List<ViewVisibility> visabilities = new ArrayList<ViewVisibility>();
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT path, visible FROM gpkgext_view_visability", null);
            while (cursor.moveToNext()) {
                String visible = cursor.getString(1);
                visabilities.add(new ViewVisibility(cursor.getString(0), visible == null ? true : Boolean.parseBoolean(visible)));
            }
        }catch(SQLException e){
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return visabilities;
    }

    /**
     * Adds each feature layer whose identifier appears in no view overlay. View overlays hold
     * copies that keep the original identifier, so identifier equality detects coverage.
     * addToOverlays still drops tables counted as empty.
     */
    private void addNonViewFeatureLayers(Collection<GeoPackageViewOverlay> viewOverlays, List<GeoPackageLayer> layers, List<ManageableOverlay> manageableOverlays) {
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                GeoPackageFeatureLayer fLayer = (GeoPackageFeatureLayer) layer;
                boolean layerOverlay = false;
                for (GeoPackageViewOverlay viewOverlay : viewOverlays) {
                    for (GeoPackageFeatureLayer gpLayer : viewOverlay.getGeoPackageLayers()) {
                        if (gpLayer.getIdentifier().equals(fLayer.getIdentifier())) {
                            layerOverlay = true;
                            break;
                        }
                    }
                }

                if (layerOverlay == false) {
                    addToOverlays(manageableOverlays, fLayer);
                }
            }
        }
    }

    /**
     * Tile layers are always added. Feature layers are added only when the count from
     * initGeoPackage is non-zero. Elevation and other layer kinds are never added here. Each added
     * overlay is enabled and registered under its unique identifier.
     */
    private void addToOverlays(List<ManageableOverlay> manageableOverlays, GeoPackageLayer gpLayer) {
        if ((gpLayer instanceof GeoPackageTileLayer) || (gpLayer instanceof GeoPackageFeatureLayer && ((GeoPackageFeatureLayer) gpLayer).getFeatureCount() != 0)) {
            ManageableOverlay manageOverlay = gpLayer.getOverlay();
            manageOverlay.setEnabled(true);
            if (manageOverlay != null) {
                manageableOverlays.add(manageOverlay);
            }

            identifierToOverlayMap.put(manageOverlay.getUniqueIdentifier(), manageOverlay);
        }
    }

    /**
     * Keeps only feature layers, in their original order.
     */
    private static List<GeoPackageFeatureLayer> getFeatureLayers(List<GeoPackageLayer> layers) {
        List<GeoPackageFeatureLayer> featureLayers = new ArrayList<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                featureLayers.add((GeoPackageFeatureLayer) layer);
            }
        }

        return featureLayers;
    }

    /**
     * gpkgext_view takes precedence; gpkgext_toc_groups is used only when the view table is
     * absent. Both existence checks compare names exactly through sqlite_master.
     */
    private Collection<GeoPackageViewOverlay> getViewOverlays(SQLiteDatabase db, List<GeoPackageLayer> layers, Map<String, GeoPackageFeatureOverlay> overlays) {
        Collection<GeoPackageViewOverlay> viewOverlays = null;
        SQLiteCursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='gpkgext_view'", null);
            boolean hasViews = cursor.moveToNext();
            cursor.close();
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='gpkgext_toc_groups'", null);
            boolean hasGroups = cursor.moveToNext();
            cursor.close();
            if (hasViews) {
                viewOverlays = getViews(db, layers, overlays);
            } else if (hasGroups) {
                viewOverlays = getGroups(db, layers, overlays);
            }
        }catch(SQLException e){
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return viewOverlays;
    }

    /**
     * Builds a table-of-contents tree from gpkgext_toc_groups and attaches each group's table
     * definitions, then returns one view overlay per root group. SQL errors are logged and return
     * whatever overlays were built so far.
     */
    private Collection<GeoPackageViewOverlay> getGroups(SQLiteDatabase db, List<GeoPackageLayer> layers, Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<>();
        SQLiteCursor cursor = null;
        try {
            Map<Integer, TOCGroup> groupMap = new HashMap<>();
            List<TOCGroup> baseGroups = new ArrayList<>();
            // Rows come in id order, so a parent read earlier can take its children. A group whose
            // parent row is missing or has a higher id is neither a root nor attached anywhere.
            cursor = db.rawQuery("SELECT id,parent,title FROM gpkgext_toc_groups ORDER BY id", null);
            while (cursor.moveToNext()) {
                TOCGroup group = new TOCGroup(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
                groupMap.put(group.id, group);
                // Parent id 0 marks a root group.
                if (group.getParentId() == 0) {
                    baseGroups.add(group);
                } else {
                    if (groupMap.containsKey(group.getParentId())) {
                        groupMap.get(group.getParentId()).childrenGroups.add(group);
                        group.parentGroup = groupMap.get(group.getParentId());
                    }
                }
            }

            cursor.close();
            // Definitions naming an unknown group id are ignored.
            cursor = db.rawQuery("SELECT id,groupId,table_name,definition FROM gpkgext_toc_group_definitions ORDER BY id", null);
            while (cursor.moveToNext()) {
                GroupDefinition definition = new GroupDefinition(cursor.getInt(1), cursor.getString(2), cursor.getString(3));
                if (groupMap.containsKey(definition.groupId)) {
                    groupMap.get(definition.groupId).definitions.add(definition);
                }
            }

            // The layer map is rebuilt for each root; it maps table name to the loaded feature
            // layer.
            for (TOCGroup baseGroup : baseGroups) {
                overlays.add(getViewOverlay(baseGroup, groupMap, getLayerMap(layers), sourceOverlays));
            }            
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return overlays;
    }

    /**
     * Gives the group a copy of each loaded feature layer named in its definitions, then recurses
     * into child groups for the child overlays. Definitions for tables with no loaded feature
     * layer are skipped.
     */
    private GeoPackageViewOverlay getViewOverlay(TOCGroup group, Map<Integer, TOCGroup> groupMap, Map<String, GeoPackageFeatureLayer> layerMap, Map<String, GeoPackageFeatureOverlay> overlays) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<>();
        Map<String, GeoPackageFeatureLayer> map = new HashMap<>();
        for (GroupDefinition defintion : group.getAllDefinitions()) {
            if (!layerMap.containsKey(defintion.tableName)) {
                continue;
            }

            // Keyed by table name, so two definitions for the same table produce one copy.
            map.put(defintion.tableName, copyLayer(layerMap.get(defintion.tableName)));
        }

        layers.addAll(map.values());
        // Groups without a title are shown as "Undefined".
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(new GeoPackageView(group), layers, overlays, group.title == null ? "Undefined" : group.title);
        overlay.setEnabled(true);
        List<ManageableOverlay> viewOverlays = new ArrayList<>();
        for (TOCGroup child : group.childrenGroups) {
            viewOverlays.add(getViewOverlay(child, groupMap, layerMap, overlays));
        }
        
        overlay.setChildren(viewOverlays);
        return overlay;
    }

    /**
     * Reads gpkgext_view rows into view nodes. A "%TABLE%" row makes one node per layer; any other
     * row makes one node per distinct value of that column across all layers. Roots and children
     * are then turned into nested overlays that keep only tables whose rows match, and the roots
     * come back sorted by title in descending order.
     */
    private Collection<GeoPackageViewOverlay> getViews(SQLiteDatabase db, List<GeoPackageLayer> layers, Map<String, GeoPackageFeatureOverlay> sourceOverlays) {
        List<GeoPackageViewOverlay> overlays = new LinkedList<GeoPackageViewOverlay>();
        SQLiteCursor cursor = null;
        try {
            List<String> columns = new ArrayList<>();
            Map<Long, List<GeoPackageView>> views = new HashMap<>();
            Map<Long, GeoPackageView> viewsMap = new HashMap<>();
            List<GeoPackageView> baseViews = new ArrayList<>();
            // Rows are read in id order.
            cursor = db.rawQuery("SELECT id, column, parent from gpkgext_view ORDER BY id", null);
            Long viewId = 0L;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String column = cursor.getString(1);
                long parentId = cursor.getLong(2);
                List<GeoPackageView> distinctViews = null;
                // Case-insensitive, so "%table%" also works.
                if ("%TABLE%".equalsIgnoreCase(column)) {
                    distinctViews = getLayerViews(layers, id, parentId, viewsMap, viewId, column);
                } else {
                    // Each value column is remembered so addCombinations can read it later from
                    // every table.
                    distinctViews = getDistinctViews(getDistinctValues(layers, column, db), id, parentId, viewsMap, viewId, column);
                    columns.add(column);
                }

                // Views from a row with parent 0 are roots; others are collected under their
                // parent id, and a second row with the same parent adds to the existing list.
                if (parentId == 0) {
                    baseViews.addAll(distinctViews);
                } else {
                    if (views.containsKey(parentId)) {
                        views.get(parentId).addAll(distinctViews);
                    } else {
                        views.put(parentId, distinctViews);
                    }
                }
            }

            // Combinations are read only when at least one real column drives a view; with only
            // "%TABLE%" rows, hasFeatures never consults them.
            Map<String, Set<String>> combinations = new HashMap<>();
            if (!columns.isEmpty()) {
                for (GeoPackageLayer layer : layers) {
                    addCombinations(layer, combinations, db, columns);
                }
            }

            // A root view whose tables all lack matching rows comes back null and is left out.
            for (GeoPackageView baseView : baseViews) {
                GeoPackageViewOverlay baseOverlay = getViewOverlay(baseView, views, viewsMap, getLayerMap(layers), sourceOverlays, null, db, combinations, columns);
                if (baseOverlay != null) {
                    overlays.add(baseOverlay);
                }
            }
            
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The comparator compares the second title to the first, so overlays end up in descending
        // title order, for example "Water", "Roads", "Buildings".
        Collections.sort(overlays, new Comparator() {
            public final int compare(Object arg0, Object arg1) {
                GeoPackageViewOverlay overlay = (GeoPackageViewOverlay) arg0;
                GeoPackageViewOverlay o1 = (GeoPackageViewOverlay) arg1;
                String overlayTitle = overlay.getOverlayTitle();
                return o1.getOverlayTitle().compareTo(overlayTitle);
            }
        });

        return overlays;
    }

    /**
     * Records, per table, every distinct combination of the view columns that the table actually
     * has, joined with "-" in the order of columns. If the table has none of the columns, the
     * SELECT list is empty, the query fails, the exception is swallowed and the table gets no
     * entry.
     */
    private static void addCombinations(GeoPackageLayer layer, Map<String, Set<String>> combinations, SQLiteDatabase db, List<String> columns) {
        SQLiteCursor cursor = null;
        StringBuilder select = new StringBuilder();
        List<String> queryableColumns = new ArrayList<>();
        Set<String> combos = new HashSet<>();
        try {
            for (String column : columns) {
                // Columns missing from this table are skipped, so key positions depend on which
                // view columns each table has.
                if (hasTableColumn(db, layer.getTableName(), column)) {
                    queryableColumns.add(column);
                    if (!select.toString().isEmpty()) {
                        select.append(",");
                    }
                    select.append(quoteIdentifier(column));
                }
            }

            cursor = db.rawQuery("SELECT " + select.toString() + " FROM  " + quoteIdentifier(layer.getTableName()), null);
            while (cursor.moveToNext()) {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < queryableColumns.size(); i++) {
                    String val = cursor.getString(i);
                    if (!key.toString().isEmpty()) {
                        key.append("-");
                    }

                    // Values are trimmed and blank values become null. StringBuilder prints null
                    // as "null", so a row ("Paved ", "") yields the key "Paved-null".
                    key.append((val == null ? null : (val.trim().isEmpty() ? null : val.trim())));
                }

                combos.add(key.toString());
            }

            combinations.put(layer.getTableName(), combos);
        } catch (SQLException ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Makes one view per layer of any kind, named by the layer title, with a relation to its table
     * and empty column and value. viewId is a boxed parameter, so the increments number the views
     * only within this call.
     */
    private static List<GeoPackageView> getLayerViews(List<GeoPackageLayer> layers, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<GeoPackageView>();
        for (GeoPackageLayer layer : layers) {
            GeoPackageView view = new GeoPackageView(viewId, id, layer.getTitle(), parentId);
            view.column = column;
            view.addRelation(new GeoPackageViewRelation(viewId, layer.getTableName(), "", ""));
            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }
        
        return distinctViews;
    }

    /**
     * Makes one view per distinct value across all tables. Each view gets a relation for every
     * table whose value set contains that value, ignoring case.
     */
    private static List<GeoPackageView> getDistinctViews(Map<String, Set<String>> distinctMap, long id, long parentId, Map<Long, GeoPackageView> viewsMap, Long viewId, String column) {
        List<GeoPackageView> distinctViews = new ArrayList<GeoPackageView>();
        for (String distinctVal : getDistinctVals(distinctMap)) {
            GeoPackageView view = new GeoPackageView(viewId, id, distinctVal, parentId);
            view.column = column;
            for (Map.Entry<String, Set<String>> entry : distinctMap.entrySet()) {
                Set<String> ucaseSet = new HashSet<>();
                for (String s : entry.getValue()) {
                    ucaseSet.add(s == null ? null : s.toUpperCase());
                }

                // Both sides are upper-cased, so the view value "Paved" relates to a table whose
                // set holds "PAVED". A null value matches tables whose set holds null.
                if (ucaseSet.contains(distinctVal == null ? null : distinctVal.toUpperCase())) {
                    view.addRelation(new GeoPackageViewRelation(viewId, entry.getKey(), column, distinctVal));
                }
            }

            viewsMap.put(viewId, view);
            distinctViews.add(view);
            viewId++;
        }

        return distinctViews;
    }

    /**
     * Merges every table's values and removes case-only duplicates, so {"Paved"} and {"PAVED"}
     * produce a single view.
     */
    private static Set<String> getDistinctVals(Map<String, Set<String>> distinctMap) {
        Set<String> vals = new HashSet<>();
        for (Set<String> set : distinctMap.values()) {
            vals.addAll(set);
        }

        normalizeCase(vals);
        return vals;
    }

    /**
     * Maps each table that has the column to its distinct trimmed values, with blanks stored as
     * null. Tables without the column are left out, and query errors are swallowed per table.
     */
    private static Map<String, Set<String>> getDistinctValues(List<GeoPackageLayer> layers, String column, SQLiteDatabase db) {
        Map<String, Set<String>> vals = new HashMap<>();
        for (GeoPackageLayer layer : layers) {
            SQLiteCursor cursor = null;
            try {
                if (hasTableColumn(db, layer.getTableName(), column)) {
                    Set<String> distinct = new HashSet<>();
                    cursor = db.rawQuery("SELECT DISTINCT(" + quoteIdentifier(column) + ") FROM  " + quoteIdentifier(layer.getTableName()), null);
                    while (cursor.moveToNext()) {
                        String value = cursor.getString(0);
                        distinct.add(value == null ? null : (value.trim().isEmpty() ? null : value.trim()));
                    }

                    normalizeCase(distinct);
                    vals.put(layer.getTableName(), distinct);
                }
            } catch (SQLException ex) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return vals;
    }

    /**
     * Builds the overlay for one view from copies of its related feature layers. It drops tables
     * with no matching rows and recurses into child views restricted to the tables this view kept.
     * Returns null when no table remains, and the caller skips it.
     */
    private GeoPackageViewOverlay getViewOverlay(GeoPackageView view, Map<Long, List<GeoPackageView>> views, Map<Long, GeoPackageView> viewsMap, Map<String, GeoPackageFeatureLayer> layerMap, Map<String, GeoPackageFeatureOverlay> overlays, List<GeoPackageFeatureLayer> parentLayers, SQLiteDatabase db, Map<String, Set<String>> combinations, List<String> columns) {
        List<GeoPackageFeatureLayer> layers = new ArrayList<>();
        Map<String, GeoPackageFeatureLayer> map = new HashMap<>();
        for (GeoPackageViewRelation relation : view.getRelations()) {
            // A relation counts only if its table is a loaded feature layer and, below the root,
            // is also one of the parent's layers (table names compared ignoring case).
            if (!layerMap.containsKey(relation.table) || (parentLayers != null && !containsLayer(parentLayers, relation.table))) {
                continue;
            }

            map.put(relation.table, copyLayer(layerMap.get(relation.table)));
        }

        // Below the root, the parent's layers are tested; at the root, the new copies are. Only
        // tables present in map are actually removed.
        Collection<GeoPackageFeatureLayer> featureLayers = parentLayers != null ? parentLayers : map.values();
        Set<String> layersToRemove = new HashSet<>();
        for (GeoPackageFeatureLayer parentLayer : featureLayers) {
            // hasFeatures compares this view's column values with the table's recorded
            // combinations.
            if (!hasFeatures(parentLayer, view, combinations, columns)) {
                layersToRemove.add(parentLayer.getTableName());
            }
        }

        for (String layerToRemove : layersToRemove) {
            map.remove(layerToRemove);
        }

        if (map.isEmpty()) {
            return null;
        } else {
            layers.addAll(map.values());
        } 
        
        // A view without a name is titled "Undefined " plus its column, for example "Undefined
        // surface".
        GeoPackageViewOverlay overlay = new GeoPackageViewOverlay(view, layers, overlays, view.name == null ? "Undefined " + view.column : view.name);              
        overlay.setEnabled(true);
        // Children are looked up under this view's viewId in the parent map; with none, the
        // overlay is a leaf.
        List<GeoPackageView> overlayViews = views.get(view.viewId);
        if (overlayViews == null || overlayViews.isEmpty()) {
            return overlay;
        }

        List<ManageableOverlay> viewOverlays = new ArrayList<>();
        for (GeoPackageView overlayView : overlayViews) {
            // The child keeps only relations on tables it shares with this view. A child sharing
            // no table is skipped.
            GeoPackageView common = getCommonRelations(view, overlayView);
            if (common.getRelations().isEmpty()) {
                continue;
            }

            // The kept copies become parentLayers for the child, so each level can only narrow the
            // set of tables.
            GeoPackageViewOverlay childOverlay = getViewOverlay(common, views, viewsMap, layerMap, overlays, layers, db, combinations, columns);
            if (childOverlay != null) {
                viewOverlays.add(childOverlay);
            }
        }

        // Children sort by title in descending order, like the roots.
        Collections.sort(viewOverlays, new Comparator() {
            public final int compare(Object arg0, Object arg1) {
                ManageableOverlay o0 = (ManageableOverlay) arg0;
                ManageableOverlay o1 = (ManageableOverlay) arg1;
                String overlayTitle = o0.getOverlayTitle();
                return o1.getOverlayTitle().compareTo(overlayTitle);
            }
        });

        overlay.setChildren(viewOverlays);
        return overlay;
    }

    /**
     * Table names are compared ignoring case.
     */
    private static boolean containsLayer(List<GeoPackageFeatureLayer> parentLayers, String table) {
        for (GeoPackageFeatureLayer layer : parentLayers) {
            if (layer.getTableName().equalsIgnoreCase(table)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the view's relation values for this table in the order of columns with "-" and reports
     * true when some recorded combination starts with that text. For example, with columns
     * [surface, lanes] and combinations {"Paved-2", "Gravel-1"}, a view on surface = "Paved"
     * builds "Paved" and matches.
     */
    private static boolean hasFeatures(GeoPackageFeatureLayer layer, GeoPackageView view, Map<String, Set<String>> combinations, List<String> columns) {
        Set<GeoPackageViewRelation> relations = view.getRelations();
        String query = null;
        String tableName = layer.getTableName();
        StringBuilder builder = new StringBuilder();
        for (String s : columns) {
            for (GeoPackageViewRelation relation : relations) {
                if (relation.table.equals(tableName) && s.equals(relation.column)) {
                    if (!builder.toString().isEmpty()) {
                        builder.append("-");
                    }
                    builder.append(relation.value);
                }
            }
        }

        query = builder.toString();
        // No value of a view column is asked of this table (a %TABLE% view): the table's view shows it whole.
        if (query == null || query.isEmpty()) {
            return true;
        }

        // A null relation value is written as "null", which matches the "null" text
        // addCombinations writes for blank cells.
        for (String found : combinations.get(layer.getTableName())) {
            if (found.startsWith(query)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives each view overlay its own layer object carrying the listed properties, including the
     * original identifier and table name. Properties not copied here, such as feature count,
     * meaning and extra geometry types, are not set on the copy.
     */
    private static GeoPackageFeatureLayer copyLayer(GeoPackageFeatureLayer copy) {
        GeoPackageFeatureLayer layer = new GeoPackageFeatureLayer(copy.getGeoPackage());
        layer.setBounds(copy.getBounds());
        layer.setDescription(copy.getDescription());
        layer.setGeometryColumns(copy.getGeometryColumns());
        layer.setHasStyleTable(copy.hasStyleTable());
        layer.setIdentifiable(copy.isIdentifiable(), false);
        layer.setIdentifier(copy.getIdentifier());
        layer.setNativeIdentifier(copy.getNativeIdentifier());
        layer.setOptimized(copy.isOptimized());
        layer.setPkColumn(copy.getPkColumn());
        layer.setRelatedTables(copy.getRelatedTables());
        layer.setRtreeVirtualTableName(copy.getRtreeVirtualTableName());
        layer.setSrsId(copy.getSrsId());
        layer.setStartScale(copy.getStartScale());
        layer.setStylePackageName(copy.getStylePackageName());
        layer.setTableName(copy.getTableName());
        layer.setTitle(copy.getTitle());
        return layer;
    }

    /**
     * Builds a child view that keeps the child's identity and column but only the relations on
     * tables the parent also relates to, taken from both views.
     */
    private static GeoPackageView getCommonRelations(GeoPackageView view, GeoPackageView overlayView) {
        GeoPackageView common = new GeoPackageView(overlayView.id, overlayView.viewId, overlayView.name, overlayView.parentId);
        common.column = overlayView.column;
        Map<String, GeoPackageViewRelation> relationMap = new HashMap<>();       
        for (GeoPackageViewRelation relation : view.getRelations()) {
            getCommonRelations(relation, overlayView.getRelations(), relationMap);
        }

        common.getRelations().addAll(relationMap.values());
        return common;
    }

    /**
     * If the other view relates to this relation's table, every such relation of the other view
     * and this relation itself are kept. The "table-column-value" key removes duplicates, so
     * roads-surface-Paved appears once even when both views carry it.
     */
    private static void getCommonRelations(GeoPackageViewRelation relation, Set<GeoPackageViewRelation> relations, Map<String, GeoPackageViewRelation> relationMap) {
        boolean hasRelation = false;
        for (GeoPackageViewRelation compare : relations) {
            if (relation.table.equals(compare.table)) {
                hasRelation = true;
                relationMap.put(compare.table + "-" + compare.column + "-" + compare.value, compare);
            }
        }

        if (hasRelation) {
            relationMap.put(relation.table + "-" + relation.column + "-" + relation.value, relation);
        }
    }

    /**
     * Maps table name to feature layer; a later layer with the same table name replaces an earlier
     * one.
     */
    private static Map<String, GeoPackageFeatureLayer> getLayerMap(List<GeoPackageLayer> layers) {
        Map<String, GeoPackageFeatureLayer> layerMap = new HashMap<>();
        for (GeoPackageLayer layer : layers) {
            if (layer instanceof GeoPackageFeatureLayer) {
                layerMap.put(layer.getTableName(), (GeoPackageFeatureLayer) layer);
            }
        }
        

        return layerMap;
    }

    /**
     * Public form with synchronous = false. A null geoPackageLayer creates a layer per content
     * row; a non-null one is reused for every row.
     */
    public final List<GeoPackageLayer> loadGeoPackageLayers(GeoPackage geoPackage, File gpFile, GeoPackageLayer geoPackageLayer) {
        return loadGeoPackageLayers(geoPackage, gpFile, geoPackageLayer, false);
    }

    /**
     * Reads gpkg_contents joined to gpkg_spatial_ref_sys, builds layers, and drops those whose
     * table is missing. It then finishes extended contents (scales, styles, geometry columns,
     * r-tree) either right away or on a worker thread. In the worker case the returned layers are
     * still being completed after the method returns; each is marked optimized when done. Errors
     * are logged and the layers gathered so far are returned.
     */
    private List<GeoPackageLayer> loadGeoPackageLayers(final GeoPackage geoPackage, final File gpFile, GeoPackageLayer geoPackageLayer, boolean synchronous) {
        List<GeoPackageLayer> layers = new LinkedList<>();
        if (gpFile.exists()) {
            // Column 8 joins the upper-cased organization with its id, so "epsg" and 4326 give
            // "EPSG4326", which SRS.valueOf receives.
            final String QUERY_LAYER_CONTENTS =
                    "SELECT gpkg.data_type, gpkg.table_name, gpkg.identifier, gpkg.description, "
                            + "gpkg.min_x, gpkg.max_x, gpkg.min_y, gpkg.max_y, "
                            + " upper(a.organization)||a.organization_coordsys_id, "
                            + "gpkg.srs_id, a.definition"
                            + " FROM gpkg_contents gpkg LEFT OUTER JOIN gpkg_spatial_ref_sys a ON gpkg.srs_id=a.srs_id";

            SQLiteDatabase gpDatabase = null;
            SQLiteCursor cursor = null;
            try {
                gpDatabase = getSQLiteDatabase(gpFile);
                RevisionsDAO.init(gpDatabase);
                if (gpDatabase != null) {
                    // Non-alphanumeric characters become "_", so "roads-2.gpkg" gives the prefix
                    // "roads_2_gpkg".
                    String identifierPrefix = gpFile.getName().replaceAll("[^a-zA-Z0-9]", "_");
                    cursor = gpDatabase.rawQuery(QUERY_LAYER_CONTENTS, new String[0]);

                    while (cursor.moveToNext()) {

                        GeoPackageLayer layer = null;
                        // data_type is matched ignoring case; rows of any other type leave layer
                        // null and are skipped below.
                        if (geoPackageLayer == null) {
                            String layerType = cursor.getString(0);
                            if (layerType.equalsIgnoreCase("tiles")) {
                                layer = new GeoPackageTileLayer(geoPackage);
                            } else if (layerType.equalsIgnoreCase("features")) {
                                layer = new GeoPackageFeatureLayer(geoPackage);
                            } else if (layerType.equalsIgnoreCase("2d-gridded-coverage")) {
                                layer = new GeoPackageElevationLayer(geoPackage);
                            }
                        } else {
                            layer = geoPackageLayer;
                        }

                        if (layer == null) {
                            continue;
                        }

                        layer.setGeoPackageFile(gpFile);

                        // The title falls back to the table name when identifier is null.
                        String tableName = cursor.getString(1);
                        String identifier = cursor.getString(2);
                        layer.setTableName(tableName);
                        layer.setTitle(identifier != null ? identifier : layer.getTableName());
                        // The description starts with the file name and adds the content
                        // description on a new line when one is present.
                        String layerDescription = gpFile.getName();
                        if (cursor.getString(3) != null) {
                            layerDescription += ("\n" + cursor.getString(3));
                        }

                        layer.setDescription(layerDescription);
                        // For example "roads_gpkg_Roads". A null identifier gives
                        // "roads_gpkg_null".
                        layer.setIdentifier(identifierPrefix + "_" + identifier);
                        if (layer instanceof GeoPackageFeatureLayer) {
                            ((GeoPackageFeatureLayer) layer).setNativeIdentifier(identifier);
                        }

                        // Rows with srs_id -1 or 0 are logged and skipped before they reach the
                        // list.
                        int srsId = cursor.getInt(9);
                        if (srsId == -1 || srsId == 0) {
                            LOG.warn(GeoPackageManager.class, "Layer: " + layer.getTitle() + " will be ignored, undefined SRS.");
                            continue;
                        }

                        // The SRS takes its WKT from the definition column of the joined row.
                        SRS srs = SRS.valueOf(cursor.getString(8));
                        String definition = cursor.getString(10);
                        srs.setWKT(definition);
                        Envelope bounds;
                        // If any bound is null, the projection's default extent is used. Otherwise
                        // the columns are read as 4, 6, 5, 7 because the SELECT lists min_x,
                        // max_x, min_y, max_y while the Envelope takes min_x, min_y, max_x, max_y.
                        if (cursor.isNull(4) || cursor.isNull(5) || cursor.isNull(6) || cursor.isNull(7)) {
                            // If the bbox is null we need to use the projection's default
                            bounds = srs.getProjectionInfo().bounds;
                        } else {
                            bounds = new Envelope(srs, cursor.getDouble(4), cursor.getDouble(6), cursor.getDouble(5), cursor.getDouble(7));
                        }

                        layer.setBounds(bounds);
                        if (layer instanceof GeoPackageTileLayer) {
                            GeoPackageTileLayer tileLayer = (GeoPackageTileLayer) layer;
                            // Each tile layer gets its own capabilities under the "GEOPACKAGE"
                            // service name. The tile matrix set read from gpkg_tile_matrix is
                            // registered under its identifier and linked to the layer when
                            // present.
                            WMTSCapabilities capabilities = new WMTSCapabilities("GEOPACKAGE");
                            capabilities.layers.add(tileLayer);
                            capabilities.bounds = tileLayer.getBounds();
                            TileMatrixSet tileMatrixSet = getTileMatrixSet(gpDatabase, tileLayer);
                            if (tileMatrixSet != null) {
                                capabilities.tileMatrixSets.put(tileMatrixSet.getIdentifier(), tileMatrixSet);
                                tileLayer.getTileMatrixSetLinks().add(tileMatrixSet.getIdentifier());
                            }

                            tileLayer.setGeoPackageOverlay(new GeoPackageTileOverlay(capabilities, tileLayer));
                        } else if (layer instanceof GeoPackageFeatureLayer) {
                            ((GeoPackageFeatureLayer) layer).setSrsId(srsId);
                        }

                        layers.add(layer);
                    }

                    // The cursor is closed and nulled here so the finally block does not close it
                    // again.
                    cursor.close();
                    cursor = null;
                    // Remove the layers whose tables do not exist.
                    Iterator<GeoPackageLayer> it = layers.iterator();
                    while (it.hasNext()) {
                        GeoPackageLayer layer = it.next();
                        String tableName = layer.getTableName();
                        // Layers whose table is missing are removed with a warning. Feature layers
                        // that survive get their primary key, stored meaning and relation map now,
                        // before any worker thread runs.
                        if (!hasTable(gpDatabase, null, tableName)) {
                            LOG.warn(GeoPackageManager.class, "Table " + tableName + " does not exist in GeoPackage: " + gpFile.getName());
                            it.remove();
                        } else if (layer instanceof GeoPackageFeatureLayer) {
                            ((GeoPackageFeatureLayer) layer).setPkColumn(getPrimaryColumn(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setMeaning(GeopackageMetadataDao.loadGpkgTableMeaning(gpDatabase, tableName));
                            ((GeoPackageFeatureLayer) layer).setRelatedTables(populateRelatedTables(gpDatabase, (GeoPackageFeatureLayer) layer));
                        }
                    }

                    /*
                    The extended contents are processed in a separate thread unless they are already
                    analyzed or a synchronous load was requested.
                     */
                    int extendedContentsVersion = GPExtendedContentsDAO.getExtendedContentsVersion(gpDatabase);
                    // Work runs on the calling thread when the caller asked for it, or when the
                    // extended contents are at version 1 and sqlite_stat1 already exists;
                    // otherwise a worker thread does it.
                    final boolean runThreadSynchronously = (extendedContentsVersion == 1 && hasTable(gpDatabase, null, "sqlite_stat1")) || synchronous;
                    final File gpManageGPFile = gpFile;
                    // The worker reads layers, geoPackage and the version captured from this call
                    // and changes the same layer objects the method returns.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            SQLiteDatabase gpDatabase = null;
                            SQLiteCursor cursor = null;
                            ProgressTask task = null;
                            try {
                                // The worker takes its own handle because the outer handle is
                                // closed before the work begins.
                                gpDatabase = getSQLiteDatabase(gpManageGPFile);
                                // A progress task is shown only for background runs and only when
                                // a manager was supplied.
                                if (!runThreadSynchronously && progressTaskManager != null) {
                                    task = new ProgressTask("Optimizing " + geoPackage.getName(), ProgressTask.TaskType.BACKGROUND);
                                    progressTaskManager.taskStarted(task);
                                }

                                // The extended-contents table is upgraded from the version read
                                // earlier, before the per-layer reads below.
                                GPExtendedContentsDAO.upgradeExtendedContents(gpDatabase, extendedContentsVersion);
                                for (GeoPackageLayer layer : layers) {
                                    // Closes the cursor left by the previous layer, if any.
                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    if (hasTable(gpDatabase, "gpkgext_extended_contents")) {
                                        // max_scale_denom becomes the layer's start scale when not
                                        // null. style_pkg names the style package, and
                                        // identifiable is true only when the stored value is 1.
                                        cursor = gpDatabase.rawQuery("SELECT ec.max_scale_denom, ec.style_pkg, ec.identifiable FROM gpkgext_extended_contents ec WHERE ec.table_name = ?", new String[]{layer.getTableName()});
                                        if (cursor.moveToNext()) {
                                            if (!cursor.isNull(0)) {
                                                layer.setStartScale(cursor.getDouble(0));
                                            }

                                            String packageName = cursor.getString(1);
                                            if (packageName != null) {
                                                layer.setStylePackageName(packageName);
                                                if (layer instanceof GeoPackageFeatureLayer) {
                                                    GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                                    // A package named "topo" looks for the table
                                                    // "topo_style_rules".
                                                    String featureStyleTableName = packageName + "_style_rules";
                                                    gpkgLayer.setHasStyleTable(hasTable(gpDatabase, featureStyleTableName));
                                                }
                                            }

                                            // The flag is read before the cursor is closed, and
                                            // applied afterwards.
                                            boolean identifiable = cursor.getInt(2) == 1;
                                            cursor.close();
                                            cursor = null;
                                            if (layer instanceof GeoPackageFeatureLayer) {
                                                ((GeoPackageFeatureLayer) layer).setIdentifiable(identifiable, false);
                                            }
                                        }

                                        if (cursor != null) {
                                            cursor.close();
                                            cursor = null;
                                        }
                                    }


                                    if (layer instanceof GeoPackageFeatureLayer) {
                                        GeoPackageFeatureLayer gpkgLayer = (GeoPackageFeatureLayer) layer;
                                        // Geometry columns come through the static cache, keyed by
                                        // path and table.
                                        List<GeometryColumn> geometryColumns = getGeometryColumns(gpDatabase, gpkgLayer.getTableName());
                                        gpkgLayer.setGeometryColumns(geometryColumns);
                                        // Get extra geom types
                                        String extraGeomTypes = GeopackageMetadataDao.loadGpkgExtraGeomTypes(gpDatabase, gpkgLayer.getTableName());
                                        // A comma-separated list such as "POINT,LINESTRING"
                                        // becomes two extra geometry type names.
                                        if (extraGeomTypes != null && !extraGeomTypes.equals("")) {
                                            gpkgLayer.setExtraGeomTypes(extraGeomTypes.split(","));
                                        }

                                        // The r-tree lookup is made for the "<table>_geometries"
                                        // table, for example "roads_geometries".
                                        String geometryTableName = layer.getTableName() + "_geometries";
                                        String rtreeTableName = getRtreeVirtualTableName(geometryTableName, gpDatabase);
                                        gpkgLayer.setRtreeVirtualTableName(rtreeTableName);
                                    }

                                    // Marks this layer finished and invalidates the displayed map,
                                    // if there is one, so it redraws with the new settings.
                                    layer.setOptimized(true);

                                    // check if map is currently displayed, if so, make it refresh
                                    if(MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null){
                                        MapPanel.getDisplayedMapPanel().getCurrentMapView().invalidateMap();
                                    }
                                }

                                // analyze the database if it has no statistics yet
                                if (!hasTable(gpDatabase, "sqlite_stat1")) {
                                    // Gathers query-planner statistics for the main schema; the
                                    // check above asks the cached hasTable for sqlite_stat1.
                                    gpDatabase.execSQL("analyze main");
                                }

                                // Reports the progress task as finished only when one was started.
                                if (task != null) {
                                    progressTaskManager.taskFinished(task);
                                }

                            } catch (Exception e) {
                                // Errors end the work for any remaining layers and mark the task
                                // failed.
                                LOG.error(GeoPackageManager.class, "Failed to extend GeoPackage: ", e);
                                if (task != null) {
                                    progressTaskManager.taskFailed(task);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }

                                if (gpDatabase != null) {
                                    gpDatabase.close();
                                }
                            }

                        }
                    }, "Extend GeoPackage Contents");

                    // Closes the outer handle before the work starts; the worker opens its own.
                    gpDatabase.close();

                    gpDatabase = null;
                    // run() executes on the calling thread, so on this path every layer is
                    // complete when the method returns; start() returns at once.
                    if (runThreadSynchronously) {
                        t.run();
                    } else {
                        t.start();
                    }
                }
            } catch (Exception e) {
                LOG.error(GeoPackageManager.class, "Failed to query GeoPackage: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (gpDatabase != null) {
                    gpDatabase.close();
                }
            }
        }

        return layers;
    }

    /**
     * Reads the fixed "global" dictionary: one Attribute per global_attribs row, with its codes
     * from global_attrib_values. Returns null when the dictionary table is absent or loading
     * fails.
     */
    public final AttributeList loadAttributeDictionary(GeoPackage geoPackage) {
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor dictCursor = null;
        AttributeList list = null;

        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            String dictRoot = "global";
            String attribsTable = dictRoot + "_attribs";
            if (hasTable(gpDatabase, null, attribsTable)) {
                list = new AttributeList();

                StringBuilder query = new StringBuilder();
                query.append("SELECT a.id, a.attrib, a.descr, av.code, av.label");
                // The LEFT OUTER JOIN keeps attributes that have no codes; they arrive as one row
                // whose code is null.
                query.append(" FROM ").append(attribsTable).append(" a LEFT OUTER JOIN ").append(dictRoot).append("_attrib_values av ON av.attrib_id = a.id");
                query.append(" order by a.id");

                dictCursor = gpDatabase.rawQuery(query.toString(), new String[0]);
                Attribute attr = null;
                int numEntries = 0;
                while (dictCursor.moveToNext()) {
                    int id = dictCursor.getInt(0);
                    // Rows are ordered by attribute id, so a new Attribute begins whenever the id
                    // changes. Rows (1,a), (1,b), (2,null) produce attribute 1 with two codes and
                    // attribute 2 with none.
                    if (attr == null || id != attr.id) {
                        String name = dictCursor.getString(1);
                        String descr = dictCursor.getString(2);
                        attr = new Attribute(id, name, descr);
                        // Keyed by name, so a later attribute with the same name replaces the
                        // earlier one.
                        list.attributes.put(name, attr);
                    }

                    String code = dictCursor.getString(3);
                    if (code != null) {
                        String label = dictCursor.getString(4);
                        AttributeValue av = new AttributeValue(code, label);
                        attr.codeList.add(av);
                    }

                    ++numEntries;
                }

                LOG.verbose(GeoPackageManager.class, "Successfully loaded " + numEntries + " dictionary entries from global_attribs");
                // The return happens inside the try, and the finally block still closes the cursor
                // and the handle.
                return list;
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Unable to load attribute dictionary from GeoPackage", e);
            return null;
        } finally {
            if (dictCursor != null) {
                dictCursor.close();
            }

            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }

        return list;
    }

    /**
     * Loads the package's style rules into the given StylePackage; SQL errors are logged and the
     * package is left as the DAO left it.
     */
    public final void loadGeoPackageFeatureLayerStyleRules(GeoPackageFeatureLayer geoPackageLayer, StylePackage stylePackage) {
        GeoPackage geoPackage = geoPackageLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            GeoPackageStyleDao.loadGeoPackageStyles(gpDatabase, stylePackage, geoPackage);
        } catch (SQLException e) {
            LoggerFactory.IMPL.error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Returns one FeaturePointers per feature visible in the viewport at its scale, with style
     * rule ids when styles are requested. Staged rows are unioned after the main ones.
     * customWhereClause replaces the default scale and extent filter, bindObjects fill its
     * placeholders, and attributes adds extra columns to read. Any error is logged and whatever
     * was collected is returned.
     */
    public final AllFeatureInfo loadGeoPackageFeatureOverview(GeoPackageFeatureLayer geoPackageLayer, MapViewport mapViewport, boolean includeStyles, String customWhereClause, List<String> bindObjects, String extraWhereClause, Set<String> attributes) {
        AllFeatureInfo allInfo = new AllFeatureInfo();
        // Without a viewport the scale is 0.0, so only features and rules whose range includes 0
        // pass the scale filter.
        double scaleDenom = mapViewport == null ? 0.0 : mapViewport.adjustedScale();
        List<GeoPackageRouteFeature> routeFeatures = new LinkedList<GeoPackageRouteFeature>();
        List<GeoPackageRoutePointFeature> routePointFeatures = new LinkedList<GeoPackageRoutePointFeature>();
        try (SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile())) {
            StagedChangesHelper.setupChangeStaging(gpDatabase);
            SQLiteCursor featureDataCursor = null;
            try {
                List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
                allInfo.geometryColumns = geometryColumns;
                // Data columns are read once per layer and then reused.
                if (!geoPackageLayer.hasDataColumnsPopulated()) {
                    geoPackageLayer.populateDataColumns(gpDatabase);
                }

                Envelope nativeViewEnvelope = null;
                Envelope viewEnvelope = null;
                Envelope layerEnvelope = null;
                if (mapViewport != null) {
                    MapView mv = mapViewport.getMapView();
                    PointD ul = new PointD();
                    PointD lr = new PointD();
                    // Screen corners (0,0) and (width,height) become map coordinates for the
                    // upper-left and lower-right corners.
                    mapViewport.fromPixels(0, 0, ul);
                    mapViewport.fromPixels(mv.getWidth(), mv.getHeight(), lr);
                    // clip the visible area to the bounds of the map's SRS
                    Envelope mapSrsBounds = mapViewport.getSrs().getProjectionInfo().bounds;
                    // The view is clipped to the map SRS extent. With x bounds -100 to 100 and a
                    // view from -150 to 80, x runs from -100 to 80.
                    double minX = Math.max(Math.min(ul.x, lr.x), mapSrsBounds.minX);
                    double minY = Math.max(Math.min(ul.y, lr.y), mapSrsBounds.minY);
                    double maxX = Math.min(Math.max(ul.x, lr.x), mapSrsBounds.maxX);
                    double maxY = Math.min(Math.max(ul.y, lr.y), mapSrsBounds.maxY);
                    nativeViewEnvelope = new Envelope(mapViewport.getSrs(), minX, minY, maxX, maxY);
                    // The corners are reset to the clipped rectangle, with the upper-left taking
                    // maxY, before they are converted.
                    ul.x = minX;
                    ul.y = maxY;
                    lr.x = maxX;
                    lr.y = minY;
                    // the visible area in the layer's SRS
                    ul = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), ul);
                    // Minima and maxima are taken again after conversion, because the converted
                    // corners need not keep their order.
                    lr = Converter.convert(mapViewport.getSrs(), geoPackageLayer.getSRS(), lr);
                    minX = Math.min(ul.x, lr.x);
                    minY = Math.min(ul.y, lr.y);
                    maxX = Math.max(ul.x, lr.x);
                    maxY = Math.max(ul.y, lr.y);
                    viewEnvelope = new Envelope(geoPackageLayer.getSRS(), minX, minY, maxX, maxY);
                    // The layer bounds are converted to the map SRS so they can be compared with
                    // the native view extent.
                    layerEnvelope = Converter.convert(geoPackageLayer.getBounds(), mapViewport.getSrs()).getEnvelope();
                }

                // Without a viewport every feature is queried; otherwise the query runs only when
                // the visible area touches the layer.
                if (mapViewport == null || (nativeViewEnvelope != null && nativeViewEnvelope.intersects(layerEnvelope))) {
                    StringBuilder query = new StringBuilder();
                    StylePackage stylePackage = geoPackageLayer.findStylePackage();
                    // Styles are joined only when the caller asks for them and the layer has a
                    // style table.
                    boolean hasStyleTable = includeStyles && geoPackageLayer.hasStyleTable();
                    // Displayable attributes are kept only if they are real attribute columns.
                    // Attributes passed by the caller are added without that check.
                    Set<String> queryableAttributes = new HashSet<String>(stylePackage.displayableAttributes);
                    queryableAttributes.retainAll(geoPackageLayer.getAttributeColumnNames());
                    if (attributes != null) {
                        queryableAttributes.addAll(attributes);
                    }

                    // route columns are found by their meaning
                    for (String meaning : new String[]{"route_name", "point_name", "point_action"}) {
                        // Route columns are found by their declared meaning, so route features get
                        // their name and action values whatever the columns are called.
                        String column = geoPackageLayer.getDataColumns().getColumnWithMeaning(meaning);
                        if (column != null) {
                            queryableAttributes.add(column);
                        }
                    }

                    StylePackage stylePkg = geoPackageLayer.findStylePackage();
                    if (stylePkg != null) {
                        // Attributes referenced by the style package are read only when the column
                        // exists in the table.
                        for (String attr : stylePkg.referencedAttributes) {
                            if (hasTableColumn(gpDatabase, geoPackageLayer.getTableName(), attr)) {
                                queryableAttributes.add(attr);
                            }
                        }
                    }

                    String titleCol = geoPackageLayer.getTitleColumn();
                    String descrCol = geoPackageLayer.getDescriptionColumn();
                    String typeCol = geoPackageLayer.getTypeColumn();
                    // Staged rows are unioned only when the staged schema holds this table; the
                    // main-schema exclusion is added only when staged.gpkg_change_log exists.
                    boolean hasStagedTable = hasTable(gpDatabase, "staged", geoPackageLayer.getTableName());
                    boolean hasStagedChanges = hasTable(gpDatabase, "staged", "gpkg_change_log");
                    // the main schema is queried first; staged features follow in a UNION ALL
                    boolean unionStagedSchema = false;
                    // Runs once without a staged table, or twice with one, producing "SELECT ...
                    // main ... UNION ALL SELECT ... staged ... ORDER BY ...".
                    while (true) {
                        if (unionStagedSchema) {
                            query.append(" UNION ALL ");
                        }

                        String featureStyleTableName = stylePackage.name + "_style_rules";
                        String geometryTableName = geoPackageLayer.getTableName() + "_geometries";
                        String rtreeTableName = geoPackageLayer.getRtreeVirtualTableName();
                        // Uses the layer's first geometry column name and falls back to "geom"
                        // when the geometries table lacks that column.
                        String geomTableGeomColumn = geometryColumns.get(0);
                        if (!hasTableColumn(gpDatabase, geometryTableName, geomTableGeomColumn)) {
                            geomTableGeomColumn = "geom";
                        }

                        // The fixed positions are 0 for rowid, 1 for the geometry row id, and 2 to
                        // 5 for rule id, ordinal, else flag and rule type when styles are joined.
                        // The reading loop relies on these positions; every other column is found
                        // by its alias.
                        query.append("SELECT ft.rowid, feature.id");
                        if (hasStyleTable) {
                            query.append(", rule.id, rule.ordinal_pos, rule.is_else, rule.rule_type");
                        }

                        query.append(", feature." + quoteIdentifier(geomTableGeomColumn) + " geom");
                        if (titleCol != null) {
                            query.append(", ft.").append(quoteIdentifier(titleCol)).append(" title");
                        }

                        if (descrCol != null) {
                            query.append(", ft.").append(quoteIdentifier(descrCol)).append(" descr");
                        }

                        if (typeCol != null) {
                            query.append(", ft.").append(quoteIdentifier(typeCol)).append(" type");
                        }

                        // Each attribute is aliased to its own quoted name so
                        // getColumnIndex(attribColumn) finds it in the result.
                        for (String attribColumn : queryableAttributes) {
                            query.append(", ft.").append(quoteIdentifier(attribColumn) + " " + quoteIdentifier(attribColumn));
                        }

                        // A literal 0 or 1 marks which part of the union a row came from.
                        query.append(", feature.feature_id, " + (unionStagedSchema ? 1 : 0) + " as staged");
                        // Geometry rows are joined to their r-tree entry by id and to the feature
                        // row by rowid, each table qualified with the main or staged schema for
                        // this pass.
                        query.append(" FROM ").append(StagedChangesHelper.getQualifiedTableName(quoteIdentifier(geometryTableName), unionStagedSchema)).append(" feature");
                        query.append(" JOIN ").append(StagedChangesHelper.getQualifiedTableName(quoteIdentifier(rtreeTableName), unionStagedSchema)).append(" rt ON rt.id=feature.id");
                        query.append(" JOIN ").append(StagedChangesHelper.getQualifiedTableName(quoteIdentifier(geoPackageLayer.getTableName()), unionStagedSchema));
                        query.append(" ft on ft.rowid = feature.feature_id");
                        // Features join their style links and the rules active at this scale. With
                        // scale 25000, a rule covering 10000 to 50000 matches; with scale 50000 it
                        // does not, because the upper bound is exclusive.
                        if (hasStyleTable) {
                            String linkTableName = geoPackageLayer.getTableName() + "_style_links";
                            query.append(" JOIN ").append(StagedChangesHelper.getQualifiedTableName(quoteIdentifier(linkTableName), unionStagedSchema));
                            query.append(" link ON link.feature_id=feature.feature_id");
                            query.append(" JOIN ").append(StagedChangesHelper.getQualifiedTableName(quoteIdentifier(featureStyleTableName), unionStagedSchema));
                            query.append(" rule ON rule.id=link.rule_id and ");
                            query.append(scaleDenom).append(" >= rule.min_scale_denom and ");
                            query.append(scaleDenom).append(" < rule.max_scale_denom");
                        }

                        // A custom clause follows a single space, so it must bring its own WHERE.
                        // When staged changes exist, an AND clause is appended after it.
                        if (customWhereClause != null) {
                            query.append(" ").append(customWhereClause);
                        } else {
                            // Scale filter plus an r-tree overlap test. For a view from (10,20) to
                            // (30,40), a box passes when minx <= 30, maxx >= 10, miny <= 40 and
                            // maxy >= 20.
                            query.append(" WHERE ").append(scaleDenom).append(" >= feature.min_scale_denom and ").append(scaleDenom).append(" < feature.max_scale_denom");
                            if (viewEnvelope != null) {
                                query.append(" AND (rt.minx <= ").append(viewEnvelope.getMaxX()).append(" and rt.maxx >= ").append(viewEnvelope.getMinX());
                                query.append("  and rt.miny <= ").append(viewEnvelope.getMaxY()).append(" and rt.maxy >= ").append(viewEnvelope.getMinY()).append(")");
                            }

                            if (extraWhereClause != null && !extraWhereClause.isEmpty()) {
                                query.append(" AND " + extraWhereClause);
                            }
                        }

                        // skip main features that have a staged version
                        if (hasStagedChanges && !unionStagedSchema) {
                            // Main rows whose UUID also appears in the staged schema are excluded
                            // so each feature appears once. Quotes in the table name are doubled,
                            // so O'Brien becomes O''Brien.
                            query.append(" AND feature.id NOT IN (SELECT m.feature_id FROM main.gpkg_feature_uuids m INNER JOIN staged.gpkg_feature_uuids s ON m.feature_uuid = s.feature_uuid WHERE m.table_name='"
                                    + geoPackageLayer.getTableName().replace("'", "''") + "')");
                        }

                        // After the main pass this turns true only when a staged table exists;
                        // after the staged pass it turns false, and the loop ends.
                        unionStagedSchema = !unionStagedSchema && hasStagedTable;
                        if (unionStagedSchema) {
                            continue;
                        }

                        // The ORDER BY covers the whole union, so all rows of one feature are
                        // adjacent and its rules follow ordinal order.
                        query.append(" ORDER BY feature.feature_id asc");
                        if (hasStyleTable) {
                            query.append(", rule.ordinal_pos asc");
                        }

                        break;
                    }

                    String[] bindStrings = new String[0];
                    // The placeholders occur once per pass, so the values repeat: [a, b] becomes
                    // [a, b, a, b] when a staged table exists.
                    if (bindObjects != null && !bindObjects.isEmpty()) {
                        // the bind values are repeated for the staged part of the union
                        int numBindObjs = hasStagedTable ? bindObjects.size() * 2 : bindObjects.size();
                        bindStrings = new String[numBindObjs];
                        for (int i = 0; i < numBindObjs; i++) {
                            bindStrings[i] = bindObjects.get(i % bindObjects.size());
                        }
                    }

                    featureDataCursor = gpDatabase.rawQuery(query.toString(), bindStrings);
                    long lastRowID = -1L;
                    boolean prevStaged = false;
                    GeoPackageFeature feature = null;
                    FeaturePointers currentFeature = null;
                    int count = 0;
                    while (featureDataCursor.moveToNext()) {
                        // Cancellation is checked on the 1st, 51st, 101st row and so on; once
                        // cancelled, the loop stops with what it has.
                        if (count++ % 50 == 0 && CancelledOp.isCancelled()) {
                            break;
                        }

                        long rowID = featureDataCursor.getLong(0);
                        // Read by alias because its position depends on the attributes selected.
                        boolean staged = featureDataCursor.getInt(featureDataCursor.getColumnIndex("staged")) > 0;
                        // a feature spans consecutive rows, one per matching style rule
                        if (rowID != lastRowID || prevStaged != staged) {
                            // A new rowid or a change of the staged flag closes the previous
                            // feature.
                            if (currentFeature != null) {
                                allInfo.features.add(currentFeature);
                            }

                            // A null geometry row id is kept as null.
                            Long geometryId = featureDataCursor.isNull(1) ? null : featureDataCursor.getLong(1);
                            // Styled features each get a fresh Style; unstyled features share
                            // DEFAULT_STYLE.
                            Style style = hasStyleTable ? new Style() : DEFAULT_STYLE;
                            // The factory may return route or route-point features, which are
                            // collected below.
                            feature = geoPackageLayer.createGeoPackageFeature(rowID, geometryId, geoPackageLayer.getAttributeColumnNames().size(), style);
                            if (titleCol != null) {
                                String title = featureDataCursor.getString(featureDataCursor.getColumnIndex("title"));
                                // Blank titles are ignored.
                                if (title != null && !title.trim().isEmpty()) {
                                    feature.setTitle(title);
                                }
                            }

                            if (descrCol != null) {
                                feature.setDescription(featureDataCursor.getString(featureDataCursor.getColumnIndex("descr")));
                            }

                            if (typeCol != null) {
                                String type = featureDataCursor.getString(featureDataCursor.getColumnIndex("type"));
                                if (type != null) {
                                    // Geo images are drawn only for types the layer lists.
                                    feature.setShouldDrawGeoImage(geoPackageLayer.getRenderGeoImagesForTypes().contains(type));
                                }
                            }

                            // A geometry that fails to parse is logged, and the feature is kept
                            // without it.
                            byte[] bytes = featureDataCursor.getBlob(featureDataCursor.getColumnIndex("geom"));
                            try {
                                Geometry geom = new GeoPackageGeometryReader(new ByteArrayInputStream(bytes)).readGeoPackageGeometry();
                                feature.addGeometry(geom);
                            } catch (IOException e) {
                                LOG.warn(GeoPackageManager.class, "Unable to parse Geometry", e);
                            }

                            // Keys are lower-cased with the default locale, and null or blank
                            // values are left out.
                            for (String attribColumn : queryableAttributes) {
                                int idx = featureDataCursor.getColumnIndex(attribColumn);
                                if (idx >= 0) {
                                    String val = featureDataCursor.getString(idx);
                                    if (val != null && !val.trim().equals("")) {
                                        feature.addData(attribColumn.toLowerCase(Locale.getDefault()), val);
                                    }
                                }
                            }

                            feature.setStaged(staged);
                            // Route and route-point features are collected for augmentation after
                            // the cursor is closed.
                            if (feature instanceof GeoPackageRouteFeature) {
                                routeFeatures.add((GeoPackageRouteFeature) feature);
                            } else if (feature instanceof GeoPackageRoutePointFeature) {
                                routePointFeatures.add((GeoPackageRoutePointFeature) feature);
                            }

                            currentFeature = new FeaturePointers(feature);
                            currentFeature.geometryId = geometryId;
                            lastRowID = rowID;
                            prevStaged = staged;
                        }

                        // Every row with a rule id adds that rule to the current feature, where
                        // addStyleRuleId settles if and else rules.
                        if (hasStyleTable && !featureDataCursor.isNull(2) && currentFeature != null) {
                            boolean isElse = featureDataCursor.getInt(4) != 0;
                            int ruleType = featureDataCursor.getInt(5);
                            currentFeature.addStyleRuleId(featureDataCursor.getLong(2), isElse, ruleType);
                        }
                    }

                    // The loop adds a feature only when the next one starts, so the last one is
                    // added here.
                    if (feature != null) {
                        allInfo.features.add(currentFeature);
                    }
                }
            } finally {
                if (featureDataCursor != null) {
                    featureDataCursor.close();
                }
            }

            // Route data is fetched only when the read was not cancelled.
            if (!CancelledOp.isCancelled()) {
                if (!routeFeatures.isEmpty()) {
                    GeoPackageRouteKeeper.augmentRouteFeatures(routeFeatures, gpDatabase);
                }

                if (!routePointFeatures.isEmpty()) {
                    GeoPackageRouteKeeper.augmentRoutePointFeatures(routePointFeatures, gpDatabase);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so even errors yield the partial result instead of ending the
            // caller.
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        }

        return allInfo;
    }

    /**
     * Finds the virtual table (rootpage 0) whose name matches "rtree_<geometry table>_" followed
     * by anything, ignoring case. Returns the first name found, or null.
     */
    private static String getRtreeVirtualTableName(String geometryTableName, SQLiteDatabase database) throws SQLException {
        SQLiteCursor cursor = null;
        try {
            cursor = database.rawQuery("select name from sqlite_master where type='table' and upper(name) like upper(?) and rootpage = 0",
                    new String[]{"rtree_" + geometryTableName + "_%"});
            if (!cursor.moveToNext()) {
                return null;
            }

            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quotes inside it, so my"tbl becomes
     * "my""tbl". null passes through as null.
     */
    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }

        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * One rule id with its else flag and rule type, as read from the style rules table.
     */
    public static final class FlaggedLong {
        public long ruleId;
        public boolean isElse;
        public int ruleType;

        public FlaggedLong(long ruleId, boolean isElse, int ruleType) {
            this.ruleId = ruleId;
            this.isElse = isElse;
            this.ruleType = ruleType;
        }
    }

    /**
     * Pairs a feature with the rule ids that style it and the row id of its geometry.
     */
    public static final class FeaturePointers {
        public final GeoPackageFeature feature;
        public final List<FlaggedLong> styleRuleIds;
        public Long geometryId;

        public FeaturePointers(GeoPackageFeature feature) {
            this.feature = feature;
            styleRuleIds = new ArrayList<FlaggedLong>(1);
        }

        /**
         * Rules arrive in ordinal order. For rules of one type, "if A" then "else B" keeps [A].
         * "else B" then "if C" removes B and keeps [C]. An else rule is kept while no if rule of
         * its own type is present, even when if rules of other types are.
         */
        public final void addStyleRuleId(long ruleId, boolean isElse, int ruleType) {
            if (isElse) {
                boolean foundOne = false;
                for (FlaggedLong fl : styleRuleIds) {
                    if (!fl.isElse && fl.ruleType == ruleType) {
                        foundOne = true;
                        break;
                    }
                }

                //Only add the "Else" if we do not have any "If" so far
                //This assumes that the "Else" rules happen after all the "if" rules.
                if (!foundOne) {
                    styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
                }
            } else {
                //Since we now have an "if", remove any "else" rules
                for (Iterator<FlaggedLong> it = styleRuleIds.iterator(); it.hasNext(); ) {
                    FlaggedLong fl = it.next();
                    if (fl.isElse && fl.ruleType == ruleType) {
                        it.remove();
                    }
                }

                //Now add the "if"
                styleRuleIds.add(new FlaggedLong(ruleId, isElse, ruleType));
            }
        }
    }

    /**
     * The result of loadGeoPackageFeatureOverview.
     */
    public static final class AllFeatureInfo {
        List<String> geometryColumns;
        public final List<FeaturePointers> features;

        AllFeatureInfo() {
            this.features = new ArrayList<FeaturePointers>(100);
        }

        /**
         * Linear scan by raw id; returns the first match, or null.
         */
        public final FeaturePointers findByFeatureID(long id) {
            for (FeaturePointers fp : features) {
                if (id == fp.feature.getRawId().longValue()) {
                    return fp;
                }
            }

            return null;
        }
    }

    /**
     * Reloads every non-geometry, non-blob column of one feature by primary key, then adds related
     * rows from gpkgext_relations. SQL errors are logged and the feature keeps whatever was added
     * before the failure.
     */
    public final void loadGeoPackageFeatureDetails(GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) {
        // Old values are cleared first so the feature holds only freshly read data.
        feature.clearData();
        GeoPackage geoPackage = geoPackageLayer.getGeoPackage();
        SQLiteDatabase gpDatabase = null;
        SQLiteCursor featureDataCursor = null;
        try {
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());

            List<String> geometryColumns = geoPackageLayer.getGeometryColumnNames();
            StringBuilder query = new StringBuilder();

            // Staged features are read from the staged schema, others from main.
            query.append("select * from " + StagedChangesHelper.getQualifiedTableName(quoteIdentifier(geoPackageLayer.getTableName()), feature.isStaged()) + " where " + quoteIdentifier(geoPackageLayer.getPkColumn()) + " = ?");
            featureDataCursor = gpDatabase.rawQuery(query.toString(), new String[]{feature.getId()});
            if (featureDataCursor.moveToNext()) {
                interpretFeatureColumns(featureDataCursor, feature, geometryColumns);
            }

            featureDataCursor.close();
            geoPackage.getGeoPackageFile().getAbsolutePath();
            // Related data is added after the feature's own columns.
            populateRelatedData(gpDatabase, geoPackageLayer, feature);
        } catch (SQLException e) {
            LoggerFactory.IMPL.error(GeoPackageManager.class, e.getMessage(), e);
        } finally {
            if (featureDataCursor != null) {
                featureDataCursor.close();
            }

            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Returns the revision DAO's change map for one feature, or null when any step throws.
     */
    public final HashMap<String, String> getFeatureChanges(GeoPackageFeatureLayer geoPackageFeatureLayer, String tableName, String id) {
        HashMap<String, String> changesMap = null;
        SQLiteDatabase gpDatabase = null;
        try {
            GeoPackage geoPackage = geoPackageFeatureLayer.getGeoPackage();
            gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
            changesMap = RevisionsDAO.getFeatureChanges(gpDatabase, tableName, id);
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "An error occurred while trying to get feature changes", e);
        } finally {
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }

        return changesMap;
    }

    /**
     * Returns the path of the generated change report, or null when generation fails.
     */
    @ScriptCallable
    public String generateChangeFile(GeoPackage geoPackage) {
        String filePath = null;
        try {
            filePath = RevisionsDAO.generateChangeFile(geoPackage.getGeoPackageFile().getAbsolutePath());
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "An error occurred while trying to generate the change report: ", e);
        }

        return filePath;
    }

    /**
     * Opens the package's database just to ask whether any revisions hold changes, and closes it
     * afterwards.
     */
    @ScriptCallable
    public boolean displayChangeFileOption(GeoPackage geoPackage) throws SQLException {
        SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        try {
            return RevisionsDAO.hasChanges(gpDatabase);
        } finally {
            if (gpDatabase != null) {
                gpDatabase.close();
            }
        }
    }

    /**
     * Sync is possible only when a default sync adapter exists.
     */
    @ScriptCallable
    public boolean canPerformSync() {
        return SyncFactory.getDefaultAdapter() != null;
    }

    @ScriptCallable
    public void startSyncServer(final GeoPackage geoPackage) throws SQLException {
        // This handle is captured by every callback below and used for the rest of the sync
        // session.
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncFactory.createSyncServer().start(new SyncServerCallback() {
            // Finds the newest revision shared by both sides by building a tree from each set of
            // revisions. A failure reading server revisions yields null.
            public final UUID getCommonRevision(Set<Revision> revisions) {
                Set<Revision> serverRevisions = null;
                try {
                    serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.IMPL.error(GeoPackageManager.class, e.getMessage(), e);
                    return null;
                }

                Set<Revision> clientRevisions = revisions;
                RevisionTree clientRevisionTree = RevisionTree.createRevisionTree(clientRevisions);
                RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);
                RevisionNode serverRoot = serverRevisionTree.getRoot();
                RevisionNode clientRoot = clientRevisionTree.getRoot();
                // When the roots differ, both sides restart from the first server UUID the client
                // also has, in the iteration order of the flattened server map.
                if (!serverRoot.getUuid().equals(clientRoot.getUuid())) {
                    Map<UUID, RevisionNode> serverNodes = serverRevisionTree.flattenTree();
                    Map<UUID, RevisionNode> clientNodes = clientRevisionTree.flattenTree();
                    for (UUID uuid : serverNodes.keySet()) {
                        if (clientNodes.containsKey(uuid)) {
                            serverRoot = serverNodes.get(uuid);
                            clientRoot = clientNodes.get(uuid);
                            break;
                        }
                    }
                }

                // The deepest shared node, searched from both roots, is the common revision; null
                // when none exists.
                RevisionNode commonRevisionNode = serverRevisionTree.findDeepestCommonRevisionNode(serverRoot, clientRoot, new HashMap<>());
                return commonRevisionNode != null ? commonRevisionNode.getUuid() : null;
            }

            public final File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            public final void applyChanges(File changeFile, UUID newRevision) throws SQLException {
                ChangeFileDAO.applyChangeFile(gpDatabase, changeFile, newRevision);
            }

            public final void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.updateStatus(status, geoPackage);
            }
        });
    }

    /*
    Synchronize the geopackages on the client
     */
    @ScriptCallable
    public void startSyncClient(final GeoPackage geoPackage) throws SQLException {
        // As with the server, this handle is captured by the callbacks for the whole sync.
        final SQLiteDatabase gpDatabase = getSQLiteDatabase(geoPackage.getGeoPackageFile());
        SyncFactory.createSyncClient().start(new SyncClientCallback() {
            public final Set<Revision> getRevisions() {
                Set<Revision> revisions = null;
                try {
                    // Returns null when reading the revisions fails.
                    revisions = RevisionsDAO.getRevisions(gpDatabase);
                } catch (SQLException e) {
                    LoggerFactory.IMPL.error(GeoPackageManager.class, e.getMessage(), e);
                }
                return revisions;
            }

            public final File getChangeFile(UUID commonRevision) {
                return GeoPackageManager.this.getChangeFile(commonRevision, gpDatabase);
            }

            public final void applyChanges(File changeFile, UUID newRevision) throws SQLException {
                ChangeFileDAO.applyChangeFile(gpDatabase, changeFile, newRevision);
            }

            public final void updateStatus(SyncCallback.Status status) {
                GeoPackageManager.updateStatus(status, geoPackage);
            }
        });
    }

    /**
     * Public entry the sync callbacks use to get the change file to send.
     */
    public final File getChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase) {
        return buildChangeFile(commonRevision, gpDatabase);
    }

    /**
     * Works out which revisions the other side lacks and asks the DAO to write them to a file.
     * Returns null when there is nothing to send or generation fails.
     */
    private File buildChangeFile(UUID commonRevision, SQLiteDatabase gpDatabase) {
        File changeFile = null;
        try {
            Set<Revision> serverRevisions = RevisionsDAO.getRevisions(gpDatabase);
            RevisionTree serverRevisionTree = RevisionTree.createRevisionTree(serverRevisions);
            UUID[] _serverChildRevisions = null;
            // A null common revision sends everything: the DAO receives a null revision array.
            if (commonRevision != null) {
                RevisionNode node = serverRevisionTree.revisionsMap.get(commonRevision);
                Set<UUID> childRevisions;
                // A common revision unknown here leaves nothing to send.
                if (node == null) {
                    childRevisions = new HashSet<UUID>();
                } else {
                    RevisionNode leaf = serverRevisionTree.getLeaf();
                    // When the newest revision is the common one, nothing is newer and nothing is
                    // sent.
                    if (leaf == null || !leaf.getUuid().equals(node.getUuid())) {
                        // Walks up from the leaf through parents, asking RevisionPaths for a
                        // meeting node after each step; an empty frontier falls back to the common
                        // revision itself.
                        RevisionPaths paths = leaf == null ? null : new RevisionPaths(commonRevision.toString(), leaf.getUuid().toString());
                        UUID ancestor = leaf == null ? commonRevision : null;
                        while (leaf != null) {
                            List<String> list = new LinkedList<String>(paths.revisionsToQuery);
                            paths.revisionsToQuery.clear();
                            if (list.isEmpty()) {
                                ancestor = commonRevision;
                                break;
                            }

                            for (String s : list) {
                                RevisionNode revisionNode = serverRevisionTree.revisionsMap.get(UUID.fromString(s));
                                if (revisionNode != null && !revisionNode.getParents().isEmpty()) {
                                    for (RevisionNode parentNode : revisionNode.getParents()) {
                                        paths.addRevision(s, parentNode.getUuid().toString());
                                    }
                                }
                            }

                            String commonNode = paths.getCommonNode();
                            if (commonNode != null) {
                                ancestor = UUID.fromString(commonNode);
                                break;
                            }
                        }

                        // Candidates are all children of the meeting node except the common
                        // revision.
                        childRevisions = serverRevisionTree.getChildRevisions(ancestor);
                        childRevisions.remove(commonRevision);
                    } else {
                        childRevisions = new HashSet<UUID>();
                    }
                }

                // The common revision and all its ancestors are removed, so only revisions the
                // other side lacks remain.
                RevisionNode commonNode = serverRevisionTree.revisionsMap.get(commonRevision);
                if (commonNode != null) {
                    pruneRevisionParents(childRevisions, commonNode, new HashSet<UUID>());
                }

                // Nothing remaining means nothing is sent.
                if (childRevisions.isEmpty()) {
                    return null;
                }

                _serverChildRevisions = childRevisions.toArray(new UUID[childRevisions.size()]);
            }

            // The DAO returns a URI string, which is turned into a File.
            String filePath = RevisionsDAO.generateChangeFile(gpDatabase.getPath(), _serverChildRevisions);
            if (filePath != null) {
                changeFile = new File(new URI(filePath));
            }
        } catch (Exception e) {
            LOG.warn(GeoPackageManager.class, "Failed to generate change file: ", e);
        }

        return changeFile;
    }

    /**
     * Removes the node and its ancestors from the set. seenRevisions stops a shared ancestor
     * reached through two parents from being visited twice.
     */
    private void pruneRevisionParents(Set<UUID> revisions, RevisionNode node, Set<UUID> seenRevisions) {
        if (seenRevisions.add(node.getUuid())) {
            revisions.remove(node.getUuid());
            if (!node.getParents().isEmpty()) {
                for (RevisionNode parentNode : node.getParents()) {
                    pruneRevisionParents(revisions, parentNode, seenRevisions);
                }
            }
        }
    }

    /*
    Callback from the synchronize process.  As the status is updated, we can provide feedback to the users here.
     */

    public static void updateStatus(SyncCallback.Status status, GeoPackage geoPackage) {
        Collection<GeoPackageFeatureOverlay> overlays;
        Collection<GeoPackageFeatureLayer> layers = null;
        // Each progress phase masks the screen with its own message; SUCCESS and FAILURE unmask it
        // and show an alert.
        switch (status) {
            case ENABLING_BLUETOOTH:
                Display.maskScreen("Enabling Bluetooth...");
                break;
            case DISCOVERING_DEVICES:
                Display.maskScreen("Discovering Devices...");
                break;
            case CONNECTING:
                Display.maskScreen("Connecting Devices...");
                break;
            case SYNCHRONIZING:
                Display.maskScreen("Synchronizing GeoPackages...");
                break;
            case SUCCESS:
				/*
				Clear and update the bounds so the new features are reloaded.
				 */
                if (geoPackage.layers != null) {
                    // Under each layer's write lock, cached feature data is cleared, the cache
                    // emptied and the bounds recomputed so the next draw rereads the synced rows.
                    for (GeoPackageLayer layer : geoPackage.layers.values()) {
                        if (layer instanceof GeoPackageFeatureLayer) {
                            GeoPackageFeatureLayer featureLayer = (GeoPackageFeatureLayer) layer;
                            Lock lock = featureLayer.getFeatureLock().writeLock();
                            lock.lock();
                            try {
                                List<DisplayableFeature> features = featureLayer.getFeatures();
                                if (features != null) {
                                    for (DisplayableFeature feature : features) {
                                        if (feature instanceof GeoPackageFeature) {
                                            ((GeoPackageFeature) feature).clearData();
                                        }
                                    }
                                }
                                featureLayer.clearCache();
                                featureLayer.updateBounds();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                }

                if (geoPackage.geoPackageGroup != null) {
                    // View overlays hold copies made by copyLayer, not the package's own layers,
                    // so their layers are refreshed separately here.
                    overlays = geoPackage.geoPackageGroup.getDrawableFeatureOverlays();
                    if (overlays != null && !overlays.isEmpty()) {
                        for (GeoPackageFeatureOverlay overlay : overlays) {
                            if (overlay instanceof GeoPackageViewOverlay) {
                                layers = ((GeoPackageViewOverlay) overlay).getGeoPackageLayers();
                            } else {
                                layers = new LinkedList<GeoPackageFeatureLayer>();
                                GeoPackageFeatureLayer geoPackageLayer = overlay.getGeoPackageLayer();
                                if (geoPackageLayer != null) {
                                    layers.add(geoPackageLayer);
                                }
                            }

                            if (!layers.isEmpty()) {
                                for (GeoPackageFeatureLayer layer : layers) {
                                    Lock lock = layer.getFeatureLock().writeLock();
                                    lock.lock();
                                    try {
                                        List<DisplayableFeature> features = layer.getFeatures();
                                        if (features != null) {
                                            for (DisplayableFeature feature : features) {
                                                if (feature instanceof GeoPackageFeature) {
                                                    ((GeoPackageFeature) feature).clearData();
                                                }
                                            }
                                        }
                                        layer.clearCache();
                                        layer.updateBounds();
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }

                            // Each overlay drops its cached features after its layers are
                            // refreshed.
                            overlay.clearCachedFeatures();
                        }
                    }
                }
                Display.unmaskScreen();
                Display.showCustomAlert("Success", "Synchronizing GeoPackages Successful.", "OK");
                break;
            case FAILURE:
                Display.unmaskScreen();
                Display.showCustomAlert("Failure", "Synchronizing GeoPackages Failed.", "OK");
                break;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    @ScriptCallable
    public List<GeoPackage> getAvailableGeoPackages() {
        return allGeoPackages;
    }

    /**
     * Open packages whose absolute path is recorded in user.knownGeoPackages.
     */
    @ScriptCallable
    public List<GeoPackage> getKnownGeoPackages() {
        List<String> globalFileNames = getListOfKnownGeoPackageFiles();
        List<GeoPackage> globalGeoPackages = new LinkedList<GeoPackage>();
        for (GeoPackage g : allGeoPackages) {
            if (globalFileNames.contains(g.getGeoPackageFile().getAbsolutePath())) {
                globalGeoPackages.add(g);
            }
        }

        return globalGeoPackages;
    }

    @ScriptCallable
    public List<GeoPackage> getDisconnectedGeoPackages() {
        return allDisconnectedGeoPackages;
    }

    /**
     * Every file listed recursively under dir that passes isValidGeoPackage.
     */
    @ScriptCallable
    public List<String> listGeoPackages(String dir) {
        List<String> geoPackages = new LinkedList<String>();
        List<String> files = FileManager.listFilesRecursive(dir);
        for (String file : files) {
            if (isValidGeoPackage(file)) {
                geoPackages.add(file);
            }
        }

        return geoPackages;
    }

    /*
     * The known GeoPackage files, as recorded in the user database.
     */
    @ScriptCallable
    public List<String> getListOfKnownGeoPackageFiles() {
        return SQL.selectColumnStrings(SELECT_FILE_PATHS);
    }

    /**
     * Forgets the package, releases its pooled handles and deletes its file only when it sits
     * under the app's files directory. Returns true only when that delete succeeds.
     */
    @ScriptCallable
    public boolean deleteGeoPackage(GeoPackage geoPackage) {
        boolean deleted = false;
        if (geoPackage == null || geoPackage.getGeoPackageFile() == null) {
            return deleted;
        }

		/*
		 * Remove the known GeoPackage from the DB
		 */
        String filePath = geoPackage.getGeoPackageFile().getAbsolutePath();
        // The record is removed before any in-memory state changes.
        SQL.execute(DELETE_GEOPACKAGE_PATH, new Object[]{filePath});

		/*
		 * Forget its overlays
		 */
        for (GeoPackageLayer layer : geoPackage.getLayers()) {
            // Every layer overlay is dropped from the lookup map.
            identifierToOverlayMap.remove(layer.getOverlay().getUniqueIdentifier());
        }

        // A disconnected package has no open handles, so only open packages have their pooled
        // databases released.
        if (allDisconnectedGeoPackages.contains(geoPackage)) {
            allDisconnectedGeoPackages.remove(geoPackage);
        } else {
            if (allGeoPackages.contains(geoPackage)) {
                allGeoPackages.remove(geoPackage);
            }
			/*
			 * Remove it from the allGeoPackages list
			 * Shutdown the database
			 */
            List<String> pathsToClose = new LinkedList<String>();
            // A directory releases one pooled handle per file inside it.
            if (geoPackage.getGeoPackageFile().isDirectory()) {
                for (File file : geoPackage.getGeoPackageFile().listFiles()) {
                    pathsToClose.add(file.getAbsolutePath());
                }
            } else {
                pathsToClose.add(filePath);
            }

            for (String pathToClose : pathsToClose) {
                DB_POOL.releasePooledDatabase(pathToClose);
            }

        }
		/*
		 * Delete the file from disk but only if it is in the application's files directory
		 */
        File dir = EnvironmentFactory.getFilesDirectory();
        // The path must start with the files directory's absolute path; files elsewhere are kept
        // and false is returned.
        if (dir != null && filePath.startsWith(dir.getAbsolutePath())) {
            deleted = geoPackage.getGeoPackageFile().delete();
        } else {
            deleted = false;
        }

        return deleted;
    }

    /**
     * Layers of open packages only, in package order.
     */
    @ScriptCallable
    public List<GeoPackageLayer> getAvailableGeoPackageLayers() {
        List<GeoPackageLayer> allLayers = new LinkedList<GeoPackageLayer>();
        for (GeoPackage geoPackage : allGeoPackages) {
            allLayers.addAll(geoPackage.getLayers());
        }

        return allLayers;
    }

    @ScriptCallable
    public boolean hasAvailableLayers() {
        return allGeoPackages != null && allGeoPackages.size() > 0;
    }

    /**
     * Only the "GEOPACKAGE" service endpoint is served; anything else or an unknown identifier
     * returns null.
     */
    @ScriptCallable
    public ManageableOverlay getOverlay(String serviceEndpoint, String identifier) {
        if (serviceEndpoint.equals("GEOPACKAGE")) {
            if (identifierToOverlayMap.get(identifier) != null) {
                return identifierToOverlayMap.get(identifier);
            }
        }

        return null;
    }

    /**
     * Returns the file behind a registered overlay that exposes a GeoPackage layer, otherwise
     * null.
     */
    @ScriptCallable
    public String getFilePath(String serviceEndpoint, String identifier) {
        if (serviceEndpoint.equals("GEOPACKAGE")) {
            if (identifierToOverlayMap.get(identifier) != null) {
                ManageableOverlay overlay = identifierToOverlayMap.get(identifier);
                if (overlay instanceof HasGeoPackageLayer) {
                    return ((HasGeoPackageLayer) overlay).getGeoPackageLayer().getGeoPackageFile().getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null or missing path, and an empty list when the file exists but is not
     * open.
     */
    @ScriptCallable
    public List<ManageableOverlay> getOverlays(String filepath) {
        List<ManageableOverlay> overlays = null;
        if (filepath != null) {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            if (fileIn.exists()) {
                overlays = new LinkedList<ManageableOverlay>();
                for (GeoPackage geoPackage : allGeoPackages) {
                    if (geoPackage.getGeoPackageFile().equals(fileIn)) {
                        for (GeoPackageLayer gpLayer : geoPackage.getLayers()) {
                            overlays.add(gpLayer.getOverlay());
                        }
                    }
                }
            }
        }

        return overlays;
    }

    /**
     * The group of the open package at this path, or null.
     */
    @ScriptCallable
    public GeoPackageGroup getGeoPackageGroup(String filepath) {
        if (filepath != null) {
            filepath = filepath.replace("file:///", "/");
            File fileIn = new File(filepath);
            if (fileIn.exists()) {
                for (GeoPackage geoPackage : allGeoPackages) {
                    if (geoPackage.getGeoPackageFile().equals(fileIn)) {
                        return geoPackage.getGeoPackageGroup();

                    }
                }
            }
        }

        return null;
    }

    /**
     * Null when the tile does not exist or its bytes cannot be read.
     */
    public final Bitmap getTileImage(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
        Bitmap bitmap = null;
        byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
        if (bytes != null) {
            bitmap = GraphicsFactory.decodeBytes(bytes);
        }

        return bitmap;
    }

    /**
     * Same lookup as getTileImage, decoded as raster data for elevation tiles.
     */
    public final Raster getRasterData(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
        Raster raster = null;
        byte[] bytes = getBytes(geoPackageLayer, zoomLevel, col, row);
        if (bytes != null) {
            raster = GraphicsFactory.decodeRaster(bytes);
        }

        return raster;
    }


    /**
     * Fetches one tile blob by zoom, column and row, all bound as text; for example zoom 3, column
     * 5, row 2 binds ["3", "5", "2"]. Returns null when no row matches or the query fails.
     */
    private byte[] getBytes(GeoPackageLayer geoPackageLayer, int zoomLevel, int col, int row) {
        byte[] bytes = null;
        final String QUERY_MATRIX_TILES = "SELECT tile_data FROM " + quoteIdentifier(geoPackageLayer.getTableName())
                + " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?";
        String[] args = new String[]{Integer.toString(zoomLevel), Integer.toString(col), Integer.toString(row)};

        SQLiteDatabase dbConnection = null;
        SQLiteCursor cursor = null;
        try {
            dbConnection = this.getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            if (dbConnection != null) {
                cursor = dbConnection.rawQuery(QUERY_MATRIX_TILES, args);
                if (cursor.moveToNext()) {
                    bytes = cursor.getBlob(0);
                }
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Failed to query getTileImage using sql \"" + QUERY_MATRIX_TILES + "\" and Args " + Arrays.toString(args) + ": ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (dbConnection != null) {
                dbConnection.close();
            }
        }

        return bytes;
    }

    /**
     * Copies each column into the feature under its lower-cased name. Geometry columns are
     * skipped, and so is any column whose value in this row is a BLOB.
     */
    private static void interpretFeatureColumns(SQLiteCursor featureDataCursor,
                                                GeoPackageFeature feature, List<String> geometryColumns) throws SQLException {
        final int n = featureDataCursor.getColumnCount();
        for (int i = 0; i < n; ++i) {
            String thisColumn = featureDataCursor.getColumnName(i).toLowerCase(
                    Locale.getDefault());    // added toLowerCase to always use a lowercase column name

            // Geometry names are stored lower-cased by getGeometryColumns, which is why this
            // comparison also lower-cases.
            if (geometryColumns != null && geometryColumns.contains(thisColumn)) { // geometry column skipped.
                continue;
            }

            SQLiteCursor.Type type = featureDataCursor.getColumnType(i);
            if (type == SQLiteCursor.Type.BLOB) {
                continue;
            }

            feature.addData(thisColumn, featureDataCursor.getString(i));
        }
    }

    /**
     * Adds one associated feature per row of each related table joined to this feature. Related
     * tables are loaded into the layer the first time they are needed.
     */
    private static void populateRelatedData(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer, GeoPackageFeature feature) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = geoPackageLayer.getRelatedTables();
        if (relatedTables == null) {
            relatedTables = populateRelatedTables(gpDatabase, geoPackageLayer);
            geoPackageLayer.setRelatedTables(relatedTables);
        }

        if (relatedTables != null && !relatedTables.isEmpty()) {
            for (Map.Entry<String, List<GeoPackageRelatedTable>> e : relatedTables.entrySet()) {
                SQLiteCursor cursor = null;
                try {
                    String tableName = e.getKey();
                    List<GeoPackageRelatedTable> relations = e.getValue();
                    List<TableColumn> columns = getRelationColumns(tableName, gpDatabase);
                    String pk = getPrimaryColumn(gpDatabase, tableName);
                    StringBuilder sb = new StringBuilder();
                    // Shape for one related table: select tbl columns from primary p join tbl on
                    // (p.col = tbl.col and p.col = ?) where p.pk = ?, optionally ordered by a sort
                    // column.
                    sb.append("select " + getRelationSelect("tbl", columns) + " from ");
                    sb.append(quoteIdentifier(relations.get(0).primaryTable));
                    sb.append(" p ");
                    sb.append(" join ");
                    sb.append(quoteIdentifier(tableName));
                    sb.append(" tbl on (");
                    String relationName = null;
                    List<String> bindStrings = new LinkedList<String>();
                    boolean first = true;
                    String sortCol = null;
                    for (GeoPackageRelatedTable relation : relations) {
                        if (relation.getRelationName() != null) {
                            relationName = relation.getRelationName();
                        }

                        if (first) {
                            first = false;
                        } else {
                            sb.append(" and ");
                        }

                        sb.append(" p.");
                        sb.append(quoteIdentifier(relation.primaryColumn));
                        sb.append(" = ");
                        // A constant relation binds its stored value as a parameter. Placeholders
                        // in the ON clause come before the WHERE placeholder, so the bind order
                        // matches.
                        if (relation.isConstantValue) {
                            sb.append("?");
                            bindStrings.add(relation.foreignColumn);
                        } else {
                            sb.append("tbl.");
                            sb.append(quoteIdentifier(relation.foreignColumn));
                            GeoPackageDataColumns dataColumns = relation.dataColumns;
                            if (dataColumns != null) {
                                // The sort column comes from the data columns with meaning "sort";
                                // the last non-constant relation that has data columns decides it.
                                sortCol = dataColumns.getColumnWithMeaning("sort");
                            }
                        }
                    }

                    sb.append(") where p.");
                    sb.append(quoteIdentifier(geoPackageLayer.getPkColumn()));
                    sb.append(" = ?");

                    // Sorting by the sort column then the primary key keeps the order stable for
                    // equal sort values.
                    if (sortCol != null) {
                        sb.append(" order by ");
                        sb.append(quoteIdentifier(sortCol));
                        sb.append(" asc, ");
                        sb.append(quoteIdentifier(pk));
                        sb.append(" asc");
                    }

                    // The feature id is bound last, matching the final placeholder.
                    bindStrings.add(feature.getId());
                    cursor = gpDatabase.rawQuery(sb.toString(), bindStrings.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        // A primary-key value that is missing or not numeric leaves the id at -1.
                        String pkVal = cursor.getString(cursor.getColumnIndex(pk));
                        long id = -1L;
                        try {
                            id = Long.parseLong(pkVal);
                        } catch (Throwable t) {
                        }

                        GeoPackageAssociatedFeature assocFeature = new GeoPackageAssociatedFeature(id, tableName,
                                pk, relations.get(0).dataColumns, geoPackageLayer.getGeoPackage());
                        // When the related table has a BLOB column, the associated feature gets a
                        // GeoPackageBlobFeatureData naming the database path, table, key column,
                        // id and blob column, in place of the value, since the SELECT list leaves
                        // blobs out.
                        TableColumn blobColumn = getBlobColumn(columns);
                        if (blobColumn != null) {
                            assocFeature.addData(new GeoPackageBlobFeatureData(blobColumn.columnName, gpDatabase.getPath(),
                                    assocFeature.getTableName(), getPrimaryColumn(gpDatabase, assocFeature.getTableName()), assocFeature.getId(),
                                    blobColumn.columnName));
                        }

                        interpretFeatureColumns(cursor, assocFeature, null); //We shouldn't skip any columns for associated features
                        // Rows are grouped under the relation name, which is null when no relation
                        // gives one.
                        feature.addAssociatedData(relationName, assocFeature);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * The first column declared exactly BLOB, ignoring case, or null.
     */
    private static TableColumn getBlobColumn(List<TableColumn> columns) {
        for (TableColumn column : columns) {
            if ("BLOB".equalsIgnoreCase(column.dataType)) {
                return column;
            }
        }

        return null;
    }

    /**
     * Column name and declared type from table_info. Only the column with primary-key position "1"
     * is flagged, so a composite key marks only its first part. Errors are logged and leave a
     * partial list.
     */
    private static List<TableColumn> getRelationColumns(String tableName, SQLiteDatabase gpDatabase) {
        List<TableColumn> columns = new ArrayList<TableColumn>();
        SQLiteCursor cursor = null;
        try {
            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteIdentifier(tableName) + ")", new String[0]);
            while (cursor.moveToNext()) {
                columns.add(new TableColumn(cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        "1".equals(cursor.getString(cursor.getColumnIndex("pk"))), false));
            }
        } catch (SQLException e) {
            LOG.error(GeoPackageManager.class, "Unable to determine geopackage relationship data columns.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return columns;
    }

    /**
     * Builds a comma-separated select list without BLOB columns, so prefix "tbl" gives
     * tbl."id",tbl."name".
     */
    private static String getRelationSelect(String prefix, List<TableColumn> columns) {
        String s = prefix == null ? "" : (prefix + ".");
        StringBuilder select = new StringBuilder();
        for (TableColumn column : columns) {
            if (!"BLOB".equalsIgnoreCase(column.dataType)) {
                if (!select.toString().isEmpty()) {
                    select.append(",");
                }

                select.append(s + quoteIdentifier(column.columnName));
            }
        }

        return select.toString();
    }

    /**
     * Reads gpkgext_relations rows whose primary table matches this layer ignoring case and groups
     * them by foreign table. Returns an empty map when the relations table is absent.
     */
    private static Map<String, List<GeoPackageRelatedTable>> populateRelatedTables(SQLiteDatabase gpDatabase, GeoPackageFeatureLayer geoPackageLayer) throws SQLException {
        Map<String, List<GeoPackageRelatedTable>> relatedTables = new HashMap<String, List<GeoPackageRelatedTable>>();
        if (hasTable(gpDatabase, null, "gpkgext_relations")) {
            boolean hasRelationNameCol = hasTableColumn(gpDatabase, "gpkgext_relations", "relation_name");
            SQLiteCursor cursor = null;
            try {
                // relation_name is selected only when the column exists, so older relation tables
                // still work.
                cursor = gpDatabase.rawQuery("select primary_column, foreign_table_name, foreign_column" +
                        (hasRelationNameCol ? ", relation_name" : "") +
                        " from gpkgext_relations where upper(primary_table_name) = ?", new String[]{
                        geoPackageLayer.getTableName().toUpperCase(Locale.getDefault())});
                while (cursor.moveToNext()) {
                    GeoPackageRelatedTable relatedTable = new GeoPackageRelatedTable(geoPackageLayer.getTableName(),
                            cursor.getString(0), cursor.getString(1), cursor.getString(2), gpDatabase);
                    if (hasRelationNameCol) {
                        String relationName = cursor.getString(3);
                        if (relationName != null && !relationName.trim().equals("")) {
                            relatedTable.relationName = relationName;
                        }
                    }

                    // Several relations to one foreign table share a list, and populateRelatedData
                    // ANDs them together in one join.
                    List<GeoPackageRelatedTable> list = relatedTables.get(relatedTable.foreignTable);
                    if (list == null) {
                        list = new LinkedList<GeoPackageRelatedTable>();
                        relatedTables.put(relatedTable.foreignTable, list);
                    }

                    list.add(relatedTable);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return relatedTables;
    }

    /**
     * Checks the main schema.
     */
    public static boolean hasTable(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        return hasTable(gpDatabase, null, tableName);
    }

    /**
     * Reports whether the schema has exactly one table with this name, ignoring case. The answer
     * is cached per database path, so repeated checks cost no query.
     */
    public static boolean hasTable(SQLiteDatabase gpDatabase, String schema, String tableName) throws SQLException {
        if (schema == null) {
            schema = "main";
        }

        String key = gpDatabase.getPath() + "|" + schema + "." + tableName;
        Boolean hasTable = hasTableCache.get(key);
        if (hasTable == null) {
            // The second check under the lock keeps two threads from both querying for the same
            // key.
            synchronized (hasTableCache) {
                hasTable = hasTableCache.get(key);
                if (hasTable == null) {
                    hasTable = false;
                    SQLiteCursor countCursor = null;
                    try {
                        // The schema name goes into the SQL unquoted; the table name is bound and
                        // compared upper-cased.
                        countCursor = gpDatabase
                                .rawQuery("select count(*) from " + schema + ".sqlite_master where type='table' and upper(name)=?",
                                        new String[]{tableName.toUpperCase(Locale.getDefault())});
                        if (countCursor.moveToNext()) {
                            hasTable = countCursor.getInt(0) == 1;
                        }
                    } catch (Exception e) {
                    } finally {
                        if (countCursor != null) {
                            countCursor.close();
                        }
                    }

                    // A failed query leaves false, and false is cached too.
                    hasTableCache.put(key, hasTable);
                }
            }
        }

        return hasTable;
    }

    /**
     * Reports whether the table has the column, ignoring case. A missing table counts as missing
     * the column, and both results are cached per path.
     */
    public static boolean hasTableColumn(SQLiteDatabase gpDatabase, String tableName, String columnName) throws SQLException {
        String key = gpDatabase.getPath() + "|" + tableName + "|" + columnName;
        Boolean hasTableColumn = hasTableColumnCache.get(key);
        if (hasTableColumn == null) {
            synchronized (hasTableColumnCache) {
                hasTableColumn = hasTableColumnCache.get(key);
                SQLiteCursor cursor = null;
                if (hasTableColumn == null) {
                    try {
                        if (hasTable(gpDatabase, null, tableName)) {
                            cursor = gpDatabase.rawQuery("pragma table_info(" + quoteIdentifier(tableName) + ")", new String[0]);
                            while (cursor.moveToNext()) {
                                // Column 1 of table_info is the column name.
                                if (columnName.equalsIgnoreCase(cursor.getString(1))) {    // trying a case-insensitive compare of the column names
                                    hasTableColumn = true;
                                }
                            }
                        }

                        if (hasTableColumn == null) {
                            hasTableColumn = false;
                        }

                        hasTableColumnCache.put(key, hasTableColumn);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        return hasTableColumn;
    }

    /**
     * Clears only the table and column existence caches; geometry, primary-key and column-list
     * entries stay.
     */
    public static void clearHasTableColumnCache() {
        hasTableColumnCache.clear();
        hasTableCache.clear();
    }

    /**
     * Returns the gpkg_geometry_columns rows for the table with names lower-cased. An empty list
     * is cached when the table has none.
     */
    public static List<GeometryColumn> getGeometryColumns(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        String key = gpDatabase.getPath() + "|" + tableName;
        List<GeometryColumn> geometryColumns = geomColumnsCache.get(key);
        if (geometryColumns == null) {
            synchronized (geomColumnsCache) {
                geometryColumns = geomColumnsCache.get(key);
                if (geometryColumns == null) {
                    SQLiteCursor geometryInfoCursor = null;
                    try {
                        geometryInfoCursor = gpDatabase.rawQuery("SELECT column_name, geometry_type_name, srs_id FROM gpkg_geometry_columns WHERE table_name=?",
                                new String[]{tableName});
                        geometryColumns = new ArrayList<GeometryColumn>(1);
                        while (geometryInfoCursor.moveToNext()) {
                            geometryColumns.add(new GeometryColumn(tableName, geometryInfoCursor.getString(0).toLowerCase(Locale.getDefault()),
                                    geometryInfoCursor.getString(1), geometryInfoCursor.getInt(2)));
                        }

                        geomColumnsCache.put(key, geometryColumns);
                    } finally {
                        if (geometryInfoCursor != null) {
                            geometryInfoCursor.close();
                        }
                    }
                }
            }
        }

        return geometryColumns;
    }

    /**
     * Returns the column whose primary-key position is 1, or "" when there is none; that empty
     * result is cached as well.
     */
    public static String getPrimaryColumn(SQLiteDatabase gpDatabase, String tableName) throws SQLException {
        String key = gpDatabase.getPath() + "|" + tableName;
        String pk = primaryColumnCache.get(key);
        if (pk == null) {
            synchronized (primaryColumnCache) {
                pk = primaryColumnCache.get(key);
                if (pk == null) {
                    pk = "";
                    SQLiteCursor cursor = null;
                    try {
                        cursor = gpDatabase.rawQuery("PRAGMA table_info(" + quoteIdentifier(tableName) + ")", new String[0]);
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(5) == 1) {
                                pk = cursor.getString(1);
                                break;
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                primaryColumnCache.put(key, pk);
            }
        }

        return pk;
    }

    /**
     * Column lists come from the revisions DAO once per path and table.
     */
    private static List<TableColumn> getTableColumns(String tableName, SQLiteDatabase db) throws SQLException {
        String key = db.getPath() + "|" + tableName;
        List<TableColumn> tableColumns = tableColumnsCache.get(key);
        if (tableColumns == null) {
            synchronized (tableColumnsCache) {
                tableColumns = tableColumnsCache.get(key);
                if (tableColumns == null) {
                    tableColumns = RevisionsDAO.getTableColumns(tableName, db, null);
                    tableColumnsCache.put(key, tableColumns);
                }
            }
        }

        return tableColumns;
    }

    /**
     * Finds a column by name ignoring case, or null.
     */
    public static TableColumn getTableColumn(String tableName, String columnName, SQLiteDatabase db) throws SQLException {
        List<TableColumn> tableColumns = getTableColumns(tableName, db);
        if (tableColumns != null) {
            for (TableColumn tableColumn : tableColumns) {
                if (columnName.equalsIgnoreCase(tableColumn.columnName)) {
                    return tableColumn;
                }
            }
        }

        return null;
    }

    /**
     * Opens a handle for the layer's file and closes it after reading the tile matrix set;
     * failures are logged and give null.
     */
    public final TileMatrixSet getTileMatrixSet(GeoPackageLayer geoPackageLayer) {
        TileMatrixSet tileMatrixSet = null;
        SQLiteDatabase db = null;

        try {
            db = getSQLiteDatabase(geoPackageLayer.getGeoPackageFile());
            tileMatrixSet = getTileMatrixSet(db, geoPackageLayer);
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }


        return tileMatrixSet;
    }

    /**
     * Turns gpkg_tile_matrix rows into WMTS-style tile matrices, ordered by zoom from lowest to
     * highest and anchored at the top-left of the tile matrix set bounds. Any error is logged and
     * returns null.
     */
    private static TileMatrixSet getTileMatrixSet(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer) {
        TileMatrixSet tileMatrixSet = null;
        Envelope bounds = getTileMatrixSetBounds(gpDatabase, geoPackageLayer);
        SRS srs = (bounds == null ? null : bounds.getSrs());
        String s = (srs == null ? null : srs.toString());
        // Geodetic SRSes, including CRS84, use the fixed factor 111319.49079327355 as meters per
        // unit; all others use 1.0.
        Double metersPerUnit = (ProjectionManager.isGeodeticSRS(s) || "urn:ogc:def:crs:OGC:1.3:CRS84".equals(s)) ? 111319.49079327355 : 1.0;
        SQLiteCursor tileMatrixCursor = null;
        try {
            tileMatrixCursor = gpDatabase.rawQuery(
                    "SELECT " + "zoom_level"
                            + ", matrix_width" + ", matrix_height"
                            + ", tile_width" + ", tile_height"
                            + ", pixel_x_size" + ", pixel_y_size"
                            + " FROM gpkg_tile_matrix"
                            + " WHERE table_name = ?"
                            + " ORDER BY zoom_level ASC",
                    new String[]{geoPackageLayer.getTableName()});
            List<TileMatrixSet.TileMatrix> tileMatrices = new LinkedList<TileMatrixSet.TileMatrix>();
            while (tileMatrixCursor.moveToNext()) {
                String ident = Integer.toString(tileMatrixCursor.getInt(0));
                int matrixWidth = tileMatrixCursor.getInt(1);
                int matrixHeight = tileMatrixCursor.getInt(2);
                int tileWidth = tileMatrixCursor.getInt(3);
                int tileHeight = tileMatrixCursor.getInt(4);
                double pixelXSize = tileMatrixCursor.getDouble(5);
                double pixelYSize = tileMatrixCursor.getDouble(6);
                // The scale denominator is metersPerUnit times pixel size divided by 0.00028. A
                // projected pixel of 2.0 gives 2.0 / 0.00028, about 7142.86; a geodetic pixel of
                // 0.0001 gives about 39756.96.
                tileMatrices.add(new TileMatrixSet.TileMatrix(ident,
                        metersPerUnit * pixelXSize / 0.00028, metersPerUnit * pixelYSize / 0.00028,
                        metersPerUnit,
                        bounds.getMaxY(), bounds.getMinX(),
                        tileWidth, tileHeight,
                        matrixHeight, matrixWidth)
                );
            }

            // The set is named after the layer identifier, which is also what loadGeoPackageLayers
            // links the layer to.
            tileMatrixSet = new TileMatrixSet(geoPackageLayer.getIdentifier(), geoPackageLayer.getSRS().toString(), metersPerUnit, tileMatrices);
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Failed to query GeoPackage(Tile Matrix Tables): ", e);
        } finally {
            if (tileMatrixCursor != null) {
                tileMatrixCursor.close();
            }
        }

        return tileMatrixSet;
    }

    /**
     * Reads the tile matrix set extent in its own SRS; returns null when there is no row or the
     * read fails.
     */
    private static Envelope getTileMatrixSetBounds(SQLiteDatabase gpDatabase, GeoPackageLayer geoPackageLayer) {
        Envelope bounds = null;
        SQLiteCursor tileMatrixSetCursor = null;
        try {
            tileMatrixSetCursor = gpDatabase.rawQuery(
                    "SELECT srs_id"
                            + ", min_x"
                            + ", min_y"
                            + ", max_x"
                            + ", max_y"
                            + " FROM gpkg_tile_matrix_set"
                            + " WHERE table_name = ?",
                    new String[]{geoPackageLayer.getTableName()});
            if (tileMatrixSetCursor.moveToNext()) {
                Integer srsId = tileMatrixSetCursor.getInt(0);
                Double minX = tileMatrixSetCursor.getDouble(1);
                Double minY = tileMatrixSetCursor.getDouble(2);
                Double maxX = tileMatrixSetCursor.getDouble(3);
                Double maxY = tileMatrixSetCursor.getDouble(4);
                // The SRS is looked up by its number as text, for example "3857".
                SRS srs = SRS.valueOf(Integer.toString(srsId));
                Point ll = new Point(srs, minX, minY);
                Point ur = new Point(srs, maxX, maxY);
                bounds = new Envelope(srs, ll, ur);
            }
        } catch (Exception e) {
            LOG.error(GeoPackageManager.class, "Failed to query tile matrix set bounds: " + geoPackageLayer.getTableName(), e);
        } finally {
            if (tileMatrixSetCursor != null) {
                tileMatrixSetCursor.close();
            }
        }

        return bounds;
    }

    /**
     * Uses the pool without large-blob support.
     */
    @ScriptCallable
    public SQLiteDatabase getSQLiteDatabase(File dbLocation) throws SQLException {
        return getSQLiteDatabase(dbLocation, false);
    }

    public static SQLiteDatabase getSQLiteDatabase(File dbLocation, boolean largeBlobSupport) throws SQLException {
        return DB_POOL.getPooledDatabase(dbLocation.getAbsolutePath(), largeBlobSupport);
    }

    /**
     * A null path is ignored.
     */
    @ScriptCallable
    public void releaseSQLiteDatabase(String path) {
        if (path != null) {
            DB_POOL.releasePooledDatabase(path);
        }
    }

    /**
     * Only for databases that allow spatial functions. If spatialite_version() already answers,
     * nothing is loaded; otherwise the native library is loaded through load_extension, with
     * backslashes turned into slashes in its path.
     */
    public static void enableSpatialite(SQLiteDatabase db) throws SQLException {
        if (db.allowsSpatial()) {
            SQLiteCursor cursor = null;
            try {
                cursor = db.rawQuery("select spatialite_version()", new String[0]);
                if (cursor.moveToNext()) {
                    return;
                }
            } catch (Throwable t) {
                // spatialite is not loaded yet
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            try {
                cursor = db.rawQuery("SELECT load_extension('"
                        + EnvironmentFactory.getNativeLibrary("libmodspatialite").getAbsolutePath().replace('\\', '/') + "')", new String[0]);
                cursor.moveToNext();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The list is copied and cleared before reopening because openGeoPackageFile adds
     * still-missing packages back to it, which would break an iteration over that same list.
     */
    @ScriptCallable
    public void externalStorageInserted() {
        ArrayList<GeoPackage> disconnectedGeopackages = new ArrayList<GeoPackage>();
        disconnectedGeopackages.addAll(allDisconnectedGeoPackages);
        allDisconnectedGeoPackages.clear();
        for (GeoPackage gp : disconnectedGeopackages) {
            openGeoPackageFile(gp.getGeoPackageFile().getAbsolutePath(), gp.hasEditPermission);
        }
    }

    /**
     * Iterates over a copy because matching packages are removed from allGeoPackages inside the
     * loop.
     */
    @ScriptCallable
    public void externalStorageRemoved(MapPanel mapPanel) {
        ArrayList<GeoPackage> connectedGeopackages = new ArrayList<GeoPackage>();
        connectedGeopackages.addAll(allGeoPackages);
        for (GeoPackage gp : connectedGeopackages) {
            // A package is moved when its file is gone or lives on external storage.
            if (!gp.getGeoPackageFile().exists() || isOnExternalDrive(gp.getGeoPackageFile().getAbsolutePath())) {
                if (gp instanceof GeoPackageDir) {
                    for (File file : ((GeoPackageDir) gp).getGeoPackageFiles()) {
                        DB_POOL.releasePooledDatabase(file.getAbsolutePath());
                    }
                } else {
                    DB_POOL.releasePooledDatabase(gp.getGeoPackageFile().getAbsolutePath());
                }

                // Overlays are taken off the map, disabled and unregistered before the package
                // moves to the disconnected list.
                for (GeoPackageLayer layer : gp.getLayers()) {
                    ManageableOverlay overlay = layer.getOverlay();
                    overlay.setIsAddedToMap(false);
                    overlay.setEnabled(false);
                    identifierToOverlayMap.remove(overlay.getUniqueIdentifier());
                }

                allGeoPackages.remove(gp);
                if (!allDisconnectedGeoPackages.contains(gp)) {
                    allDisconnectedGeoPackages.add(gp);
                }
            }
        }

        mapPanel.refreshOverlays();
    }

    /**
     * Forgets every package and overlay and releases every pooled database; the known-packages
     * table is untouched.
     */
    @ScriptCallable
    public void disconnect() {
        allDisconnectedGeoPackages.clear();
        allGeoPackages.clear();
        identifierToOverlayMap.clear();
        DB_POOL.releaseAllPooledDatabases();
    }

    /**
     * True only for paths outside /storage/emulated/0 that start with one of the external storage
     * directories.
     */
    private static boolean isOnExternalDrive(String path) {
        if (!path.startsWith("/storage/emulated/0")) {
            for (String directory : FileManager.getExternalStorageDirectories()) {
                if (path.startsWith(directory)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    // GeoPackage Elevation Code

    @ScriptCallable
    public Long getElevation(Point point) {
        // Tries every elevation layer whose bounds intersect the point and keeps the value from
        // the finest tile matrix that returns a number.
        ArrayList<GeoPackageElevationLayer> intersectingLayers = getElevationCoverages(point);
        PointD elvPoint = new PointD();
        double elevation = Double.NaN;
        double bestScale = Double.MAX_VALUE;
        if (intersectingLayers != null) {
            for (GeoPackageElevationLayer layer : intersectingLayers) {
                GeoPackageElevationOverlay geoPackageElevationOverlay = (GeoPackageElevationOverlay) layer.getOverlay();
                TileMatrixSet tileMatrixSet = geoPackageElevationOverlay.tileMatrixSet;
                // our zooming is reverse of their standard.  We need the highest sized one.
                if (tileMatrixSet != null && tileMatrixSet.getTileMatrices().size() > 0) {
                    // Uses the last tile matrix in the set, and its identifier is parsed as the
                    // zoom level.
                    TileMatrixSet.TileMatrix tileMatrix = tileMatrixSet.getTileMatrices().get(tileMatrixSet.getTileMatrices().size() - 1);
                    int zoomLevel = Integer.parseInt(tileMatrix.identifier);
                    double curElevation = geoPackageElevationOverlay.getElevation(elvPoint, tileMatrix, zoomLevel, point.getSrs(), new PointD(point.getX(), point.getY()));
                    // A smaller scale denominator wins. Layer A at 50000 giving 120.4 and layer B
                    // at 10000 giving 118.6 yield B's value.
                    if (!Double.isNaN(curElevation) && tileMatrix.scaleDenominatorX < bestScale) {
                        elevation = curElevation;
                        bestScale = tileMatrix.scaleDenominatorX;
                    }
                }
            }
        }
        // Rounded to the nearest whole number, so 118.6 becomes 119; null when no layer produced a
        // value.
        return Double.isNaN(elevation) ? null : Math.round(elevation);
    }

    /**
     * Checks whether at least one elevation layer intersects the geometry.
     */
    @ScriptCallable
    public boolean hasElevationCoverage(Geometry geometry) {
        ArrayList<GeoPackageElevationLayer> elevationCoverages = getElevationCoverages(geometry);
        return elevationCoverages != null ? elevationCoverages.get(0) != null : false;
    }

    /**
     * Converts the geometry into each elevation layer's SRS and keeps the layers whose bounds
     * intersect it. Returns null, not an empty list, when none do.
     */
    public final ArrayList<GeoPackageElevationLayer> getElevationCoverages(Geometry geometry) {
        ArrayList<GeoPackageElevationLayer> intersectingLayers = null;
        List<GeoPackageLayer> allLayers = getAvailableGeoPackageLayers();
        if (allLayers != null) {
            for (GeoPackageLayer geoPackageLayer : allLayers) {
                if (geoPackageLayer instanceof GeoPackageElevationLayer) {
                    GeoPackageElevationLayer geoPackageElevationLayer = (GeoPackageElevationLayer) geoPackageLayer;
                    if (geoPackageElevationLayer.bounds.intersects(Converter.convert(geometry, geoPackageElevationLayer.bounds.getSrs()))) {
                        if (intersectingLayers == null) {
                            intersectingLayers = new ArrayList<GeoPackageElevationLayer>();
                        }
                        intersectingLayers.add(geoPackageElevationLayer);
                    }
                }
            }
        }

        return intersectingLayers;
    }

    /**
     * Removes case-only duplicates in place, keeping one spelling per upper-cased form plus null.
     * Which spelling survives depends on HashSet iteration order, so {"Road", "ROAD", null}
     * becomes one of the two spellings plus null.
     */
    private static void normalizeCase(Set<String> set) {
        Set<String> newSet = new HashSet<String>();
        Set<String> ucaseSet = new HashSet<String>();
        for (String s : set) {
            if (s == null) {
                newSet.add(s);
            } else if (!ucaseSet.contains(s.toUpperCase())) {
                ucaseSet.add(s.toUpperCase());
                newSet.add(s);
            }
        }

        set.clear();
        set.addAll(newSet);
    }
}
