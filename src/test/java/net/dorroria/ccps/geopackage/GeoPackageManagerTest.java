/*
 * Builds small feature packages with SpatiaLite SQL and opens them through the shared
 * GeoPackageManager. The tests read features back, check the derived geometry table and reconnect
 * a package that was missing when opened. They also edit a feature and replay the generated change
 * file on a copy, and resolve style rules linked to features. The static helpers makePackage,
 * open, feature and query are also used by other test classes. Features are always read as
 * overview first, then details.
 */
package net.dorroria.ccps.geopackage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import android.net.Uri;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.revisions.ChangeFileDAO;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.smartpro.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoPackageManagerTest {

	/**
	 * Runs before every test. Since the manager is shared across tests, counts are taken relative
	 * to what is already open.
	 */
	@Before
	public void setUp() throws Exception {
		Host.start(null);
	}

	/** A feature table "sites" with two points and a line, made with SpatiaLite. */
	public static File makePackage(String name) throws Exception {
		// The name is relative to the app's files directory and may include a subfolder, as in
		// sites/a.gpkg.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (SQLiteDatabase db = GeoPackageManager.getSQLiteDatabase(file, false)) {
			db.execSQL("SELECT gpkgCreateBaseTables()");
			db.execSQL("CREATE TABLE sites (fid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, kind TEXT)");
			db.execSQL("INSERT INTO gpkg_contents (table_name, data_type, identifier, srs_id) VALUES ('sites', 'features', 'Sites', 4326)");
			// gpkgAddGeometryColumn registers geom as a geometry column. AsGPB(GeomFromText(...))
			// turns each WKT value into a GeoPackage geometry blob.
			db.execSQL("SELECT gpkgAddGeometryColumn('sites', 'geom', 'GEOMETRY', 0, 0, 4326)");
			db.execSQL("INSERT INTO sites (name, kind, geom) VALUES (?, ?, AsGPB(GeomFromText(?, 4326)))", new Object[] {"Well", "water", "POINT(10 20)"});
			db.execSQL("INSERT INTO sites (name, kind, geom) VALUES (?, ?, AsGPB(GeomFromText(?, 4326)))", new Object[] {"Hut", "shelter", "POINT(11 21)"});
			db.execSQL("INSERT INTO sites (name, kind, geom) VALUES (?, ?, AsGPB(GeomFromText(?, 4326)))", new Object[] {"Track", "path", "LINESTRING(10 20, 11 21, 12 20)"});
		}
		return file;
	}

	@Test
	public void opensPackageBuildsExtendedContentsAndReadsFeatures() throws Exception {
		File file = makePackage("sites.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		GeoPackage gp = open(gpm, file);
		GeoPackageFeatureLayer layer = (GeoPackageFeatureLayer) gp.getLayers().iterator().next();
		assertEquals("Sites", layer.getTitle());
		// Opening builds sites_geometries, which has all three features. A feature may take more
		// than one row, so the row total is only a lower bound.
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			SQLiteCursor c = db.rawQuery("SELECT count(*), count(DISTINCT feature_id) FROM sites_geometries", null);
			assertTrue(c.moveToNext());
			assertTrue(c.getInt(0) >= 3);
			assertEquals(3, c.getInt(1));
			c.close();
		}
		GeoPackageManager.AllFeatureInfo info = gpm.loadGeoPackageFeatureOverview(layer, null, false, null, null, null, null);
		assertEquals(3, info.features.size());
		GeoPackageFeature track = null;
		for (GeoPackageManager.FeaturePointers fp : info.features) {
			gpm.loadGeoPackageFeatureDetails(layer, fp.feature);
			if ("Track".equals(fp.feature.getData("name"))) {
				track = fp.feature;
			}
		}
		assertNotNull(track);
		assertEquals("path", track.getData("kind"));
		assertEquals("LineString", track.getGeometry().getClass().getSimpleName());

		// Opening a missing file with the third argument true fails with a message but keeps the
		// package as disconnected. Once the file exists, externalStorageInserted opens it, moving
		// it to the available list.
		File later = new File(file.getParentFile(), "later.gpkg");
		int open = gpm.getAvailableGeoPackages().size();
		assertEquals("File does not exist", gpm.openGeoPackageFile(later.getAbsolutePath(), true, true));
		assertEquals(1, gpm.getDisconnectedGeoPackages().size());
		makePackage("later.gpkg");
		gpm.externalStorageInserted(); // the card holding it is back
		assertTrue(gpm.getDisconnectedGeoPackages().isEmpty());
		assertEquals(open + 1, gpm.getAvailableGeoPackages().size());
	}

	/** Opens the package as the app does and returns it (tests of one class share the manager). */
	public static GeoPackage open(GeoPackageManager gpm, File file) {
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, true));
		for (GeoPackage gp : gpm.getAvailableGeoPackages()) {
			if (gp.getGeoPackageFile().equals(file)) {
				return gp;
			}
		}
		// Null if no open package uses this file.
		return null;
	}

	/**
	 * Walks the layer's overview and loads each feature's details before reading its name. It
	 * returns the first feature whose name matches, or null if none does.
	 */
	public static GeoPackageFeature feature(GeoPackageManager gpm, GeoPackageFeatureLayer layer, String name) {
		for (GeoPackageManager.FeaturePointers fp : gpm.loadGeoPackageFeatureOverview(layer, null, false, null, null, null, null).features) {
			gpm.loadGeoPackageFeatureDetails(layer, fp.feature);
			if (name.equals(fp.feature.getData("name"))) {
				return fp.feature;
			}
		}
		return null;
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows. The finally
	 * closes the cursor even if getString throws.
	 */
	public static String query(SQLiteDatabase db, String sql, String... args) throws Exception {
		SQLiteCursor c = db.rawQuery(sql, args);
		try {
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void editedFeatureIsLoggedAndItsChangeFileAppliesToACopy() throws Exception {
		File file = makePackage("edit.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		GeoPackage gp = open(gpm, file);
		File copy = new File(file.getParentFile(), "copy.gpkg");
		// The copy is made before the edit, so it still holds kind "water" and can receive the
		// change file.
		Files.copy(file.toPath(), copy.toPath());
		GeoPackageFeatureLayer layer = (GeoPackageFeatureLayer) gp.getLayers().iterator().next();
		GeoPackageFeature well = feature(gpm, layer, "Well");
		// The value comes first, then the key. kind is a table column and reads back through
		// getData; note is not a column and reads back through getMetadataForKey.
		well.setMetadataForKey("spring", "kind");
		well.setMetadataForKey("deep", "note");
		well.flushUpdatedData();
		GeoPackageFeature again = feature(gpm, layer, "Well");
		assertEquals("spring", again.getData("kind"));
		assertEquals("deep", again.getMetadataForKey("note"));
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			// The change is logged under the feature's UUID, and its revision is the package's
			// latest.
			assertEquals(query(db, "SELECT feature_uuid FROM gpkg_feature_uuids WHERE table_name = 'sites' AND feature_id = ?", well.getId()),
					query(db, "SELECT feature_uuid FROM gpkg_change_log WHERE table_name = 'sites'"));
			assertEquals(query(db, "SELECT revision_uuid FROM gpkg_change_log"), RevisionsDAO.getLatestRevision(file).revision.toString());
		}
		assertTrue(gpm.displayChangeFileOption(gp));
		String uri = gpm.generateChangeFile(gp);
		assertTrue(uri, uri.startsWith("file:"));
		UUID merge = UUID.randomUUID();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(copy)) {
			assertEquals("water", query(db, "SELECT kind FROM sites WHERE name = 'Well'"));
			// Applying under a fresh UUID updates the row and adds exactly one change to the
			// copy's log. That UUID then becomes the copy's latest revision.
			ChangeFileDAO.applyChangeFile(db, new File(Uri.parse(uri).getPath()), merge);
			assertEquals("spring", query(db, "SELECT kind FROM sites WHERE name = 'Well'"));
			assertEquals("1", query(db, "SELECT count(*) FROM gpkg_change_log"));
			assertEquals(merge, RevisionsDAO.getLatestRevision(copy).revision);
		}
	}

	@Test
	public void stylePackageRulesStyleTheirLinkedFeatures() throws Exception {
		Host.start(null);
		File file = makePackage("styled.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			// The SQL asset runs with tableName set to sites and creates the sites_style_rules and
			// sites_styles tables filled below; the link table is created by hand.
			new DatabaseScript("scripts/create_style_tables.sql").executeScript(db, Collections.singletonMap("tableName", "sites"));
			db.execSQL("CREATE TABLE sites_style_links (feature_id INTEGER, rule_id INTEGER)");
			// Rule 7 covers scale denominators 0 to 1e9, and its single style strokes #00FF00 at
			// weight 2. Only Well is linked to it.
			db.execSQL("INSERT INTO sites_style_rules (id, ordinal_pos, min_scale_denom, max_scale_denom) VALUES (7, 1, 0, 1e9)");
			db.execSQL("INSERT INTO sites_styles (ordinal_pos, rule_id, stroke_colour, stroke_weight) VALUES (1, 7, '#00FF00', 2)");
			db.execSQL("INSERT INTO sites_style_links SELECT fid, 7 FROM sites WHERE name = 'Well'");
		}
		GeoPackageFeatureLayer layer = (GeoPackageFeatureLayer) open(gpm, file).getLayers().iterator().next();
		assertTrue(layer.hasStyleTable());
		// With true as the third argument, overview entries carry style rule ids: one for Well,
		// none for the other two features.
		for (GeoPackageManager.FeaturePointers fp : gpm.loadGeoPackageFeatureOverview(layer, null, true, null, null, null, null).features) {
			gpm.loadGeoPackageFeatureDetails(layer, fp.feature);
			boolean well = "Well".equals(fp.feature.getData("name"));
			assertEquals(well ? 1 : 0, fp.styleRuleIds.size());
			if (well) {
				assertEquals("#00FF00", layer.findStylePackage().getAvailableStyle(fp.styleRuleIds.get(0).ruleId).getStrokeColor());
			}
		}
	}
}
