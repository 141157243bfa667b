/*
 * Builds a package from scratch whose two feature tables are tagged through gpkg_metadata with the
 * meanings route and route_points, then captures a route with the route keeper. The test feeds
 * points into the keeper, simplifies the line, draws it through a route overlay on the scripted
 * map screen and samples one pixel. It then persists the route and inspects the tables and the
 * change log in SQLite. It also re-saves the route's name through its feature and checks how two
 * fixes without an accuracy are merged. Each step uses the keeper and layers found by the earlier
 * steps.
 */
package net.dorroria.ccps.geopackage.routes;

import static net.dorroria.ccps.geopackage.GeoPackageManagerTest.feature;
import static net.dorroria.ccps.geopackage.GeoPackageManagerTest.query;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.hardware.location.SimpleLocation;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.script.Global;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A route captured point by point into a package whose tables mean "route" and "route_points", drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoPackageRouteKeeperTest {

	/**
	 * Each table is linked to its meaning text by a gpkg_metadata row whose id, i + 1, is reused
	 * as md_file_id in gpkg_metadata_reference. Column meanings are stored in gpkg_data_columns.
	 */
	static File makeRoutePackage() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "routes.gpkg");
		try (SQLiteDatabase db = GeoPackageManager.getSQLiteDatabase(file, false)) {
			// Creates the standard GeoPackage tables through a SQL function of the database; the
			// revisions tables and the meaning column are added on top of them.
			db.execSQL("SELECT gpkgCreateBaseTables()");
			RevisionsDAO.init(db);
			db.execSQL("ALTER TABLE gpkg_data_columns ADD COLUMN meaning TEXT");
			db.execSQL("CREATE TABLE routes (fid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
			db.execSQL("CREATE TABLE route_points (fid INTEGER PRIMARY KEY AUTOINCREMENT, route TEXT, label TEXT, action TEXT)");
			String[][] meanings = {{"routes", "route"}, {"route_points", "route_points"}};
			for (int i = 0; i < 2; i++) {
				String t = meanings[i][0];
				db.execSQL("INSERT INTO gpkg_contents (table_name, data_type, identifier, srs_id) VALUES (?, 'features', ?, 4326)", new Object[] {t, t});
				// i == 0 is routes, which gets a LINESTRING column, and route_points gets a POINT
				// column. Both use SRS 4326 with the z and m flags set to 0.
				db.execSQL("SELECT gpkgAddGeometryColumn(?, 'geom', ?, 0, 0, 4326)", new Object[] {t, i == 0 ? "LINESTRING" : "POINT"});
				db.execSQL("INSERT INTO gpkg_metadata (id, md_scope, md_standard_uri, mime_type, metadata) VALUES (?, 'dataset', 'http://www.dorroria.net/gpkg/meaning', 'text/plain', ?)", new Object[] {i + 1, meanings[i][1]});
				db.execSQL("INSERT INTO gpkg_metadata_reference (reference_scope, table_name, md_file_id) VALUES ('table', ?, ?)", new Object[] {t, i + 1});
			}
			// routes.name and route_points.route share the meaning route_name, and the persistence
			// check below expects the same value in both tables.
			String[][] columns = {{"routes", "name", "route_name"}, {"route_points", "route", "route_name"}, {"route_points", "label", "point_name"}, {"route_points", "action", "point_action"}};
			for (String[] c : columns) {
				db.execSQL("INSERT INTO gpkg_data_columns (table_name, column_name, name, meaning) VALUES (?, ?, ?, ?)", new Object[] {c[0], c[1], c[1], c[2]});
			}
		}
		return file;
	}

	@Test
	public void capturedRouteIsSimplifiedAndPersistedWithStartAndEndPoints() throws Exception {
		Host.server();
		Host.start(null);
		File file = makeRoutePackage();
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, true));
		GeoPackage gp = gpm.getAvailableGeoPackages().get(0);
		GeoPackageFeatureLayer routes = null;
		for (Object l : gp.getLayers()) {
			// Picks the layer by its meaning rather than by its table name.
			if ("route".equals(((GeoPackageFeatureLayer) l).getMeaning())) {
				routes = (GeoPackageFeatureLayer) l;
			}
		}
		assertNotNull(routes);
		// The points layer is reached from the route layer and must carry the route_points
		// meaning.
		assertEquals("route_points", GeoPackageRouteKeeper.getRoutePointsLayer(routes).getMeaning());

		GeoPackageRouteKeeper keeper = GeoPackageRouteKeeper.createNewRouteKeeper(routes);
		GeoPackageRouteOverlay overlay = GeoPackageRouteOverlay.createRouteOverlay(keeper);
		// Six fixes: three along x at latitude 20, with the middle one off by only 1e-7 degrees,
		// then three going north at x = 10.003.
		double[][] track = {{10, 20}, {10.001, 20}, {10.002, 20.0000001}, {10.003, 20}, {10.003, 20.001}, {10.003, 20.002}};
		for (double[] p : track) {
			keeper.addToRouteLine(new Point(SRS.EPSG4326, p[0], p[1]));
		}
		assertEquals(6, keeper.getNumRouteVertices());
		keeper.simplifyRouteLine();
		// Simplification keeps the start (10, 20), the corner (10.003, 20) and the end (10.003,
		// 20.002) and drops the nearly collinear points between them, so 6 vertices become 3.
		assertEquals(3, keeper.getNumRouteVertices());
		// the route overlay on the map draws the captured line in its fallback style, black
		Global.put("Route", overlay);
		Host.run("Display:showScreen(\"Map\");");
		Host.idle(1000);
		// setCenterCoordinate takes latitude 20.0 before longitude 10.0015. This centres the view
		// on the first segment, with a 0.01 degree span.
		Host.run("local map = Display:getComponent(\"map\"); map:setCenterCoordinate(20.0, 10.0015, false);"
				+ " map:setCoordinateSpan(0.01, 0.01); map:addOverlay(Global:get(\"Route\"));");
		MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
		Bitmap b = Host.frames((View) mapView.getView(), 6, 300);
		// The midpoint of the first segment, (10.0015, 20), is projected from EPSG:4326 into the
		// viewport's SRS before it is mapped to a pixel.
		net.dorroria.ccps.graphics.Point mid = mapView.getViewport().toPixels(
				Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), new PointD(10.0015, 20.0)), null);
		assertEquals(0xFF000000, b.getPixel(mid.getX(), mid.getY()));
		keeper.persistChanges();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			// The saved line has the 3 simplified vertices, and the two route_points rows are the
			// route's start and end points.
			assertEquals("3", query(db, "SELECT ST_NumPoints(GeomFromGPB(geom)) FROM routes"));
			assertEquals("2", query(db, "SELECT count(*) FROM route_points"));
			assertEquals(query(db, "SELECT name FROM routes"), query(db, "SELECT DISTINCT route FROM route_points"));
			assertNotNull(query(db, "SELECT name FROM routes"));
			// Three distinct feature UUIDs are inserted: the route and its two points.
			assertEquals("3", query(db, "SELECT count(DISTINCT feature_uuid) FROM gpkg_change_log WHERE change_type = 'INSERT'"));
		}
		// saving the route's form with its name unchanged keeps that name
		String name;
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			name = query(db, "SELECT name FROM routes");
		}
		GeoPackageFeature route = feature(gpm, routes, name);
		// Sets name to the value it already holds before flushing, and the check below expects the
		// flush to leave it as it is.
		route.setMetadataForKey(name, "name");
		route.flushUpdatedData(false);
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			assertEquals(name, query(db, "SELECT name FROM routes"));
		}
		// slow fixes without an accuracy (0, as a script's SimpleLocation gives) are averaged plainly, not into NaN
		GeoPackageRouteKeeper walked = GeoPackageRouteKeeper.createNewRouteKeeper(routes);
		walked.addToRouteLine(SimpleLocation.from(new Point(SRS.EPSG4326, 10, 20)));
		walked.addToRouteLine(SimpleLocation.from(new Point(SRS.EPSG4326, 10.00002, 20)));
		Point last = walked.getRouteLine().getPoints().get(walked.getNumRouteVertices() - 1);
		// The two fixes are merged into their mean: (10 + 10.00002) / 2 = 10.00001, with the
		// latitude staying at 20.
		assertEquals(10.00001, last.getX(), 1e-9);
		assertEquals(20, last.getY(), 1e-9);
	}
}
