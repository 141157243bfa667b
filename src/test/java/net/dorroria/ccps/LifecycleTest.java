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
		shadowOf(cm).setActiveNetworkInfo(null);
		SMARTProActivity activity = Host.start(null);
		assertEquals("offline", Global.get("net"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(300);
		assertEquals("online", Global.get("net"));

		Global.remove("fg");
		activity.onPause();
		assertEquals("yes", Global.get("bg"));
		activity.onResume();
		assertEquals("yes", Global.get("fg"));

		assertTrue(Screen.isButtonBarVisible());
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(Screen.isButtonBarVisible());

		assertTrue(activity.onSearchRequested());
		assertEquals("yes", Global.get("search"));

		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Second\");"), activity, false);
		Host.idle(300);
		assertEquals("Second", AppContext.getLayout().getLastRenderedScreenId());
		activity.onBackPressed();
		Host.idle(300);
		assertEquals("Home", AppContext.getLayout().getLastRenderedScreenId());
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"Home\"):setBackButtonOverrideFunction(\"BackPressed\");"), activity, false);
		activity.onBackPressed();
		assertEquals("yes", Global.get("back")); // a screen's override takes the key
		ScriptRunner.runScript(new CacheableScript("Display:getComponent(\"Home\"):setBackButtonOverrideFunction(nil);"), activity, false);
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
