/*
 * Starts the host activity on a landscape tablet configuration and checks that screens shown later
 * replace only the right panel while the left keeps its screen, and that back restores the right
 * one. It then recreates the activity in portrait and landscape and checks that each rebuilds the
 * matching layout with the current screen kept.
 */
package net.dorroria.ccps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import net.dorroria.ccps.obj.layout.AndroidLeftRightSplitPanelLayout;
import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1 on a tablet in landscape: the TabletLayout's left/right split, the left screen stays while the right changes; rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletStartTest {

	@Test
	public void startsOnTabletWithSplit() throws Exception {
		Host.install();
		TestXml.install();
		SMARTProActivity activity = Host.start(null);
		assertTrue(AppContext.getLayout() instanceof AndroidLeftRightSplitPanelLayout);
		View left = activity.findViewById(R.id.left), right = activity.findViewById(R.id.right);
		assertTrue(Host.dump(left).contains("\"Side menu\""));
		assertTrue(Host.dump(right).contains("\"Welcome\""));
		// Second goes to the right panel; the left panel's side menu is checked again below to
		// show it was not replaced.
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Second\");"), activity, false);
		Host.idle(500);
		assertTrue(Host.dump(right).contains("\"Two\""));
		assertTrue(Host.dump(left).contains("\"Side menu\""));
		assertEquals("Second", AppContext.getLayout().getLastRenderedScreenId());
		activity.onBackPressed();
		Host.idle(500);
		assertTrue(Host.dump(right).contains("\"Welcome\""));

		// turned to portrait: the recreated activity shows the right screen alone, back leads to the left one
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
		// Recreation replaces the activity, so the new instance is fetched from the registry and
		// the old reference is not used for views afterwards.
		activity.recreate();
		Host.idle(1000);
		Activity turned = ActivityRegistry.getCurrentInstance();
		assertTrue(Host.dump(turned.findViewById(R.id.singlePanel)).contains("\"Welcome\""));
		turned.onBackPressed();
		Host.idle(500);
		assertTrue(Host.dump(turned.findViewById(R.id.singlePanel)).contains("\"Side menu\""));
		// and back to landscape: both panels again
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		turned.recreate();
		Host.idle(1000);
		// Fetched again because this recreate also produces a new instance.
		turned = ActivityRegistry.getCurrentInstance();
		assertTrue(Host.dump(turned.findViewById(R.id.left)).contains("\"Side menu\""));
		assertTrue(Host.dump(turned.findViewById(R.id.right)).contains("\"Welcome\""));
	}
}
