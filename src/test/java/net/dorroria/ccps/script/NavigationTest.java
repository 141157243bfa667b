/*
 * Each test installs Host and the test XML and then starts the app, in that order, so the app
 * reads the test's screens. run executes a script, idles 300 ms and dumps what Host.shown returns,
 * so screens and dialogs are both checked as text. The first test walks screens, tabs, history,
 * popups, a modal screen and menus, and checks NavigationHandler's history size after each move.
 * The second opens an arc menu as a context menu and picks an item. Each menu tap goes through
 * choose, which climbs from the matching text to the nearest clickable ancestor.
 */
package net.dorroria.ccps.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TabHost;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.NavigationHandler;
import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** J4: screens, tabbed screen, title bar, button bar ref, history, popups, modal screens and menus via Display. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private SMARTProActivity activity;

	private String run(String script) throws Exception {
		ScriptRunner.runScript(new CacheableScript(script), activity, false);
		Host.idle(300);
		return Host.dump(Host.shown(activity));
	}

	@Before
	public void start() throws Exception {
		// TestXml.install swaps the XML factory, so it has to come before Host.start parses the
		// app.
		Host.install();
		TestXml.install();
		activity = Host.start(null);
	}

	/** Taps the menu row that shows name. */
	private void choose(String name) throws Exception {
		// Host.find returns the view showing the text. The loop climbs parents until one has a
		// click listener, so the row must have a clickable ancestor.
		View row = Host.find(Host.shown(activity), name);
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		Host.idle(300);
	}

	@Test
	public void navigatesScreensPopupsAndMenus() throws Exception {
		String v = run("Display:showScreen(\"Second\");");
		assertTrue(v, v.contains("\"Two\"") && v.contains("\"Edit\"") && v.contains("\"Next\""));
		v = run("Display:showScreen(\"Tabs\");");
		assertTrue(v, v.contains("\"Tabbed\""));
		// Robolectric's TabHost keeps tab specs instead of indicator views
		ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
		assertEquals("Beta", shadowOf(tabs.getSpecByTag("tabB")).getIndicatorLabel());
		assertEquals("tabB", tabs.getCurrentTabSpec().getTag()); // the isDefault tab opens
		assertTrue(Host.dump(shadowOf(tabs.getSpecByTag("tabB")).getContentView()).contains("\"In beta\""));
		// Moving from Home to Second and then to Tabs pushes Home and Second, which gives 2.
		assertEquals(2, NavigationHandler.getInstance().getHistorySize());
		v = run("Display:popToScreen(\"Home\");");
		assertTrue(v, v.contains("\"Welcome\""));
		assertFalse(NavigationHandler.getInstance().hasHistory());
		// showScreen pushes Home, popHistory drops it again, and reloadScreen redraws Second, so
		// no history is left.
		v = run("Display:showScreen(\"Second\"); Display:popHistory(); Display:reloadScreen();");
		assertTrue(v, v.contains("\"Two\""));
		assertFalse(NavigationHandler.getInstance().hasHistory());
		run("Display:showScreen(\"Home\");");

		v = run("Display:popupScreen(\"Pop\");");
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(v, popup.isShowing() && v.contains("\"Popped\""));
		run("Display:dismissScreen(\"Pop\");");
		assertFalse(popup.isShowing());
		// a popup over a popup: back shows the first again, then closes the dialog
		int history = NavigationHandler.getInstance().getHistorySize();
		run("Display:popupScreen(\"Pop\"); Display:popupScreen(\"Second\");");
		popup = ShadowDialog.getLatestDialog();
		assertTrue(Host.dump(popup.getWindow().getDecorView()).contains("\"Two\""));
		// The first back stays in the same dialog and shows the first popup again.
		popup.onBackPressed();
		assertTrue(Host.dump(popup.getWindow().getDecorView()).contains("\"Popped\""));
		popup.onBackPressed();
		Host.idle(300);
		assertFalse(popup.isShowing());
		assertEquals(history, NavigationHandler.getInstance().getHistorySize());
		run("Display:popupScreen(\"Second\");"); // a modal screen closes the popup, and its history goes too
		v = run("Display:showModalScreen(\"Pop\");");
		Dialog modal = ShadowDialog.getLatestDialog();
		assertTrue(v, modal != popup && modal.isShowing() && v.contains("\"Popped\""));
		// The modal screen adds one history entry on top of the saved size.
		assertEquals(history + 1, NavigationHandler.getInstance().getHistorySize());
		run("Display:dismissScreen(\"Pop\");");
		assertFalse(modal.isShowing());

		v = run("Display:popupMenu(\"Main\", nil);");
		assertTrue(v, v.contains("\"First item\"") && v.contains("\"Second item\""));
		choose("First item");
		assertEquals("one", Global.get("menu"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Picking a menu item ran its function without changing the rendered screen.
		assertEquals("Home", AppContext.getLayout().getLastRenderedScreenId());
		v = run("Display:showScreen(\"Home\");"); // the shown screen again
		assertTrue(v, v.contains("\"Welcome\""));
		v = run("Display:showScreenAsContextMenu(\"Second\");");
		// The context-menu rendering flag is false again once the screen has been shown.
		assertTrue(v, v.contains("\"Two\"") && !Display.getRenderingScreenAsContextMenu());
		v = run("Display:clearNavigationStackAndShowScreen(\"Home\");");
		assertTrue(v, v.contains("\"Welcome\"") && !NavigationHandler.getInstance().hasHistory());
	}

	@Test
	public void popupContextMenuListsTheItemsOfAnArcMenu() throws Exception {
		String v = run("Display:popupContextMenu(\"arc\");");
		assertTrue(v, v.contains("\"Arc one\"") && v.contains("\"Arc two\""));
		// The arc menu's items are listed as ordinary rows, so choose taps one like any other menu
		// row.
		choose("Arc one");
		assertEquals("one", Global.get("arc"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
