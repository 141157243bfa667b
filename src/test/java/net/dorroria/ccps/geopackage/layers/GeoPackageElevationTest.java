/*
 * Writes a GeoPackage by hand with a 2D gridded coverage: an ancillary row giving scale, offset
 * and data_null, a one-tile matrix, and a 16-bit grayscale tile. After opening it, the test reads
 * elevations at points and along a line. Each point maps to a tile pixel; the raw sample is scaled
 * and offset, and null is returned for data_null or for points outside the coverage.
 */
package net.dorroria.ccps.geopackage.layers;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A 2D gridded coverage of one 4x4 16-bit PNG tile over lon 10..11, lat 20..21; raw value 1000 + 10 col + 100 row, scale 0.5, offset -100. */
@RunWith(RobolectricTestRunner.class)
public class GeoPackageElevationTest {

	@Test
	public void elevationsAndProfileComeFromTheCoverageTiles() throws Exception {
		Host.start(null);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dem.gpkg");
		BufferedImage tile = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// Only the bottom-right pixel gets 65535, the declared data_null value.
				tile.getRaster().setSample(x, y, 0, x == 3 && y == 3 ? 65535 : 1000 + 10 * x + 100 * y);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			db.execSQL("SELECT gpkgCreateBaseTables()");
			db.execSQL("CREATE TABLE gpkg_2d_gridded_coverage_ancillary (id INTEGER PRIMARY KEY, tile_matrix_set_name TEXT, datatype TEXT, scale REAL, offset REAL, precision REAL, data_null REAL, data_missing REAL)");
			// Elevation is raw × scale + offset, which here is raw × 0.5 − 100.
			db.execSQL("INSERT INTO gpkg_2d_gridded_coverage_ancillary VALUES (1, 'dem', 'integer', 0.5, -100, 1, 65535, NULL)");
			db.execSQL("CREATE TABLE dem (id INTEGER PRIMARY KEY AUTOINCREMENT, zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			db.execSQL("INSERT INTO gpkg_contents (table_name, data_type, identifier, min_x, min_y, max_x, max_y, srs_id) VALUES ('dem', '2d-gridded-coverage', 'DEM', 10, 20, 11, 21, 4326)");
			db.execSQL("INSERT INTO gpkg_tile_matrix_set VALUES ('dem', 4326, 10, 20, 11, 21)");
			// A single 4×4 tile at zoom 0 with 0.25-degree pixels covers the whole one-degree
			// square.
			db.execSQL("INSERT INTO gpkg_tile_matrix VALUES ('dem', 0, 1, 1, 4, 4, 0.25, 0.25)");
			db.execSQL("INSERT INTO dem (zoom_level, tile_column, tile_row, tile_data) VALUES (0, 0, 0, ?)", new Object[] {png.toByteArray()});
		}
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, false));
		assertTrue(gpm.hasElevationCoverage(new Point(SRS.EPSG4326, 10.5, 20.5)));
		assertFalse(gpm.hasElevationCoverage(new Point(SRS.EPSG4326, 12.5, 20.5)));
		// For lon 10.1 the column is (10.1 − 10) / 0.25 = 0.4, so 0. For lat 20.9 the row from the
		// top is (21 − 20.9) / 0.25 = 0.4, so 0. Raw 1000 then gives 1000 × 0.5 − 100 = 400.
		assertEquals(Long.valueOf(400), gpm.getElevation(new Point(SRS.EPSG4326, 10.1, 20.9)));
		// The column is 0.8 / 0.25 = 3.2, so 3, and the row is 0.7 / 0.25 = 2.8, so 2. Raw 1000 +
		// 30 + 200 = 1230 gives 615 − 100 = 515.
		assertEquals(Long.valueOf(515), gpm.getElevation(new Point(SRS.EPSG4326, 10.8, 20.3)));
		assertNull(gpm.getElevation(new Point(SRS.EPSG4326, 10.9, 20.1))); // data_null
		assertNull(gpm.getElevation(new Point(SRS.EPSG4326, 12.5, 20.5)));

		ElevationChartValueCallback profile = new ElevationChartValueCallback();
		profile.setGeometry(new LineString(SRS.EPSG4326, Arrays.asList(new Point(SRS.EPSG4326, 10.1, 20.9), new Point(SRS.EPSG4326, 10.9, 20.9))));
		// Four samples from lon 10.1 to 10.9 on row 0 fall in columns 0 to 3. Their raw values
		// 1000 to 1030 give 400, 405, 410 and 415.
		assertEquals("[400, 405, 410, 415]", Arrays.toString(profile.getValues(4)));
		// 0.8 degrees of longitude at latitude 20.9 spans roughly 83 km, just above the asserted
		// 80000.
		assertTrue(profile.getXAxisMax() > 80000);
	}
}
