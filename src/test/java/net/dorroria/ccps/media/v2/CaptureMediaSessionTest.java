/*
 * Checks script-side construction of CaptureMediaSession and a photo capture through its camera
 * UI, with native graphics enabled. The session helper creates sessions from script argument lists
 * to show how capture types are read. The "Capture" function then starts a session, and its UI is
 * found by walking the window's view tree for the preview, the take button and the hidden done
 * button. After a photo is taken, done becomes visible; clicking it calls "Captured", which stores
 * the captured media list in Global.
 */
package net.dorroria.ccps.media.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureMediaSessionTest {

	@Test
	public void cameraFragmentTakesAPhotoAndDoneHandsItToTheSession() throws Exception {
		SMARTProActivity main = PanelScreens.show("<Function id=\"Capture\"><Script>local s = CaptureMediaSession:createNewSession();"
				+ " Global:put(\"session\", s); s:startCapture(FunctionBasedCallback:createCallback(\"Captured\"));</Script></Function>"
				+ "<Function id=\"Captured\"><Script>Global:put(\"media\", Global:get(\"session\"):getCapturedMedia());</Script></Function>");
		// a varargs method gets separate values or one table packed into its array
		assertEquals(EnumSet.of(CaptureMediaSession.CaptureType.PHOTO, CaptureMediaSession.CaptureType.VIDEO), session("\"PHOTO\", \"VIDEO\"").captureTypes);
		// Here the types come from one Lua table rather than separate strings.
		assertEquals(EnumSet.of(CaptureMediaSession.CaptureType.AUDIO), session("{\"AUDIO\"}").captureTypes);
		Functions.callFunction("Capture");
		Host.idle(500);
		View root = main.getWindow().getDecorView();
		List<View> found = new ArrayList<View>();
		// found ends up holding every view in the window, parents before their children.
		collect(root, found);
		AndroidCameraPreview preview = null;
		ImageButton take = null;
		ImageButton done = null;
		for (View v : found) {
			if (v instanceof AndroidCameraPreview) {
				preview = (AndroidCameraPreview) v;
			} else if (v instanceof TextView && "Take Photo".equals(((TextView) v).getText().toString())) {
				// The button is taken as the first child of the "Take Photo" label's parent, so
				// this relies on the button coming first in that group.
				take = (ImageButton) ((ViewGroup) v.getParent()).getChildAt(0);
			} else if (v instanceof ImageButton && v.getVisibility() == View.GONE) {
				done = (ImageButton) v; // shown once something was captured
			}
		}
		take.performClick();
		// Polls up to 30 times at 100 ms until the photo has been taken and done is shown.
		for (int i = 0; i < 30 && done.getVisibility() != View.VISIBLE; i++) {
			Host.idle(100);
		}
		// Taking the photo alone does not call back; only clicking done delivers the media.
		assertNull(Global.get("media"));
		done.performClick();
		for (int i = 0; i < 30 && Global.get("media") == null; i++) {
			Host.idle(100);
		}
		List<?> media = (List<?>) Global.get("media");
		assertEquals(1, media.size());
		CapturedMedia photo = (CapturedMedia) media.get(0);
		assertEquals("image/jpeg", photo.getMimeType());
		assertTrue(photo.getMediaFile().length() > 0);
	}

	/**
	 * Splices args into the script as written, so strings must already be quoted Lua literals, for
	 * example "\"PHOTO\", \"VIDEO\"". No activity is passed.
	 */
	private static CaptureMediaSession session(String args) {
		return (CaptureMediaSession) ScriptRunner.runScript(new CacheableScript("return CaptureMediaSession:createNewSession(" + args + ");"), null, false);
	}

	/**
	 * Adds v, then recurses into each child when v is a ViewGroup.
	 */
	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
