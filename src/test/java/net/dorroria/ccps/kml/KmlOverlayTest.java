package net.dorroria.ccps.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dorroria.ccps.kml.gpkg.KmlGeopackageFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayFactory;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J24: KML (shared style, folder, network link) and KMZ (ground overlay, archive icon, a Document's network link) imported into GeoPackage-backed overlays, drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlOverlayTest {

	@Test
	public void kmlImportedIntoGeoPackage() throws Exception {
		String base = Host.server().base();
		SMARTProActivity activity = Host.start(null);
		File kml = new File(Files.createTempDirectory("kml").toFile(), "my places.kml");
		Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Mine</name>"
				+ "<Style id=\"red\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>"
				+ "<Placemark><name>Home</name><description>Front door</description><Point><coordinates>-75.7,45.4,0</coordinates></Point></Placemark>"
				+ "<Folder><name>Walks</name><Placemark><name>Path</name><styleUrl>#red</styleUrl>"
				+ "<LineString><coordinates>-75.7,45.4 -75.6,45.5</coordinates></LineString></Placemark></Folder>"
				+ "</Document><NetworkLink><Link><href>" + base + "/files/linked.kml</href></Link></NetworkLink></kml>").getBytes("UTF-8"));
		// The script path hands over a file URL with the name encoded; the cache keys on the decoded path.
		String url = kml.toURI().toString().replace("file:/", "file:///");
		KmlGeopackageFeatureOverlay overlay = OverlayFactory.createKmlOverlay(url, null);
		Host.idle(3000);
		assertSame(overlay.getKmlOverlayGroup(), OverlayFactory.getKmlOverlayGroup(url));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + overlay.getGeoPackageLayer().getGeoPackageFile());
				ResultSet rs = c.createStatement().executeQuery("select group_concat(title, '|'), count(geom) from "
						+ "(select title, geom from kml_features order by id)")) {
			assertEquals("Home|Path|Halifax Harbour|Signal Hill", rs.getString(1));
			assertEquals(4, rs.getInt(2));
			// The folder's line carries the shared style, its KML colour aabbggrr turned into #aarrggbb.
			ResultSet st = c.createStatement().executeQuery("select f.title, s.stroke_colour, s.stroke_weight from kml_features f "
					+ "join kml_features_style_links l on l.feature_id = f.id join kml_features_styles s on s.rule_id = l.rule_id");
			assertEquals("Path #ffff0000 3.0", st.getString(1) + " " + st.getString(2) + " " + st.getDouble(3));
		}
		// On the map the overlay draws the folder's line in its style's colour.
		Global.put("Kml", overlay);
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Map\");"), activity, false);
		Host.idle(1000);
		ScriptRunner.runScript(new CacheableScript("local map = Display:getComponent(\"map\"); map:setCenterCoordinate(45.45, -75.65, false);"
				+ " map:setCoordinateSpan(0.2, 0.2); local k = Global:get(\"Kml\"); k:setEnabled(true); map:addOverlay(k);"), activity, false);
		MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
		View view = (View) mapView.getView();
		Bitmap b = Host.frames(view, 8, 300);
		net.dorroria.ccps.graphics.Point mid = mapView.getViewport().toPixels(
				Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), new PointD(-75.65, 45.45)), null);
		assertEquals(0xFFFF0000, b.getPixel(mid.getX(), mid.getY()));
		// A KMZ: its first .kml entry, a folder with a ground overlay whose image is in the archive, and a pin icon from it.
		File kmz = new File(kml.getParentFile(), "scan.kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(("<kml><Document><name>Scan</name><Style id=\"i\"><IconStyle><Icon><href>files/pin.png</href></Icon></IconStyle></Style>"
					+ "<Folder><GroundOverlay><name>Scan</name><Icon><href>files/scan.png</href></Icon><LatLonBox><north>45.5</north><south>45.4</south>"
					+ "<east>-75.6</east><west>-75.7</west></LatLonBox></GroundOverlay></Folder>"
					+ "<Placemark><name>Pin</name><styleUrl>#i</styleUrl><Point><coordinates>-75.65,45.45</coordinates></Point></Placemark>"
					+ "<NetworkLink><Link><href>" + base + "/files/linked.kml</href></Link></NetworkLink></Document></kml>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("files/pin.png"));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
		}
		KmlGeopackageFeatureOverlay scan = OverlayFactory.createKmlOverlay(kmz.getPath(), null);
		Host.idle(3000);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + scan.getGeoPackageLayer().getGeoPackageFile());
				ResultSet rs = c.createStatement().executeQuery("select group_concat(ifnull(title, '') || ':' || type, '|') from kml_features")) {
			// the Document's own network link is followed too
			assertEquals("Pin:Placemark|:GroundOverlay|Halifax Harbour:Placemark|Signal Hill:Placemark", rs.getString(1));
		}
		assertNotNull(new KmzImageRetriever().retrieve("kmz|" + kmz.getPath() + "|files/pin.png", null));
		// A MultiGeometry whose first child is a Point keeps its later children: one collection is stored.
		File multi = new File(kml.getParentFile(), "multi.kml");
		Files.write(multi.toPath(), ("<kml><Document><Placemark><name>Both</name><MultiGeometry><Point><coordinates>-75.7,45.4</coordinates></Point>"
				+ "<LineString><coordinates>-75.7,45.4 -75.6,45.5</coordinates></LineString></MultiGeometry></Placemark></Document></kml>").getBytes("UTF-8"));
		KmlGeopackageFeatureOverlay both = OverlayFactory.createKmlOverlay(multi.getPath(), null);
		Host.idle(3000);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + both.getGeoPackageLayer().getGeoPackageFile());
				ResultSet rs = c.createStatement().executeQuery("select geom from kml_features")) {
			// GeoPackage blob: 8 header bytes and the envelope its flags give, then WKB (byte order, type 7 = collection)
			byte[] g = rs.getBytes(1);
			int wkb = 8 + new int[] {0, 32, 48, 48, 64, 0, 0, 0}[(g[3] >> 1) & 7];
			assertEquals(7, ByteBuffer.wrap(g, wkb + 1, 4).order(g[wkb] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt());
		}
	}
}
