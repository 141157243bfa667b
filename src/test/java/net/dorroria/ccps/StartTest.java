/*
 * Starts the host activity with the test app on default phone settings. It checks the splash
 * dialog, the single-panel layout, the first rendered screen, a screen from the Import, a global
 * set by OnLoad, and the texts that are visible.
 */
package net.dorroria.ccps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;

import net.dorroria.ccps.obj.layout.AndroidSinglePanelLayout;
import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.Global;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1 on a phone: the app definition with its Import, the splash, the handheld single-panel layout, first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnPhoneWithSinglePanel() throws Exception {
		Host.install();
		TestXml.install();
		SMARTProActivity activity = Host.start(null);
		// The splash is the first dialog shown; it holds an ImageView and is already dismissed by
		// the time start returns.
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		assertTrue(((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		assertFalse(splash.isShowing());
		assertTrue(AppContext.getLayout() instanceof AndroidSinglePanelLayout);
		assertEquals("Home", AppContext.getLayout().getLastRenderedScreenId());
		assertTrue(AppContext.getScreen("Side") != null); // from the Import
		assertEquals("hello", Global.get("loaded")); // OnLoad after properties
		String views = Host.dump(activity.getWindow().getDecorView());
		assertTrue(views, views.contains("\"Welcome\"") && views.contains("\"Home\""));
		// Side exists, but a single panel shows only Home, so Side's text must not appear.
		assertFalse(views, views.contains("Side menu"));
	}
}
