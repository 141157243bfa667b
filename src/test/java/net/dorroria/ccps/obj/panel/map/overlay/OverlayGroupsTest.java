/*
 * Adds two WMS basemaps as manageable overlays in the group "layers" and seeds one
 * user.service_layers row for each in portfolio "p1". It then moves the second group to the top,
 * saves the ordering and refreshes the matcher, and checks both the drawn order and the stored
 * display orders. Finally it checks that switching to advanced mode and back to basic mode keeps
 * the same overlay list. drawn reads the map's current overlays by service endpoint.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J22: manageable overlay groups are reordered on the map, their order saved per portfolio and matched back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayGroupsTest {

	/**
	 * Set at the start of the test; script() passes it to ScriptRunner.
	 */
	private SMARTProActivity activity;

	/**
	 * Prefixes every snippet with a local map bound to the "map" component, so snippets can use
	 * map directly.
	 */
	private void script(String s) throws Exception {
		ScriptRunner.runScript(new CacheableScript("local map = Display:getComponent(\"map\"); " + s), activity, false);
	}

	/**
	 * Lists the service endpoint of each overlay in the map's current order. The cast assumes
	 * every drawn overlay is a ManageableOverlay.
	 */
	private static List<String> drawn() {
		List<String> titles = new ArrayList<>();
		for (Overlay o : MapPanel.getDisplayedMapPanel().getCurrentMapView().getOverlays()) {
			titles.add(((ManageableOverlay) o).getServiceEndpoint());
		}
		return titles;
	}

	@Test
	public void groupsReorderedSavedAndMatched() throws Exception {
		activity = Host.start(null);
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Map\");"), activity, false);
		Host.idle(1000);
		script("local dcw = StaticBasemaps:getMagellanDcw(); dcw:enableLayerWithId(\"3185.73\"); dcw:setEnabled(true); Global:put(\"Dcw\", dcw);"
				+ " local cbmt = StaticBasemaps:getGeogratisCbmt(); cbmt:setEnabled(true); Global:put(\"Cbmt\", cbmt);"
				+ " map:addManageableOverlay(dcw, \"layers\", \"DCW\", \"World\", \"WMS\");"
				+ " map:addManageableOverlay(cbmt, \"layers\", \"CBMT\", \"Canada\", \"WMS\");");
		// The overlay objects created in the script come back through Global, so their endpoints
		// and identifiers can be used from Java.
		ManageableOverlay dcw = (ManageableOverlay) Global.get("Dcw"), cbmt = (ManageableOverlay) Global.get("Cbmt");
		// Each overlay gets a row for portfolio p1 with display_order 0 before any ordering is
		// saved.
		for (ManageableOverlay o : new ManageableOverlay[] {dcw, cbmt}) {
			script("SQL:execute(\"INSERT INTO user.service_layers (portfolio_id, service_endpoint, layer_name, display_order) VALUES ('p1', '"
					+ o.getServiceEndpoint() + "', '" + o.getUniqueIdentifier() + "', 0)\");");
		}
		// Before any move, the overlays are drawn in the order they were added.
		assertEquals("[MAGELLAN_DCW, GEOGRATIS_CBMT]", drawn().toString());
		// The second group moves to the top of the list; the map draws in the new order and saves it.
		script("map:updateGroupOverlayPosition(map:getManageableGroups(\"layers\"):get(1), 0); map:refreshOverlays();"
				+ " map:saveLayerOrdering(\"layers\", \"p1\"); OverlayOrderMatcher:getInstance():refreshPortfolioDisplayOrders(\"p1\");");
		assertEquals("[GEOGRATIS_CBMT, MAGELLAN_DCW]", drawn().toString());
		OverlayOrderMatcher matcher = OverlayOrderMatcher.getInstance();
		// Display orders count from 1, so CBMT, now first, gets 1 and DCW gets 2.
		assertEquals(Integer.valueOf(1), matcher.getDisplayOrder("p1", "GEOGRATIS_CBMT", cbmt.getUniqueIdentifier()));
		assertEquals(Integer.valueOf(2), matcher.getDisplayOrder("p1", "MAGELLAN_DCW", dcw.getUniqueIdentifier()));
		// Advanced mode draws the same overlays; back in basic mode none is doubled.
		script("map:setAdvancedMode();");
		assertEquals("[GEOGRATIS_CBMT, MAGELLAN_DCW]", drawn().toString());
		script("map:setBasicMode();");
		// The same two entries, with no duplicates, show that returning to basic mode does not add
		// the overlays a second time.
		assertEquals("[GEOGRATIS_CBMT, MAGELLAN_DCW]", drawn().toString());
	}
}
