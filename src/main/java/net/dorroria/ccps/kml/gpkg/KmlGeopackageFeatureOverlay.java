/*
 * Shows a KML file on the map through a GeoPackage feature layer, converting the KML to a .gpkg
 * file only when needed. The constructor looks up a stored .gpkg path for the KML path in the
 * kml_gpkg_files table and drops the row if that file is gone. With a stored file it loads its
 * layers directly. Otherwise it picks a new file name and starts a KmlParsingThread whose callback
 * creates the database, inserts each parsed batch through KmlGpkgDao, records the path pair, loads
 * the layers and redraws the overlay, reporting progress to an optional ProgressTaskManager.
 * Features choose linear or geodesic interpolation from their geometry and style.
 */
package net.dorroria.ccps.kml.gpkg;

import java.io.File;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.kml.KmlFeature;
import net.dorroria.ccps.kml.KmlParsingThread;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.Interpolation;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.overlay.feature.ProvidesCustomInterpolationMethod;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public class KmlGeopackageFeatureOverlay extends GeoPackageFeatureOverlay {

    private String kmlLocation;
    private KMLOverlayGroup kmlOverlayGroup;

    public KmlGeopackageFeatureOverlay(String kmlLocation, final ProgressTaskManager progressTaskManager) {

        this.kmlLocation = kmlLocation;
        final File kmlFile = new File(kmlLocation);

        // The file name needs a dot, since lastIndexOf returns -1 without one; "roads.kml" gives
        // the title "roads".
        setOverlayTitle(kmlFile.getName().substring(0, kmlFile.getName().lastIndexOf('.')));
        setOverlayDescription(kmlFile.getName());
        layerName = kmlLocation;

        File gpkgFile = null;

        // The unique constraint keeps one GeoPackage row per KML path; the insert in
        // parsingComplete relies on no row existing for this path.
        SQL.execute("create table if not exists kml_gpkg_files (kmlFile text, gpkgFile text, " +
                "constraint unique_kml_file unique (kmlFile))");

        @SuppressWarnings("SqlResolve")
        String gpkgPath = SQL.selectString("select gpkgFile from kml_gpkg_files where kmlFile = ?",
                new Object[]{this.kmlLocation});
        // A stored path whose file no longer exists is forgotten, so the KML gets converted again
        // into a fresh file.
        if (gpkgPath != null) {
            gpkgFile = new File(gpkgPath);
            if (!gpkgFile.isFile()) {
                SQL.execute("delete from kml_gpkg_files where kmlFile = ?", new Object[]{this.kmlLocation});
                gpkgFile = null;
            }
        }

        if (gpkgFile != null) {
            GeoPackage gp = new GeoPackage(gpkgFile);
            // Only the first layer returned by the manager is used as this overlay's layer.
            geoPackageLayer = (GeoPackageFeatureLayer) GeoPackageManager.getInstance().loadGeoPackageLayers(
                    gp, gpkgFile, new KmlGeoPackageFeatureLayer(gp)).get(0);
        } else {
            File newGpkgFile = generateGpkgFile();
            GeoPackage gp = new GeoPackage(newGpkgFile);
            geoPackageLayer = new KmlGeoPackageFeatureLayer(gp);
        }
        // "GroundOverlay" matches the type column value KmlGpkgDao.insertFeatures writes for
        // ground overlay features.
        geoPackageLayer.addRenderGeoImagesForType("GroundOverlay");

        // A stored file exists and skips parsing; a newly generated name normally points at no
        // file yet, which starts the conversion.
        if (!geoPackageLayer.getGeoPackageFile().exists()) {

            KmlParsingThread thread = new KmlParsingThread(kmlFile, new KmlParsingThread.KmlFeaturesParsedCallback() {

                // These fields are shared across the callbacks, and featuresParsed depends on
                // doBeforeParse having opened gpkgDatabase.
                private SQLiteDatabase gpkgDatabase;
                // Set by any SQL failure; later batches are then skipped and parsingComplete is
                // routed to parsingFailed.
                private boolean conversionFailed;
                ProgressTask progressTask = null;

                @Override
                public final void doBeforeParse() {
                    if (progressTaskManager != null) {
                        progressTask = new ProgressTask("Converting " + kmlFile.getName(),
                                ProgressTask.TaskType.BACKGROUND);
                        progressTaskManager.taskStarted(progressTask);
                    }

                    try {
                        // This creates the GeoPackage file and its tables. A failure here is logged
                        // and fails the conversion.
                        gpkgDatabase = KmlGpkgDao.createGpkgDatabaseForKml(
                                geoPackageLayer.getGeoPackageFile());
                    } catch (SQLException e) {
                        conversionFailed = true;
                        LoggerFactory.IMPL.error(KmlGeopackageFeatureOverlay.class, e.getMessage(), e);
                    }
                }

                @Override
                public final void kmlDocName(String name) {
                    setOverlayTitle(name);
                }

                @Override
                public final void featuresParsed(List<KmlFeature> kmlFeatures) {
                    if (conversionFailed) {
                        return;
                    }
                    try {
                        // The table name must match the table created by createGpkgDatabaseForKml,
                        // and geometries are stored as EPSG:4326.
                        KmlGpkgDao.insertFeatures(gpkgDatabase, "kml_features", SRS.EPSG4326, kmlFeatures);
                    } catch (SQLException e) {
                        conversionFailed = true;
                        LoggerFactory.IMPL.error(KmlGeopackageFeatureOverlay.class, e.getMessage(), e);
                    }
                }

                @Override
                public final void parsingComplete() {
                    if (conversionFailed) {
                        parsingFailed();
                        return;
                    }
                    // The conversion connection is closed before the file is registered and loaded
                    // through the manager.
                    cleanup();

                    // The path pair is recorded only after a successful conversion. A failed one
                    // leaves its partial file but no row, so the next construction skips that name
                    // and converts into a new file.
                    SQL.execute("insert into kml_gpkg_files (kmlFile, gpkgFile) values (?, ?)",
                            new Object[]{KmlGeopackageFeatureOverlay.this.kmlLocation,
                            geoPackageLayer.getGeoPackage().getGeoPackageFile().getAbsolutePath()});
                    GeoPackageManager.getInstance().loadGeoPackageLayers(geoPackageLayer.getGeoPackage(),
                            geoPackageLayer.getGeoPackage().getGeoPackageFile(),
                            geoPackageLayer);
                    // Redraws the overlay now that the layer holds the converted features.
                    invalidateOverlay();
                    if (progressTask != null) {
                        progressTaskManager.taskFinished(progressTask);
                    }
                }

                @Override
                public final void parsingFailed() {
                    // Also reached from parsingComplete when conversionFailed is set, so the
                    // database is closed and the task marked failed on either path.
                    cleanup();
                    if (progressTask != null) {
                        progressTaskManager.taskFailed(progressTask);
                    }
                }

                private void cleanup() {
                    if (gpkgDatabase != null) {
                        gpkgDatabase.close();
                    }
                }
            });
            thread.start();
        }
    }

    private File generateGpkgFile() {
        // The regex splits only at the last dot: "a.b.kml" gives "a.b", and a name without a dot
        // stays whole.
        String basename = new File(kmlLocation).getName().split("\\.(?=[^\\.]+$)")[0];
        File gpkgFile;
        int count = 1;

        File dir = FileManager.getFileDirectory();
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        // Tries "roads.gpkg", then "roads_2.gpkg", "roads_3.gpkg" and so on until the name is not
        // an existing regular file.
        do {
            String gpkgFilename = basename + ((count == 1) ? "" : ("_" + count)) + ".gpkg";
            gpkgFile = new File(dir, gpkgFilename);
            count++;
        } while (gpkgFile.isFile());

        return gpkgFile;
    }

    @ScriptCallable
    @Override
    public String getServiceEndpoint() {
        return "KML";
    }

    @ScriptCallable
    public KMLOverlayGroup getKmlOverlayGroup() {
        return kmlOverlayGroup;
    }

    public final void setKmlOverlayGroup(KMLOverlayGroup kmlOverlayGroup) {
        this.kmlOverlayGroup = kmlOverlayGroup;
    }

    /**
     * Makes the layer create KmlGeoPackageFeature instances, so every loaded feature gets the
     * custom interpolation choice.
     */
    private final class KmlGeoPackageFeatureLayer extends GeoPackageFeatureLayer {

        public KmlGeoPackageFeatureLayer(GeoPackage geoPackage) {
            super(geoPackage);
        }

        @Override
        public final GeoPackageFeature createGeoPackageFeature(
                Long id, Long geometryId, int allocData, Style style) {
            return new KmlGeoPackageFeature(this, id, geometryId, allocData, style);
        }
    }

    private final class KmlGeoPackageFeature extends GeoPackageFeature implements ProvidesCustomInterpolationMethod {

        protected KmlGeoPackageFeature(GeoPackageFeatureLayer geoPackageFeatureLayer, Long id, Long geometryId,
                                       int allocData, Style style) {
            super(geoPackageFeatureLayer, id, geometryId, allocData, style);
        }

        @Override
        public final Interpolation customInterpolationMethod() {
            // Polygons with a style whose fill opacity is null or not near zero use linear
            // interpolation. For example, fill opacity 0.5 gives linear, while 0 or a missing
            // style gives geodesic on WGS84, as do all non-polygons.
            if ((getBufferedGeometry().getGeometry() instanceof Polygon) &&
                    this.getStyle() != null &&
                    (this.getStyle().getFillOpacity() == null || Math.abs(this.getStyle().getFillOpacity()) > 1.0e-7)) {
                return new LinearInterpolation();
            }
            return new GeodesicInterpolation(CommonEllipsoids.WGS84);
        }
    }
}
