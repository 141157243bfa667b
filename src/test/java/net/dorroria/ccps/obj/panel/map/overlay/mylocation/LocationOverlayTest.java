/*
 * Shows the Map screen from a Lua script, adds an enabled user-location overlay, starts the
 * locator and feeds it a simulated GPS fix through Robolectric's LocationManager shadow. Tracking
 * is then switched on with a callback that names a function registered in Functions.functionMap.
 * That function's only job is to write false into the shared Global "Tracking" entry, so the test
 * can see whether the callback ran. The fix has to reach Locator before tracking starts. The
 * directions request at the end reads that same stored location as its start point.
 */
package net.dorroria.ccps.obj.panel.map.overlay.mylocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J21: the my-location overlay follows the device's fixes while tracking, a move of the map ends tracking; directions start there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationOverlayTest {

	@Test
	public void trackingFollowsLocationUntilMapMoves() throws Exception {
		SMARTProActivity activity = Host.start(null);
		// The function is put in the map before any script runs, because the callback created
		// later refers to it only by this id.
		Function f = new Function();
		f.id = "NoLongerTracking";
		f.script = new CacheableScript("Global:put(\"Tracking\", false);");
		Functions.functionMap.put(f.id, f);
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Map\"); local map = Display:getComponent(\"map\");"
				+ " local lo = ObjectUtils:createObject(\"OverlayFactory\"):createUserLocationOverlay(); lo:setEnabled(true);"
				+ " map:addOverlay(lo); LocatorFactory:getLocator():startLocator(\"HIGH\");"), activity, false);
		// The displayed map panel is read right after this, so the Map screen must already be
		// shown.
		Host.idle(1000);
		MapPanel panel = MapPanel.getDisplayedMapPanel();
		View view = (View) panel.getCurrentMapView().getView();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.4215);
		fix.setLongitude(-75.6972);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The locator hears of the fix on its own handler thread, once its listener is registered.
		for (int i = 0; i < 100 && Locator.getUserLocation() == null; i++) {
			// Each pass sends the same fix again and idles 100 ms. With at most 100 passes, the
			// wait is capped at 10 s of idle time, and the loop stops as soon as Locator reports a
			// user location.
			shadowOf(lm).simulateLocation(fix);
			Host.idle(100);
		}
		// The flag is true before tracking starts, so a later false can only come from the
		// callback.
		Global.put("Tracking", true);
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"map\"):trackUserLocation(true,"
				+ " FunctionBasedCallback:createCallback(\"NoLongerTracking\"));"), activity, false);
		// Frames are drawn so the tracking has moved the viewport to the fix before the area of
		// interest is read.
		Host.frames(view, 6, 300);
		Envelope aoi = (Envelope) panel.getAoi();
		// The fix is checked as x = longitude, y = latitude in EPSG:4326. The width check (under
		// 10 in x) shows the map has closed in on the fix instead of only showing a view wide
		// enough to hold it.
		assertTrue(aoi.toString(), aoi.contains(new Point(SRS.EPSG4326, -75.6972, 45.4215)) && aoi.getMaxX() - aoi.getMinX() < 10);
		assertEquals(true, Global.get("Tracking"));
		// setCenterCoordinate takes latitude, then longitude. A scripted recentre far from the fix
		// counts as a map move, so tracking ends and the callback sets the flag to false.
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"map\"):setCenterCoordinate(10.5, 20.5, false);"), activity, false);
		Host.idle(300);
		assertEquals(false, Global.get("Tracking"));
		// Directions run from the known location to the given point in the maps app.
		ScriptRunner.runScript(new CacheableScript("MapUtils:showDirections(44.6488, -63.5752);"), activity, false);
		// The maps URI puts the start as saddr and the destination as daddr, each in
		// latitude,longitude order. With the fix above it ends in
		// "45.4215,-75.6972&daddr=44.6488,-63.5752".
		String uri = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(uri, uri.startsWith("http://maps.google.com/maps?saddr=") && uri.endsWith("45.4215,-75.6972&daddr=44.6488,-63.5752"));
	}
}
