/*
 * Runs an audio capture session from a script and plays the recorder activity's part by hand. The
 * script starts the session, which launches the recorder for a result. The test builds that
 * activity, presses its button to start and stop, writes three bytes as the recording and saves.
 * It then returns the result to the main activity, whose callback function stores the session's
 * media items so the test can check them.
 */
package net.dorroria.ccps.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.obj.panel.PanelScreens;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {

	@Test
	public void audioSessionRecordsSavesAndHandsBackTheRecording() throws Exception {
		SMARTProActivity main = PanelScreens.show("<Function id=\"Rec\"><Script>local s = AudioCaptureSession:createSession();"
				+ " Global:put(\"session\", s); s:startCapture(FunctionBasedCallback:createCallback(\"Recorded\"));"
				+ "</Script></Function>"
				+ "<Function id=\"Recorded\"><Script>Global:put(\"items\", Global:get(\"session\"):getMediaItems());</Script></Function>");
		Functions.callFunction("Rec");
		// The session starts the recorder for a result. Its intent is reused both to build the
		// recorder and to deliver the result back.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AudioRecorder.class.getName(), intent.getComponent().getClassName());
		// Pauses the main activity while the recorder covers it; it is resumed after the result
		// arrives.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);

		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, new Intent(intent)).setup().get();
		// The first ImageButton in the recorder's view tree toggles recording on and off.
		ImageButton record = find(recorder.getWindow().getDecorView());
		record.performClick(); // start
		Files.write(FileManager.getFile(AudioRecorder.TEMP_RECORDING).toPath(), new byte[] {1, 2, 3}); // the microphone's output
		record.performClick(); // stop
		// Stopping shows a dialog whose positive button keeps the recording.
		AlertDialog keep = (AlertDialog) ShadowDialog.getLatestDialog();
		keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Save
		Host.idle(100);
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

		// Delivering the recorder's result intent and resuming the main activity lets the Recorded
		// callback run, which stores the media items under "items".
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Host.idle(300);
		List<?> items = (List<?>) Global.get("items");
		assertEquals(1, items.size());
		File audio = ((Audio) items.get(0)).getFile();
		// The saved file holds exactly the three bytes written above.
		assertEquals(3, audio.length());
	}

	/**
	 * Searches depth first and returns the first ImageButton found, or null when the tree has
	 * none.
	 */
	private static ImageButton find(View v) {
		if (v instanceof ImageButton) {
			return (ImageButton) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageButton b = find(((ViewGroup) v).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
