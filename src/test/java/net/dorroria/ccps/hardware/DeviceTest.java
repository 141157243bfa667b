/*
 * Drives device helpers through small script functions and checks their effects with Robolectric
 * shadows. The tests cover storage broadcasts that call script functions by name, torch control
 * through the camera, vibration and tone, Bluetooth discovery results, and capability flags. Each
 * test shows functions built by fn, calls one, then sends broadcasts or sets shadow state. It
 * idles the main looper with Host.idle and reads what the scripts stored through Global.
 */
package net.dorroria.ccps.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Wraps a script in a Function element with one argument named a; the Bluetooth callback reads
	 * the found devices from that argument.
	 */
	private static String fn(String id, String script) {
		return "<Function id=\"" + id + "\"><Arg name=\"a\"/><Script>" + script + "</Script></Function>";
	}

	@Test
	public void storageMountBroadcastsCallTheDriveFunctions() throws Exception {
		SMARTProActivity activity = PanelScreens.show(fn("Listen", "ExternalStorageListener:getInstance();")
				+ fn("DriveMounted", "Global:put(\"drive\", \"mounted\");")
				+ fn("DriveUnmounted", "Global:put(\"drive\", \"unmounted\");"));
		// Listen only fetches the listener instance. The mounted and unmounted broadcasts after it
		// are expected to call DriveMounted and DriveUnmounted.
		Functions.callFunction("Listen");
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sd")));
		Host.idle(500);
		assertEquals("mounted", Global.get("drive"));
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sd")));
		Host.idle(500);
		assertEquals("unmounted", Global.get("drive"));
	}

	@Test
	public void torchVibrationAndTone() throws Exception {
		SMARTProActivity activity = PanelScreens.show(fn("On", "Light:getInstance():turnOn();")
				+ fn("Off", "Light:getInstance():turnOff();")
				+ fn("Buzz", "VibrationController:vibrate(); SoundManager:playTone(24, 80);"));
		Functions.callFunction("On");
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Turning the light on must leave a SurfaceView as the decor view's first child.
		SurfaceView surface = (SurfaceView) decor.getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		// Every registered holder callback is told that the surface was created; only after that
		// is the light's camera checked.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder); // the device's surface appears
		}
		// The camera is read from Light's private camera field.
		Field f = Light.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(Light.getInstance());
		assertEquals("torch", camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		Functions.callFunction("Off");
		// Turning the light off releases the camera and takes the surface out of the view tree.
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(surface.getParent() != null);

		Functions.callFunction("Buzz");
		Host.idle(300);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// In Android's pattern format this is no delay, then 200 ms on, 200 off, 200 on and 200
		// off: two pulses.
		assertArrayEquals(new long[] {0, 200, 200, 200, 200}, shadowOf(vibrator).getPattern());
		// 24 is the first argument given to playTone.
		assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void bluetoothDiscoveryReportsUnpairedDevices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Scanning and connecting need these runtime permissions granted.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		SMARTProActivity activity = PanelScreens.show(fn("Scan", "Bluetooth:startDiscovery();")
				+ fn("BluetoothDiscoveryComplete", "Global:put(\"bt\", a);"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice fresh = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		// Only paired is bonded, so the discovery result is expected to hold fresh alone.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		Functions.callFunction("Scan");
		assertTrue(adapter.isDiscovering());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// fresh is found twice, yet the result set holds it once.
		for (BluetoothDevice d : new BluetoothDevice[] {paired, fresh, fresh}) {
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		Host.idle(200);
		// The callback runs only when discovery finishes, so nothing has been stored yet.
		assertNull(Global.get("bt"));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Host.idle(300);
		assertEquals(Collections.singleton(fresh), Global.get("bt"));
	}

	@Test
	public void deviceCapabilitiesFollowTheFeatures() throws Exception {
		PanelScreens.show(fn("Caps", "Global:put(\"photo\", DeviceCapabilities:isPhotosSupported());"
				+ " Global:put(\"phone\", DeviceCapabilities:isPhone());"));
		Functions.callFunction("Caps"); // the started device has a camera
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		assertEquals(Boolean.TRUE, Global.get("photo"));
		assertEquals(Boolean.TRUE, Global.get("phone"));
		// With the camera feature removed, the same script reports photos as unsupported.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		Functions.callFunction("Caps");
		assertEquals(Boolean.FALSE, Global.get("photo"));
	}
}
