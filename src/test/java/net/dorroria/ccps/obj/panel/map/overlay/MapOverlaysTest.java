/*
 * Shows the Map screen against the Host server, then from script adds a WMS overlay built from
 * capabilities and a feature overlay with one pin placed through an MGRS round trip. It checks
 * pixels at the landmark and at the pin, that tapping the pin opens a balloon, and that in
 * GetFeatureInfo mode a tap reaches the "Info" function. That function builds a query URL, and
 * fetching it must return the landmark's name. "Info" reads the overlay from Global "Wms", so it
 * only works after the setup script has stored it there.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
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

/** J22: a WMS layer through the map service and a script feature overlay drawn over the basemap, identified and queried. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlaysTest {

	/**
	 * Set at the start of the test; script() hands it to ScriptRunner.
	 */
	private SMARTProActivity activity;

	private void script(String s) throws Exception {
		ScriptRunner.runScript(new CacheableScript(s), activity, false);
	}

	/**
	 * Sends a down and then an up 50 ms later at the same spot. It then runs the main looper for
	 * 500 ms so that delayed tap handling and any script it starts have completed before the
	 * caller checks results.
	 */
	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Converts a longitude/latitude pair from EPSG:4326 into the viewport's SRS and then into
	 * screen pixels. PointD takes x first, so lon comes before lat.
	 */
	private static net.dorroria.ccps.graphics.Point pixel(MapViewport viewport, double lon, double lat) {
		return viewport.toPixels(Converter.convert(SRS.EPSG4326, viewport.getSrs(), new PointD(lon, lat)), null);
	}

	@Test
	public void wmsAndFeatureOverlaysDrawnAndQueried() throws Exception {
		String base = Host.server().base();
		activity = Host.start(null);
		Function info = new Function();
		info.id = "Info";
		info.names.add("pixel");
		// Receives the tapped pixel and stores the WMS overlay's GetFeatureInfo URL for that pixel
		// in Global "InfoUrl".
		info.script = new CacheableScript("Global:put(\"InfoUrl\", Global:get(\"Wms\"):generateGetFeatureInfoUrl(pixel));");
		Functions.functionMap.put(info.id, info);
		script("SPServerCommunication:setServerUrl(\"" + base + "\"); Display:showScreen(\"Map\");");
		Host.idle(1000);
		// The MGRS string is built here and decoded again by the script, so the pin sits at the
		// round-tripped point, within MGRS precision of 45.43 N, 75.69 W.
		String mgrs = MGRSUtils.mgrsStringFromPoint(new Point(SRS.EPSG4326, -75.69, 45.43));
		script("local map = Display:getComponent(\"map\"); map:setCenterCoordinate(45.4215, -75.6972, false); map:setCoordinateSpan(0.1, 0.1);"
				+ " local w = OverlayFactory:createWMSOverlay(\"" + base + "/wms?service=WMS&request=GetCapabilities\"); w:enableLayerWithId(\"places\");"
				+ " w:setEnabled(true); map:addOverlay(w, \"wms\"); Global:put(\"Wms\", w);"
				+ " local f = ObjectUtils:createObject(\"OverlayFactory\"):createGenericFeatureOverlay(); f:setEnabled(true);"
				+ " f:addFeature(Searcher:locateCoordinate(MGRSUtils:pointFromMGRSString(\"" + mgrs + "\"))); map:addOverlay(f, \"pins\");");
		MapPanel panel = MapPanel.getDisplayedMapPanel();
		View view = (View) panel.getCurrentMapView().getView();
		// Ten frames give the capabilities, the merged image and the pin time to load before
		// pixels are read.
		Bitmap b = Host.frames(view, 10, 400);
		// The merged WMS image marks Parliament Hill; the red pin stands above its point.
		net.dorroria.ccps.graphics.Point hill = pixel(panel.getCurrentMapView().getViewport(), -75.7009, 45.4236);
		net.dorroria.ccps.graphics.Point pin = pixel(panel.getCurrentMapView().getViewport(), -75.69, 45.43);
		// A mark drawn at the landmark makes its pixel differ from the one 12 px to its right.
		assertNotEquals(b.getPixel(hill.getX() + 12, hill.getY()), b.getPixel(hill.getX(), hill.getY()));
		// The pin is drawn above its point, so the check is made 20 px above it rather than at the
		// point itself.
		assertNotEquals(b.getPixel(pin.getX() + 12, pin.getY() - 20), b.getPixel(pin.getX(), pin.getY() - 20));
		// Tapping the pin shows its balloon.
		tap(view, pin.getX(), pin.getY() - 10);
		// The view dump is the failure message, so a missing balloon shows what was drawn instead.
		assertTrue(Host.dump(view), Host.dump(view).contains("\"Located Coordinate\""));
		// In GetFeatureInfo mode a tap goes to the script, which builds the query for the tapped pixel.
		script("local map = Display:getComponent(\"map\"); map:setGetFeatureInfoMode(true); map:setGetFeatureInfoDelegateFunction(\"Info\");");
		// In this mode the tap goes to the delegate function instead of opening a balloon.
		tap(view, hill.getX(), hill.getY());
		String url = (String) Global.get("InfoUrl");
		assertTrue(url, url.startsWith(base + "/wes/mapManagerWMSMerge/merge?") && url.contains("REQUEST=getFeatureInfo"));
		// Fetches the built URL from the test server and reads the whole response as UTF-8.
		assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Parliament Hill"));
	}
}
