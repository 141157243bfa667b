/*
 * Robolectric tests that start SMARTProActivity through Host, with or without launch data, and
 * check the result through Host's text dump of the view tree or through script globals. The tests
 * cover three things: the first screen of the app definition, the cancel prompt on a masked
 * screen, and how launch data becomes the LaunchInstruction and LaunchUrl globals.
 */
package net.dorroria.smartpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SMARTProActivityTest {

	@Test
	public void startShowsTheFirstScreenOfTheAppDefinition() throws Exception {
		SMARTProActivity activity = Host.start(null);
		String views = Host.dump(activity.getWindow().getDecorView());
		// The texts are matched with their quotes, so each must appear as a whole quoted label in
		// the dump and not as part of a longer one.
		for (String text : new String[] {"\"SMARTPro\"", "\"Server\"", "\"User name\"", "\"Password\"", "\"Log in\""}) {
			assertTrue(text + " in\n" + views, views.contains(text));
		}
		assertTrue(views, views.contains("#singlePanel"));
	}

	@Test
	public void maskCancelIconAsksAndCancelsOnYes() throws Exception {
		SMARTProActivity activity = Host.start(null);
		// A one-element array lets the anonymous callback set a flag that the test can still read.
		final boolean[] cancelled = {false};
		Display.maskScreen("Loading", true);
		Display.allowMaskerCancel(new Display.Callback() {
			@Override
			protected void _callback() {
				cancelled[0] = true;
			}
		});
		// Idling runs the UI work that masking posted, so the icon exists before the search.
		Host.idle(300);
		// The cancel icon is found by its kind and its click listener, not by an id.
		View icon = Host.find(Host.shown(activity), v -> v instanceof ImageView && v.hasOnClickListeners());
		icon.performClick();
		Host.idle(300);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.dump(prompt.getWindow().getDecorView()).contains("Are you sure you wish to cancel?"));
		// The positive button is the "yes" answer, and only it should reach the callback.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		assertTrue(cancelled[0]);
	}

	@Test
	public void launchInstructionsReachTheScriptFunction() throws Exception {
		Host.start("file:///sdcard/Download/roads.geopackage");
		assertEquals("geopackage", Global.get("LaunchInstruction"));
		assertEquals("file:///sdcard/Download/roads.geopackage", Global.get("LaunchUrl"));

		// In the smartpro:instruction:url form, the middle part becomes the instruction and the
		// rest becomes the URL.
		Host.start("smartpro:sync:http://example.test/data.json");
		assertEquals("sync", Global.get("LaunchInstruction"));
		assertEquals("http://example.test/data.json", Global.get("LaunchUrl"));

		Host.start("file:///sdcard/Download/user.p12.igw");
		assertEquals("pkcs12", Global.get("LaunchInstruction"));
		// a link with a port is not taken for scheme:instruction:url
		Host.start("http://127.0.0.1:8080/files/sites.geopackage");
		assertEquals("geopackage", Global.get("LaunchInstruction"));
		assertEquals("http://127.0.0.1:8080/files/sites.geopackage", Global.get("LaunchUrl"));
	}
}
