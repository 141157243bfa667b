/*
 * Requests a route from the WPS routing service, starting at a manually set location, and checks
 * the package link it returns. An app-style script then repeats the request, downloads the package
 * and opens it. The opened package is checked for its layers, feature counts, overlays and group,
 * then deleted. The deletion must remove the file and every registration.
 */
package net.dorroria.ccps.geopackage;

import static org.junit.Assert.*;

import java.io.File;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.hardware.location.SimpleLocation;
import net.dorroria.ccps.http.requester.RoutingWPSRequester;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route GeoPackage asked of the WPS routing service, downloaded, opened, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GeoPackageDownloadTest {

	@Test
	public void routePackageIsRequestedDownloadedOpenedListedAndDeleted() throws Exception {
		SMARTProActivity activity = Host.start(null);
		Host.server();
		// Sets the location the script below reads through Locator:getUserLocation as the route's
		// start.
		Locator.getInstance().setManualLocation(SimpleLocation.from(new Point(SRS.EPSG4326, 10.0, 20.0)));
		// A direct request first checks that the service answers with a link to a .gpkg under
		// /files/routes/.
		String href = RoutingWPSRequester.request(new Point(SRS.EPSG4326, 10.02, 20.01));
		assertTrue(href, href.contains("/files/routes/") && href.endsWith(".gpkg"));

		// as an app script does it: route to a point, download the route package, open it
		Object status = ScriptRunner.runScript(new CacheableScript("local gpm = GeoPackageManager:getInstance();\n"
				+ "local here = Locator:getUserLocation();\n"
				+ "local href = RoutingWPSRequester:request(here);\n"
				+ "local path = gpm:downloadGeoPackage(href);\n"
				+ "return gpm:openGeoPackageFile(path, true, false);"), activity, false);
		assertEquals("Success", status);
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		GeoPackage gp = gpm.getAvailableGeoPackages().get(0);
		String path = gp.getGeoPackageFile().getAbsolutePath();
		File file = new File(path);
		assertTrue(gpm.isValidGeoPackage(path));
		assertTrue(gpm.listGeoPackages(file.getParent()).toString(), gpm.listGeoPackages(file.getParent()).contains(path));
		// The package has a route layer with one feature and a second layer with three; there is
		// one overlay per layer, so two.
		assertEquals(2, gp.getLayers().size());
		for (GeoPackageLayer layer : gp.getLayers()) {
			assertEquals(layer.getTableName().equals("route") ? 1 : 3,
					gpm.loadGeoPackageFeatureOverview((GeoPackageFeatureLayer) layer, null, false, null, null, null, null).features.size());
		}
		assertEquals(2, gpm.getOverlays(path).size());
		assertNotNull(gpm.getGeoPackageGroup(path));

		// Deletion removes the file, the package from the open list and its group lookup.
		assertTrue(gpm.deleteGeoPackage(gp));
		assertFalse(file.exists());
		assertTrue(gpm.getAvailableGeoPackages().isEmpty());
		assertNull(gpm.getGeoPackageGroup(path));
	}
}
