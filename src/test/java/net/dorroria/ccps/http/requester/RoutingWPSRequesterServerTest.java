/*
 * In a single script run, sets a manual location, asks RoutingWPSRequester for a route to a nearby
 * point, then downloads and opens the GeoPackage named by the returned href. The script returns
 * the href and stores the open result in Global under "Opened". The test then lists the layers
 * GeoPackageManager makes available and expects both route and route_points tables among them.
 */
package net.dorroria.ccps.http.requester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageLayer;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route from the current location to a point, asked of the WPS stand-in, and its GeoPackage opened. */
@RunWith(RobolectricTestRunner.class)
public class RoutingWPSRequesterServerTest {

	@Test
	public void routeRequestedAndGeoPackageOpened() throws Exception {
		String base = Host.server().base();
		SMARTProActivity activity = Host.start(null);
		// The manual location is set first because the route is requested from the current
		// location to the given point.
		Object href = ScriptRunner.runScript(new CacheableScript(
				"LocatorFactory:getLocator():setManualLocation(SimpleLocation:from(GeometryUtils:createNewPointFromDecimal(44.6488, -63.5752)));"
				+ " local href = RoutingWPSRequester:request(GeometryUtils:createNewPointFromDecimal(44.6475, -63.5806));"
				+ " local gpm = GeoPackageManager:getInstance();"
				+ " Global:put(\"Opened\", gpm:openGeoPackageFile(gpm:downloadGeoPackage(href), true, false));"
				+ " return href;"), activity, false);
		// The href must lie under /files/routes/ on the same server; if it does not, the failure
		// message shows the actual value.
		assertTrue(String.valueOf(href), String.valueOf(href).startsWith(base + "/files/routes/"));
		assertEquals("Success", Global.get("Opened"));
		List<String> tables = new ArrayList<>();
		for (GeoPackageLayer layer : GeoPackageManager.getInstance().getAvailableGeoPackageLayers()) {
			tables.add(layer.getTableName());
		}
		assertTrue(tables.toString(), tables.contains("route") && tables.contains("route_points"));
	}
}
