package net.dorroria.ccps.obj.panel.map.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.MapPanel;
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

/** J21: the zoom controls appear on a touch of the map, zoom the map by a step and report the new scale to the script; a drag pans. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlsTest {

	@Test
	public void zoomControlsShowAndZoom() throws Exception {
		SMARTProActivity activity = Host.start(null);
		Function f = new Function();
		f.id = "ScaleChanged";
		f.names.add("scale");
		f.names.add("ground");
		f.script = new CacheableScript("Global:put(\"Scale\", scale); Global:put(\"Ground\", ground);");
		Functions.functionMap.put(f.id, f);
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Map\"); Display:getComponent(\"map\"):setScaleChangeListener("
				+ "FunctionBasedCallback:createCallback(\"ScaleChanged\"));"), activity, false);
		Host.idle(1000);
		MapView mapView = MapPanel.getDisplayedMapPanel().getCurrentMapView();
		View view = (View) mapView.getView();
		AndroidMapPanelControlView controls = (AndroidMapPanelControlView) mapView.getControlView();
		assertEquals(View.GONE, controls.zoomControlLayout.getVisibility());
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controls.zoomControlLayout.getVisibility());
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		double scale = mapView.getViewport().getScale();
		ViewGroup buttons = (ViewGroup) controls.zoomControlLayout.getChildAt(0);
		assertEquals(4, buttons.getChildCount()); // zoom out, full extent, my location (the device has GPS), zoom in
		buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // zoom in, the last button
		Bitmap b = Host.frames(view, 6, 200);
		assertEquals(scale / 2, mapView.getViewport().getScale(), scale * 1e-6);
		assertEquals(String.valueOf(mapView.getViewport().getScale()), String.valueOf(Global.get("Scale")));
		assertNotNull(Global.get("Ground"));
		// A drag pans the map with the finger: 100 px to the right moves the centre 100 px worth of map units west.
		double x = mapView.getViewport().getCenter().x, px = mapView.getViewport().getScale();
		t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100 + 10 * i, 200, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 200, 200, 0));
		assertEquals(x - 100 * px, mapView.getViewport().getCenter().x, 2 * px);
		// The controls hide again five seconds after the touch was released.
		Host.idle(5500);
		assertEquals(View.GONE, controls.zoomControlLayout.getVisibility());
	}
}
