/*
 * Runs a photo capture session from a script and lets the camera activity finish on its own timer.
 * The script launches the camera activity for a result, and the test builds that activity with the
 * same intent. It waits for the preview and for the countdown to request autofocus, reports a
 * successful focus, and hands the result back to the main activity. The PhotoTaken callback then
 * stores the media items, and the test checks that one photo file and its thumbnail exist.
 */
package net.dorroria.ccps.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.List;

import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Test
	public void photoSessionRunsTheTimedCameraAndHandsBackTheImage() throws Exception {
		SMARTProActivity main = PanelScreens.show("<Function id=\"Shoot\"><Script>local s = PhotoCaptureSession:createSession();"
				+ " Global:put(\"session\", s); s:startCapture(FunctionBasedCallback:createCallback(\"PhotoTaken\"));"
				+ "</Script></Function>"
				+ "<Function id=\"PhotoTaken\"><Script>Global:put(\"items\", Global:get(\"session\"):getMediaItems());"
				+ "</Script></Function>");
		Functions.callFunction("Shoot");
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Cameras.class.getName(), intent.getComponent().getClassName());
		// The default of -1 tells a missing extra apart from the expected 0.
		assertEquals(0, intent.getIntExtra("IMAGES_REMAINING", -1));
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main); // the camera activity covers it

		ActivityController<Cameras> controller = Robolectric.buildActivity(Cameras.class, intent).setup();
		Cameras cameras = controller.get();
		// The preview is reached through the private mPreview field to get at its camera.
		java.lang.reflect.Field f = Cameras.class.getDeclaredField("mPreview");
		f.setAccessible(true);
		Preview preview = (Preview) f.get(cameras);
		Host.idle(300); // the device's surface appears
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		// Waits up to 60 rounds of 100 ms for the camera to request autofocus.
		for (int i = 0; i < 60 && !shadowOf(preview.mCamera).hasRequestedAutoFocus(); i++) {
			Host.idle(100); // the countdown
		}
		// After a successful autofocus callback, the activity must be finishing with RESULT_OK.
		shadowOf(preview.mCamera).invokeAutoFocusCallback(true, preview.mCamera);
		assertTrue(cameras.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cameras).getResultCode());

		// No result intent is passed. The photo is found through the session's media items once
		// the PhotoTaken callback runs on resume.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Host.idle(300);
		List<?> items = (List<?>) Global.get("items");
		assertEquals(1, items.size());
		File photo = ((Media) items.get(0)).getFile();
		assertTrue(photo.exists());
		assertTrue(Media.getThumbnailFile(photo).exists());
	}
}
