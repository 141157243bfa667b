/*
 * Points server communication at the local test server from Host.server() and shows the Map
 * screen. The map is then centred on a coordinate with a 0.1 by 0.1 span, and a WMS overlay built
 * from the /wms-im capabilities is added with layer "places" enabled. A point a little off the
 * centre is turned into screen pixels through the viewport's SRS and tapped. The test passes when
 * the dumped view contains the "Parliament Hill" balloon text. The overlay must be added and
 * frames drawn before the pixel conversion, so the tap lands where the map is actually drawn.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J22: a WMS with image maps is asked directly; a tap on a mapped place shows that place's balloon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmsImageMapTest {

	@Test
	public void imageMapIdentifiesTappedPlace() throws Exception {
		String base = Host.server().base();
		SMARTProActivity activity = Host.start(null);
		ScriptRunner.runScript(new CacheableScript("SPServerCommunication:setServerUrl(\"" + base + "\"); Display:showScreen(\"Map\");"), activity, false);
		Host.idle(1000);
		// The centre is given as latitude, then longitude. The tap point is 0.0037 west and 0.0021
		// north of it, well inside the 0.05 half-span, so it stays on screen.
		ScriptRunner.runScript(new CacheableScript("local map = Display:getComponent(\"map\"); map:setCenterCoordinate(45.4215, -75.6972, false);"
				+ " map:setCoordinateSpan(0.1, 0.1); local w = OverlayFactory:createWMSOverlay(\"" + base + "/wms-im?service=WMS&request=GetCapabilities\");"
				+ " w:enableLayerWithId(\"places\"); w:setEnabled(true); map:addOverlay(w);"), activity, false);
		MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
		View view = (View) mapView.getView();
		// The returned bitmap is not checked. The frames are drawn so the viewport is settled
		// before toPixels is called on it.
		Bitmap b = Host.frames(view, 10, 400);
		// The tap point is built as x = longitude, y = latitude in EPSG:4326. Converter moves it
		// into the viewport's own SRS before it is turned into pixels.
		net.dorroria.ccps.graphics.Point hill = mapView.getViewport().toPixels(
				Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), new PointD(-75.7009, 45.4236)), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same pixel, 50 ms apart, make a short tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hill.getX(), hill.getY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, hill.getX(), hill.getY(), 0));
		// The main looper is advanced first so the queued touch handling runs. Host.idle then
		// gives the lookup and the balloon further time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.idle(500);
		assertTrue(Host.dump(view), Host.dump(view).contains("Parliament Hill"));
	}
}
