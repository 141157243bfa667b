package net.dorroria.ccps.obj.panel.map.overlay.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A WMS overlay built from the stand-in's capabilities (through the map service host's /wes proxy) and drawn on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMSOverlayServerTest {
	private SMARTProActivity activity;

	private Object run(String s) {
		return ScriptRunner.runScript(new CacheableScript(s), activity, false);
	}

	/** The centre pixel after drawing frames as the window would. */
	private static int centre(View view, int frames) throws Exception {
		Bitmap b = Host.frames(view, frames, 400);
		return b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	private static double distance(int c, int d) {
		return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
	}

	@Test
	public void overlayFromCapabilitiesDrawn() throws Exception {
		String base = Host.server().base();
		activity = Host.start(null);
		run("SPServerCommunication:setServerUrl(\"" + base + "\"); Display:showScreen(\"Map\");");
		Host.idle(1000);
		View view = (View) MapPanel.getDisplayedMapPanel().getCurrentMapView().getView();
		int basemap = centre(view, 8);
		run("local wms = OverlayFactory:createWMSOverlay(\"" + base + "/wms?SERVICE=WMS&REQUEST=GetCapabilities\"); Global:put(\"WMS\", wms);"
				+ " wms:setEnabled(true); Display:getComponent(\"map\"):addOverlay(wms);");
		Host.idle(2000);
		assertEquals(true, run("return Global:get(\"WMS\"):enableLayerWithId(\"roads\");"));
		// A layer the capabilities lack is not enabled; enabling replaces the selection
		assertEquals(false, run("return Global:get(\"WMS\"):enableLayerWithId(\"rails\");"));
		run("Global:get(\"WMS\"):enableLayerWithId(\"roads\");");
		int drawn = centre(view, 8);
		// The stand-in paints layer "roads" in one colour over the whole map
		int roads = java.awt.Color.HSBtoRGB((("roads".hashCode() * 0x9E3779B9) >>> 22) / 1024f, 0.6f, 0.85f);
		assertTrue(distance(drawn, roads) < distance(basemap, roads) / 2);
		// Adding a layer keeps "roads" enabled, so the overlay is no longer named after one layer
		assertEquals(true, run("return Global:get(\"WMS\"):addEnabledLayerWithId(\"water\");"));
		Object name = run("return Global:get(\"WMS\"):getLayerName();");
		assertTrue(String.valueOf(name), !"water".equals(name) && !"roads".equals(name));
	}
}
