/*
 * Builds a folder of tile GeoPackages named after grid cells and checks that opening the folder
 * yields one overlay. That overlay contains one tile layer per file, with bounds taken from the
 * cell name. It then opens a folder of feature packages from a script and adds its overlay to the
 * Map screen. Two rendered frames, before and after, are compared pixel by pixel.
 */
package net.dorroria.ccps.geopackage;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import android.view.View;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageDirLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.script.Global;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A folder of tile GeoPackages named by their MGCP cells (E010N20, W011S21): one roll-up overlay, each cell a 1-degree square; a folder of feature GeoPackages drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoPackageDirTest {

	/**
	 * Writes a minimal tile package. It holds the base tables, a tiles table registered in
	 * gpkg_contents under the file's name with SRS 4326, and a single tile at zoom 0, column 0,
	 * row 0 carrying the given PNG.
	 */
	static void makeCell(File file, byte[] png) throws Exception {
		try (SQLiteDatabase db = GeoPackageManager.getSQLiteDatabase(file, false)) {
			db.execSQL("SELECT gpkgCreateBaseTables()");
			db.execSQL("CREATE TABLE tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			db.execSQL("INSERT INTO gpkg_contents (table_name, data_type, identifier, srs_id) VALUES ('tiles', 'tiles', ?, 4326)", new Object[] {file.getName()});
			db.execSQL("INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (0, 0, 0, ?)", new Object[] {png});
		}
	}

	@Test
	public void folderRollsUpCellTiles() throws Exception {
		Host.server();
		Host.start(null);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps");
		dir.mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 256×256 PNG; its width is what getTileImage must report back for each cell.
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
		makeCell(new File(dir, "E010N20.gpkg"), png.toByteArray());
		// The cell name can sit inside a longer file name.
		makeCell(new File(dir, "dted_W011S21.gpkg"), png.toByteArray());
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		assertTrue(gpm.isValidGeoPackage(dir.getAbsolutePath()));
		assertEquals("Success", gpm.openGeoPackageFile(dir.getAbsolutePath(), true, false));
		GeoPackage gp = gpm.getAvailableGeoPackages().get(0);
		assertTrue(gp instanceof GeoPackageDir);
		assertEquals("Contains 2 GeoPackages", gp.getDescription());
		assertEquals(1, gpm.getOverlays(dir.getAbsolutePath()).size());
		GeoPackageDirLayer dirLayer = (GeoPackageDirLayer) gp.getLayers().iterator().next();
		// The folder layer holds one tile layer per cell file, here 2.
		assertEquals(2, dirLayer.layers.size());
		for (GeoPackageLayer l : dirLayer.layers) {
			GeoPackageTileLayer cell = (GeoPackageTileLayer) l;
			boolean west = cell.getGeoPackage().getGeoPackageFile().getName().contains("W011S21");
			Envelope bounds = Converter.convert(cell.getBounds(), SRS.EPSG4326).getEnvelope();
			// The name gives the south-west corner and each cell spans one degree. E010N20 covers
			// lon 10..11 and lat 20..21, so min X is 10 and max Y is 21. W011S21 covers lon
			// -11..-10 and lat -21..-20, so min X is -11 and max Y is -20.
			assertEquals(west ? -11.0 : 10.0, bounds.getMinX(), 1e-6);
			assertEquals(west ? -20.0 : 21.0, bounds.getMaxY(), 1e-6);
			// as the folder overlay does when it first draws a cell
			gpm.loadGeoPackageLayers(cell.getGeoPackage(), cell.getGeoPackage().getGeoPackageFile(), cell);
			Bitmap image = gpm.getTileImage(cell, 0, 0, 0);
			assertEquals(256, image.getWidth());
		}

		// a folder of feature packages, opened from a script, draws their features on the map
		File sites = new File(dir.getParentFile(), "sites");
		// Places sites beside maps, in the files directory that makePackage writes under.
		sites.mkdirs();
		GeoPackageManagerTest.makePackage("sites/a.gpkg");
		GeoPackageManagerTest.makePackage("sites/b.gpkg");
		Host.run("GeoPackageManager:getInstance():openGeoPackageFile(\"" + sites + "\", true, false); Display:showScreen(\"Map\");");
		// Gives the opened folder and the Map screen time to build before the map is addressed.
		Host.idle(1000);
		// Frames the map around the features, which lie within lon 10..12 and lat 20..21, with a
		// three-degree span.
		Host.run("local map = Display:getComponent(\"map\"); map:setCenterCoordinate(20.5, 11.0, false); map:setCoordinateSpan(3.0, 3.0);");
		View view = (View) MapPanel.getDisplayedMapPanel().getCurrentMapView().getView();
		android.graphics.Bitmap before = Host.frames(view, 8, 300);
		Global.put("Sites", gpm.getOverlays(sites.getAbsolutePath()).get(0));
		Host.run("local d = Global:get(\"Sites\"); d:setEnabled(true); Display:getComponent(\"map\"):addOverlay(d);");
		android.graphics.Bitmap after = Host.frames(view, 8, 300);
		// Counts pixels that differ between the two frames; more than 100 means the overlay drew
		// the features.
		int changed = 0;
		for (int x = 0; x < view.getWidth(); x++) {
			for (int y = 0; y < view.getHeight(); y++) {
				changed += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
			}
		}
		assertTrue("pixels changed: " + changed, changed > 100);
	}
}
