package net.dorroria.ccps.obj.panel.map.mapview.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J22: each standard basemap (Bing, NSG, OSM WMTS; DCW, CBMT WMS), then a WMTS overlay from capabilities over OSM, then one made basemap, draw from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaticBasemapsTest {

	@Test
	public void basemapsDrawInTheirSrs() throws Exception {
		String base = Host.server().base();
		SMARTProActivity activity = Host.start(null);
		ScriptRunner.runScript(new CacheableScript("SPServerCommunication:setServerUrl(\"" + base + "\"); Display:showScreen(\"Map\");"), activity, false);
		Host.idle(1000);
		View view = (View) MapPanel.getDisplayedMapPanel().getCurrentMapView().getView();
		Bitmap b = null;
		Set<Integer> colours = new LinkedHashSet<>();
		String[] steps = {"map:setBasemap(StaticBasemaps:getBingSatellite());", "map:setBasemap(StaticBasemaps:getBingRoads());",
			"map:setSrs(SRS:valueOf(\"EPSG:3859\")); map:setBasemap(StaticBasemaps:getNSGMercator());",
			"map:setSrs(SRS:valueOf(\"EPSG:4326\")); map:setBasemap(StaticBasemaps:getMagellanDcw());",
			"map:setSrs(SRS:valueOf(\"EPSG:42101\")); map:setBasemap(StaticBasemaps:getGeogratisCbmt());",
			"map:setSrs(SRS:valueOf(\"EPSG:3857\")); map:setBasemap(StaticBasemaps:getOpenStreetMap());",
			"local t = OverlayFactory:createWMTSOverlay(\"" + base + "/wmts\"); t:setEnabled(true); map:addOverlay(t); Global:put(\"Wmts\", t);"};
		for (String step : steps) {
			ScriptRunner.runScript(new CacheableScript("local map = Display:getComponent(\"map\"); " + step
					+ " map:setCenterCoordinate(45.4215, -75.6972, false); map:setCoordinateSpan(1.0, 1.0);"), activity, false);
			b = Host.frames(view, 8, 300);
			// The stand-in colours each tile or map by layer, so every step shows a new colour at the centre.
			assertTrue(step, colours.add(b.getPixel(view.getWidth() / 2, view.getHeight() / 2)));
		}
		assertTrue(colours.toString(), !colours.contains(0xFFFFFFFF));
		// a WMTS overlay made basemap at once, its capabilities (a URL not fetched yet) still loading: the overlays are refreshed
		// (the disabled one leaves), and the basemap draws once the capabilities arrive
		int wmts = b.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		ScriptRunner.runScript(new CacheableScript("local t = Global:get(\"Wmts\"); t:setEnabled(false);"
				+ " Display:getComponent(\"map\"):setBasemap(OverlayFactory:createWMTSOverlay(\"" + base + "/wmts?SERVICE=WMTS&REQUEST=GetCapabilities\"));"), activity, false);
		assertFalse(MapPanel.getDisplayedMapPanel().getCurrentMapView().getOverlays().contains(Global.get("Wmts")));
		assertEquals(wmts, Host.frames(view, 8, 300).getPixel(view.getWidth() / 2, view.getHeight() / 2));
		// a layer whose capabilities give no tile URL templates has no tile URL
		WMTSLayer layer = new WMTSLayer();
		layer.populateFromJSON(new JSONObject("{\"identifier\": \"plain\", \"title\": \"Plain\"}"));
		assertNull(layer.getReplacedGetTileTemplate("set", "0", 0, 0, null));
	}
}
