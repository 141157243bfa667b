/*
 * Drives one started host activity through network changes, pause and resume, the menu key, search
 * and the back key. It checks the outcome through script globals, the button bar, the options
 * menu, the shown screen, a toast and whether the activity finishes. The steps run as one sequence
 * and depend on each other's state, such as the button bar toggled by the menu key and the screen
 * history built by showScreen.
 */
package net.dorroria.ccps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.parser.TestXml;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J3: OnForeground/OnBackground, OnOffline/OnOnline, back key through history, menu key, search key. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void runsLifecycleActionsAndKeys() throws Exception {
		Host.install();
		TestXml.install();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No network is active before start, so the app reports offline from the first check.
		shadowOf(cm).setActiveNetworkInfo(null);
		SMARTProActivity activity = Host.start(null);
		assertEquals("offline", Global.get("net"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Idling after the broadcast gives the connectivity handling time to run before net is
		// read again.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(300);
		assertEquals("online", Global.get("net"));

		// fg is cleared first, so the assertion after onResume proves that the resume set it
		// again.
		Global.remove("fg");
		activity.onPause();
		assertEquals("yes", Global.get("bg"));
		activity.onResume();
		assertEquals("yes", Global.get("fg"));

		assertTrue(Screen.isButtonBarVisible());
		// The menu key's key-up toggles the button bar, here from shown to hidden.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(Screen.isButtonBarVisible());
		// the menu key's options menu: Home's AssociatedMenu, its items running their actions
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		android.view.Menu options = shadowOf(activity).getOptionsMenu();
		assertEquals("First item", options.getItem(0).getTitle().toString());
		assertEquals("Second item", options.getItem(1).getTitle().toString());
		// Performs the first item as if the user had chosen it.
		options.performIdentifierAction(options.getItem(0).getItemId(), 0);
		assertEquals("one", Global.get("menu"));

		assertTrue(activity.onSearchRequested());
		assertEquals("yes", Global.get("search"));

		// Showing Second adds it to the history, so the later back press returns to Home.
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Second\");"), activity, false);
		Host.idle(300);
		assertEquals("Second", AppContext.getLayout().getLastRenderedScreenId());
		activity.onBackPressed();
		Host.idle(300);
		assertEquals("Home", AppContext.getLayout().getLastRenderedScreenId());
		// the bar Home shares with Second still toggles after back (the key above showed it again)
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(Screen.isButtonBarVisible() || Host.find(activity.getWindow().getDecorView(), "Next").isShown());
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"Home\"):setBackButtonOverrideFunction(\"BackPressed\");"), activity, false);
		activity.onBackPressed();
		assertEquals("yes", Global.get("back")); // a screen's override takes the key
		// With the override cleared, the first back press only shows the exit toast and the second
		// finishes the activity.
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"Home\"):setBackButtonOverrideFunction(nil);"), activity, false);
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
