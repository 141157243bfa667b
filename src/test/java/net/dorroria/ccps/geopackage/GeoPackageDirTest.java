package net.dorroria.ccps.geopackage;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.layers.GeoPackageDirLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageTileLayer;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A folder of tile GeoPackages named by their MGCP cells (E010N20, W011S21): one roll-up overlay, each cell a 1-degree square. */
@RunWith(RobolectricTestRunner.class)
public class GeoPackageDirTest {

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
		Host.start(null);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps");
		dir.mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
		makeCell(new File(dir, "E010N20.gpkg"), png.toByteArray());
		makeCell(new File(dir, "dted_W011S21.gpkg"), png.toByteArray());
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		assertTrue(gpm.isValidGeoPackage(dir.getAbsolutePath()));
		assertEquals("Success", gpm.openGeoPackageFile(dir.getAbsolutePath(), true, false));
		GeoPackage gp = gpm.getAvailableGeoPackages().get(0);
		assertTrue(gp instanceof GeoPackageDir);
		assertEquals("Contains 2 GeoPackages", gp.getDescription());
		assertEquals(1, gpm.getOverlays(dir.getAbsolutePath()).size());
		GeoPackageDirLayer dirLayer = (GeoPackageDirLayer) gp.getLayers().iterator().next();
		assertEquals(2, dirLayer.layers.size());
		for (GeoPackageLayer l : dirLayer.layers) {
			GeoPackageTileLayer cell = (GeoPackageTileLayer) l;
			boolean west = cell.getGeoPackage().getGeoPackageFile().getName().contains("W011S21");
			Envelope bounds = Converter.convert(cell.getBounds(), SRS.EPSG4326).getEnvelope();
			assertEquals(west ? -11.0 : 10.0, bounds.getMinX(), 1e-6);
			assertEquals(west ? -20.0 : 21.0, bounds.getMaxY(), 1e-6);
			// as the folder overlay does when it first draws a cell
			gpm.loadGeoPackageLayers(cell.getGeoPackage(), cell.getGeoPackage().getGeoPackageFile(), cell);
			Bitmap image = gpm.getTileImage(cell, 0, 0, 0);
			assertEquals(256, image.getWidth());
		}
	}
}
