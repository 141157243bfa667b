/*
 * Drives Display's alert calls through run. It runs a script, synchronously or on another thread,
 * idles 500 ms and returns the newest dialog if that dialog is an AlertDialog, or null otherwise.
 * Each step then presses a dialog button or reads the dialog's text, and checks the Global entries
 * written by the app's handlers. The synchronous prompt is the one step run asynchronously,
 * because its script waits for the answer. Masks are plain dialogs, so they are read through
 * ShadowDialog directly. The test finishes with a web view dialog and an alert shown under the
 * "dark" skin.
 */
package net.dorroria.ccps.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5: Alert elements, custom alerts, yes/no prompts (callback and synchronous), toast, mask, web view dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private SMARTProActivity activity;

	private AlertDialog run(String script, boolean async) throws Exception {
		ScriptRunner.runScript(new CacheableScript(script), activity, async);
		Host.idle(500);
		// Masks and web views are plain Dialogs, so for those this returns null and the caller
		// reads ShadowDialog itself.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	@Test
	public void showsAlertsAndPrompts() throws Exception {
		Host.install();
		TestXml.install();
		activity = Host.start(null);
		// The argument names an Alert element: its title "Greeting" and message "Hello there" come
		// from the app definition, not from the call.
		AlertDialog d = run("Display:showAlert(\"Hello\");", false);
		assertEquals("Greeting", shadowOf(d).getTitle().toString());
		assertEquals("Hello there", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		// The positive button's handler wrote "ok" and the dialog closed.
		assertEquals("ok", Global.get("alert"));
		assertFalse(d.isShowing());

		d = run("Display:showCustomAlert(\"Note\", \"Custom text\", \"Fine\");", false);
		assertEquals("Custom text", shadowOf(d).getMessage().toString());
		assertEquals("Fine", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		d = run("Display:showCallbackYesNoPrompt(\"Q\", \"Sure?\", \"Yes\", \"No\", FunctionBasedCallback:createCallback(\"Answered\"));", false);
		assertEquals("Sure?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(300);
		// The negative button reaches the callback as false.
		assertEquals(Boolean.FALSE, Global.get("answer"));

		// The script blocks until the prompt is answered, so "sync" must not exist until the
		// positive button is clicked.
		d = run("Global:put(\"sync\", Display:showSynchronousYesNoPrompt(\"Q\", \"Really?\", \"Yes\", \"No\"));", true);
		assertEquals("Really?", shadowOf(d).getMessage().toString());
		assertFalse(Global.containsKey("sync"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(500);
		assertEquals(Boolean.TRUE, Global.get("sync"));

		run("Display:toast(\"Saved\", \"now\");", false);
		// The toast's two arguments are joined with one space.
		assertEquals("Saved now", ShadowToast.getTextOfLatestToast());

		run("Display:maskScreen(\"Working\");", false);
		android.app.Dialog mask = ShadowDialog.getLatestDialog();
		assertTrue(mask.isShowing() && Host.dump(mask.getWindow().getDecorView()).contains("Working"));
		// Called without an id, unmask takes down the single mask shown above.
		run("Display:unmaskScreen();", false);
		assertFalse(mask.isShowing());
		// stacked masks: the newest text shows; removing it shows the older one again
		run("Display:maskScreen(\"a\", \"First\"); Display:maskScreen(\"b\", \"Second\");", false);
		mask = ShadowDialog.getLatestDialog();
		assertTrue(Host.dump(mask.getWindow().getDecorView()).contains("\"Second\""));
		run("Display:unmaskScreen(\"b\");", false);
		assertTrue(mask.isShowing() && Host.dump(mask.getWindow().getDecorView()).contains("\"First\""));
		run("Display:unmaskScreen(\"a\");", false);
		assertFalse(mask.isShowing());
		// a cancelable mask: its cancel icon asks the app's ShowCustomYesNoAlertWithCallback, which calls back
		// (the callback from Java, as FileDownloader gives it)
		Display.maskScreen("Loading", true);
		// The cancel callback is supplied from Java instead of from a script.
		Display.allowMaskerCancel(new Display.Callback() {
			@Override
			protected void _callback() {
				Global.put("cancelled", Boolean.TRUE);
			}
		});
		Host.idle(300);
		mask = ShadowDialog.getLatestDialog();
		// The cancel icon is the clickable ImageView in the mask. One click is enough for both the
		// confirmation title to be recorded and the callback to set "cancelled".
		Host.find(mask.getWindow().getDecorView(), v -> v instanceof android.widget.ImageView && v.hasOnClickListeners()).performClick();
		assertEquals("Cancel Download", Global.get("cancelTitle"));
		assertEquals(Boolean.TRUE, Global.get("cancelled"));
		run("Display:unmaskScreen();", false);

		run("Display:showLocalUrl(\"help.html\");", false);
		WebView web = (WebView) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
		// A local URL is resolved against the app's assets folder.
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());

		// under a skin colouring labels: the dialog shows in the skin's colours
		d = run("SkinUtils:selectSkin(\"dark\"); Display:showAlert(\"Hello\");", false);
		// The message TextView inside the alert takes the dark skin's white text colour.
		assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) d.findViewById(android.R.id.message)).getCurrentTextColor());
	}

}
