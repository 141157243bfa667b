/*
 * Shows a screen with a camera panel and two script functions. Take sets a manual location and
 * asks the panel for a photo. Shot stores the media it receives in a global. The test checks that
 * the preview view is shown and camera 0 was opened, then calls Take, polls for the captured media
 * and requires a non-empty JPEG whose EXIF position matches the manual coordinates.
 */
package net.dorroria.ccps.obj.panel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.view.SurfaceView;
import android.view.View;

import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPanelTest {

	@Test
	public void previewStartsOnTheSurfaceAndTakePhotoCallsTheFunction() throws Exception {
		PanelScreens.show("<Screen id=\"Cam\"><CameraPanel id=\"cam\"/></Screen>"
				+ "<Function id=\"Take\"><Script>Locator:getInstance():setManualLocation(SimpleLocation:from("
				+ "GeometryUtils:createNewPointFromDecimal(45.5, -75.6))); Display:getComponent(\"cam\"):takePhoto(\"Shot\");"
				+ "</Script></Function>"
				+ "<Function id=\"Shot\"><Arg name=\"m\"/><Script>Global:put(\"shot\", m);</Script></Function>");
		SurfaceView preview = (SurfaceView) ((Panel) Display.getComponent("cam")).getView();
		assertTrue(((View) preview).isShown());
		// Without this idle the surface and camera are not yet set up when the opened camera id is
		// read.
		Host.idle(300); // the device's surface appears
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		Functions.callFunction("Take");
		CapturedMedia shot = null;
		// Capture finishes asynchronously, so this polls up to 30 times at 100 ms (3 s) until Shot
		// has stored its argument.
		for (int i = 0; i < 30 && shot == null; i++) {
			Host.idle(100);
			shot = (CapturedMedia) Global.get("shot");
		}
		assertNotNull(shot);
		assertEquals("image/jpeg", shot.getMimeType());
		assertTrue(shot.getMediaFile().length() > 0);
		float[] latLong = new float[2]; // GPS written into the file
		assertTrue(new ExifInterface(shot.getMediaFile().getAbsolutePath()).getLatLong(latLong));
		// The tolerance of 1e-4 degrees allows for the rounding of coordinates written as EXIF
		// rational values.
		assertEquals(45.5, latLong[0], 1e-4);
		assertEquals(-75.6, latLong[1], 1e-4);
	}
}
