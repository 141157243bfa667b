/*
 * Drives NetworkStatus through the shadowed ConnectivityManager and checks what scripts read from
 * it: network availability, online state and offline mode. The active network is set to
 * disconnected before the panel is shown, so the app starts with no network and in offline mode.
 * Later changes are announced with a CONNECTIVITY_ACTION broadcast followed by an idle, so the
 * app's receiver runs before state is read. In this run, online becomes true only after a network
 * is present and a script has turned offline mode off.
 */
package net.dorroria.ccps.hardware.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

	/**
	 * Builds a Wi-Fi NetworkInfo whose detailed and coarse states are both CONNECTED or both
	 * DISCONNECTED, with subtype 0 and marked available.
	 */
	private static NetworkInfo wifi(boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Runs the "State" script, which writes three booleans to Global, and joins them as
	 * "net,online,offlineMode". For example, "false,false,true" means no network, not online, and
	 * offline mode on.
	 */
	private static String state() {
		Functions.callFunction("State");
		return Global.get("net") + "," + Global.get("online") + "," + Global.get("offlineMode");
	}

	@Test
	public void startsOfflineWithoutNetworkThenFollowsConnectivity() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi(false));
		SMARTProActivity activity = PanelScreens.show("<Function id=\"State\"><Script>local n = NetworkStatus:getInstance();"
				+ " Global:put(\"net\", n:isNetworkAvailable()); Global:put(\"online\", n:isOnline());"
				+ " Global:put(\"offlineMode\", n:isOfflineMode());</Script></Function>"
				+ "<Function id=\"GoOnline\"><Script>NetworkStatus:getInstance():setIsOfflineMode(false);</Script></Function>");
		assertEquals("false,false,true", state());

		shadowOf(cm).setActiveNetworkInfo(wifi(true));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(300);
		assertEquals("true,false,true", state()); // the network is back, offline mode stays until turned off
		// "GoOnline" calls setIsOfflineMode(false) from a script, the only step in this test that
		// clears offline mode.
		Functions.callFunction("GoOnline");
		assertEquals("true,true,false", state());

		// a drop is reported only if it lasts 30 s
		shadowOf(cm).setActiveNetworkInfo(wifi(false));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(300);
		// Only 300 ms have passed since the drop, so all three values are still as they were
		// before it.
		assertEquals("true,true,false", state());
	}
}
