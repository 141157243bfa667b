/*
 * Starts the app against the server from Host.server(), registers two script functions and shows
 * the "Map" screen. It then checks that the basemap changes the centre pixel, that the SRS is
 * EPSG:3857, and that setting the centre and span moves the area of interest and fires the region
 * callback. A centre tap must hand the map point to "Tapped", which starts a street-view activity.
 * The functions have to be registered before the script names them in setTapFunction and
 * setMapRegionChangedFunction.
 */
package net.dorroria.ccps.obj.panel.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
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

/** J21: the Map screen's MapPanel draws its basemap from the stand-in server and answers script calls and taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapPanelTest {

	/**
	 * Assigned at the start of the test; script() passes it to ScriptRunner, so it must be set
	 * before the first script call.
	 */
	private SMARTProActivity activity;

	private void script(String s) throws Exception {
		ScriptRunner.runScript(new CacheableScript(s), activity, false);
	}

	/**
	 * Builds a script Function with a single parameter named arg and registers it in
	 * Functions.functionMap under id. Scripts can then refer to it by that id.
	 */
	private static void function(String id, String arg, String script) {
		Function f = new Function();
		f.id = id;
		f.names.add(arg);
		f.script = new CacheableScript(script);
		Functions.functionMap.put(id, f);
	}

	@Test
	public void mapDrawsBasemapAndAnswersScriptsAndTaps() throws Exception {
		Host.server();
		activity = Host.start(null);
		// The tap callback stores the raw map-SRS point in Global for the test, then reprojects it
		// to lat/lon for enterStreetView.
		function("Tapped", "point", "Global:put(\"Tapped\", point); local map = Display:getComponent(\"map\");"
				+ " map:enterStreetView(map:reprojectGeomToLatLon(point));");
		function("RegionChanged", "region", "Global:put(\"RegionChanged\", true);");
		script("Display:showScreen(\"Map\");");
		Host.idle(1000);
		MapPanel panel = MapPanel.getDisplayedMapPanel();
		View view = (View) panel.getCurrentMapView().getView();
		// The centre pixel after a single frame serves as the baseline from before the tile
		// arrives. Eight frames later it must differ.
		int white = Host.frames(view, 1, 400).getPixel(view.getWidth() / 2, view.getHeight() / 2);
		// The OSM basemap's zoom 0 tile from the stand-in covers the centre once fetched.
		assertNotEquals(white, Host.frames(view, 8, 400).getPixel(view.getWidth() / 2, view.getHeight() / 2));
		assertEquals(SRS.EPSG3857, panel.getSrs());

		script("local map = Display:getComponent(\"map\"); map:setTapFunction(\"Tapped\");"
				+ " map:setMapRegionChangedFunction(\"RegionChanged\"); map:setCenterCoordinate(45.4215, -75.6972, false);"
				+ " map:setCoordinateSpan(0.1, 0.1);");
		Host.frames(view, 4, 400);
		Envelope aoi = (Envelope) panel.getAoi();
		// Point takes x = longitude and y = latitude, so this is the requested centre at 45.4215
		// N, 75.6972 W.
		assertTrue(aoi.toString(), aoi.contains(new Point(SRS.EPSG4326, -75.6972, 45.4215)) && aoi.getMaxX() - aoi.getMinX() < 0.5);
		assertTrue(panel.getZoomLevel() > 8);
		assertEquals(Boolean.TRUE, Global.get("RegionChanged"));

		// A tap at the centre gives the script the centre point in the map SRS; the script opens street view there.
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same spot make a tap at the view's centre.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		// Runs main-looper work posted within the next 500 ms, so the tap handler and the script
		// callback have finished before Global is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The script stored the point in the map's SRS, so it is converted to EPSG:4326 before
		// being compared in degrees within 0.01.
		Point tapped = (Point) Converter.convert((Point) Global.get("Tapped"), SRS.EPSG4326);
		assertEquals(45.4215, tapped.getY(), 0.01);
		assertEquals(-75.6972, tapped.getX(), 0.01);
		// The street-view URI puts latitude first, so "cbll=45.4" matches the tapped latitude of
		// about 45.42.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("google.streetview:cbll=45.4"));

		// Measures: one degree along the equator (Vincenty), an octant of the ellipsoid (km2) given in the map SRS.
		assertEquals(111319.491, panel.measureDistanceBetweenPointsInMeters(Arrays.asList(new Point(SRS.EPSG4326, 0, 0),
				new Point(SRS.EPSG4326, 1, 0))), 0.001);
		// The expected value is the ellipsoid's whole surface, 510065621.724 km2, divided by
		// eight: 63758202.7155, which rounds to 63758202.716.
		assertEquals(63758202.716, panel.measureAreaOfGeometryInKm2(new LinearRing(SRS.EPSG4326, Arrays.asList(
				new Point(SRS.EPSG4326, 0, 0), new Point(SRS.EPSG4326, 90, 0), new Point(SRS.EPSG4326, 0, 90)))), 0.01);
	}
}
