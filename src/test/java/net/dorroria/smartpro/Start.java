package net.dorroria.smartpro;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of `mvn test`): `mvn test -Dtest=Start [-Dstart.data=URI] [-Dstart.script=LINE]
 * [-Dstart.tap=TEXT]`. Starts the stand-in server ({server} in the script line is its address), then SMARTProActivity as Android would from the launcher intent, waits for the first
 * screen, then optionally runs a script line and taps a view by its text, and writes target/start/views.txt and
 * target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String base = Host.server().base();
		System.out.println("Start: stand-in server at " + base);
		SMARTProActivity activity = Host.start(System.getProperty("start.data"));
		String script = System.getProperty("start.script");
		if (script != null && !script.isEmpty()) {
			script = script.replace("{server}", base);
			ScriptRunner.runScript(new CacheableScript(script), activity, false);
			Host.idle(2000);
		}
		String tap = System.getProperty("start.tap");
		if (tap != null && !tap.isEmpty()) {
			View view = Host.find(Host.shown(activity), tap);
			if (view == null) {
				throw new AssertionError("No view shows " + tap);
			}
			view.performClick();
			Host.idle(2000);
		}
		File dir = new File("target/start");
		dir.mkdirs();
		View shown = Host.shown(activity);
		Files.write(new File(dir, "views.txt").toPath(), Host.dump(shown).getBytes(StandardCharsets.UTF_8));
		Host.png(shown, 3, new File(dir, "screen.png"));
		System.out.println("Start: wrote " + new File(dir, "views.txt").getAbsolutePath() + " and screen.png");
	}
}
