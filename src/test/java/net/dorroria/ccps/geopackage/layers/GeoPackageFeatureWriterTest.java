/*
 * Builds a package with a code list, a media table related to the sites layer and a meaning
 * column, then opens it and drives the feature writer through one scenario. It reads a decoded
 * code value from an existing site, creates a new point feature and attaches a generated PNG
 * through the relation. It then checks the geometry, blob, thumbnail and change-log rows directly
 * in SQLite. Finally it deletes a site and checks that its DELETE entry was logged. The steps
 * depend on their order, because the change-log counts expect the new feature and its photo to be
 * the only inserts logged so far.
 */
package net.dorroria.ccps.geopackage.layers;

import static net.dorroria.ccps.geopackage.GeoPackageManagerTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.image.ImageRetrieverFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Code lists, a new feature, an attached photo in a related table, and deletion, each in the change log. */
@RunWith(RobolectricTestRunner.class)
public class GeoPackageFeatureWriterTest {

	@Test
	public void codeListsCreateAttachAndDelete() throws Exception {
		Host.start(null);
		File file = makePackage("features.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			// The code list is stored under attribute id 1 with the name 'KIND', while the feature
			// asks for data name "kind". The size check of 2 below counts the 'water' and
			// 'shelter' rows.
			db.execSQL("CREATE TABLE global_attribs (id INTEGER PRIMARY KEY, attrib TEXT, descr TEXT)");
			db.execSQL("CREATE TABLE global_attrib_values (attrib_id INTEGER, code TEXT, label TEXT)");
			db.execSQL("INSERT INTO global_attribs VALUES (1, 'KIND', 'Kind of site')");
			db.execSQL("INSERT INTO global_attrib_values VALUES (1, 'water', 'Water source'), (1, 'shelter', 'Shelter')");
			// site_media has its own AUTOINCREMENT fid and a site_id column that the relation
			// below joins to sites.fid.
			db.execSQL("CREATE TABLE site_media (fid INTEGER PRIMARY KEY AUTOINCREMENT, site_id INTEGER, data BLOB, mime TEXT, title TEXT)");
			db.execSQL("INSERT INTO gpkg_contents (table_name, data_type, identifier) VALUES ('site_media', 'attributes', 'Media')");
			// The standard gpkg_data_columns table has no meaning column, so it is added before
			// the rows that tag site_media's columns as download, mimetype and title.
			db.execSQL("ALTER TABLE gpkg_data_columns ADD COLUMN meaning TEXT");
			db.execSQL("INSERT INTO gpkg_data_columns (table_name, column_name, name, meaning) VALUES ('site_media', 'data', 'data', 'download'), ('site_media', 'mime', 'mime', 'mimetype'), ('site_media', 'title', 'title', 'title')");
			db.execSQL("CREATE TABLE gpkgext_relations (primary_table_name TEXT, primary_column TEXT, foreign_table_name TEXT, foreign_column TEXT, relation_name TEXT)");
			// Names the relation 'Photos', and getAssociatedData is later looked up by this name.
			// getRelatedTables is keyed by the table name site_media instead.
			db.execSQL("INSERT INTO gpkgext_relations VALUES ('sites', 'fid', 'site_media', 'site_id', 'Photos')");
		}
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, true));
		GeoPackage gp = gpm.getAvailableGeoPackages().get(0);
		GeoPackageFeatureLayer layer = null;
		// Keeps the last layer whose table is sites; if none matches, layer stays null and the
		// calls below fail.
		for (GeoPackageLayer l : gp.getLayers()) {
			if (l.getTableName().equals("sites")) {
				layer = (GeoPackageFeatureLayer) l;
			}
		}
		GeoPackageFeature well = feature(gpm, layer, "Well");
		assertEquals(2, well.getCodeListByDataName("kind").size());
		String decoded = null;
		for (GeoPackageFeatureData d : well.getData()) {
			if (d.getDataName().equals("kind")) {
				// dataValueDecoded holds the label from global_attrib_values for the stored code,
				// so the Well row's code must map to 'Water source'.
				decoded = d.dataValueDecoded;
			}
		}
		assertEquals("Water source", decoded);

		// The point is x 10.5, y 20.5 in EPSG:4326, and the geometry check below expects
		// POINT(10.5 20.5) with x first.
		GeoPackageFeature spring = GeoPackageFeatureWriter.createNewFeature(Collections.singletonMap("name", "Spring"), layer, new Point(SRS.EPSG4326, 10.5, 20.5), null);
		spring.getData(); // the feature's form lists its data before media are attached
		assertEquals("Spring", spring.getData("name"));
		GeoPackageRelatedTable photos = layer.getRelatedTables().get("site_media").get(0);
		File photo = new File(file.getParentFile(), "photo.png");
		// Writes an 8 by 4 pixel RGB PNG, so the stored blob length can be compared with the file
		// length and the thumbnail's aspect ratio can be checked.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		assertNotNull(GeoPackageFeatureWriter.insertAttachedMediaFile(spring, photos, photo.getAbsolutePath(), "image/png"));
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			assertEquals("POINT(10.5 20.5)", query(db, "SELECT AsText(GeomFromGPB(geom)) FROM sites WHERE fid = ?", spring.getId()));
			assertEquals(Long.toString(photo.length()), query(db, "SELECT length(data) FROM site_media WHERE site_id = ? AND mime = 'image/png'", spring.getId()));
			// The URI names the package file, table, key column, blob column and the media row's
			// fid. "?width=4" is appended to that key to ask for a scaled image.
			String uri = GeoPackageImageRetriever.constructURI(file.getAbsolutePath(), "site_media", "fid", "data",
					query(db, "SELECT fid FROM site_media WHERE site_id = ?", spring.getId()) + "?width=4");
			Bitmap thumb = ImageRetrieverFactory.getImageRetriever(uri).retrieve(uri, null);
			// Scaling 8 by 4 down to width 4 keeps the 2:1 ratio, giving a height of 4 * 4 / 8 =
			// 2.
			assertEquals(4, thumb.getWidth());
			assertEquals(2, thumb.getHeight());
			// The two INSERT entries are one for the Spring site and one for its photo row.
			assertEquals("2", query(db, "SELECT count(*) FROM gpkg_change_log WHERE change_type = 'INSERT'"));
		}
		// Looks Spring up again by name and reads its 'Photos' relation, to which exactly one
		// media row links.
		List<GeoPackageAssociatedFeature> media = feature(gpm, layer, "Spring").getAssociatedData().get("Photos");
		assertEquals(1, media.size());

		feature(gpm, layer, "Hut").delete();
		// A lookup for a name that has been deleted gives null.
		assertNull(feature(gpm, layer, "Hut"));
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			assertEquals("1", query(db, "SELECT count(*) FROM gpkg_change_log WHERE change_type = 'DELETE' AND table_name = 'sites'"));
		}
	}
}
