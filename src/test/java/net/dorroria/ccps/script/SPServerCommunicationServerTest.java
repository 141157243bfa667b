/*
 * Drives the server-communication scripts end to end against the local server from Host.server().
 * A single test logs in through the Login screen, posts an inspection with a camera photo and
 * reads it back over its own HTTP requests. It then exercises the JSON request methods, ends the
 * server's sessions and logs out. Scripts run through ScriptRunner with the started activity, and
 * taps find a view by its shown text; both idle the main looper afterward so that background
 * replies can post their UI changes. base and activity are set in the test's first two lines and
 * shared by every helper, so the helpers work only after them.
 */
package net.dorroria.ccps.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/** The REL server jobs as smartpro.xml drives them, checked on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SPServerCommunicationServerTest {
	/**
	 * Lua expression that builds a fresh SPServerCommunication object; it is prefixed to scripts
	 * that call instance methods, while checkServerUrl and setServerUrl are called on the loadable
	 * name directly.
	 */
	private static final String SERVER = "ObjectUtils:createObject(\"SPServerCommunication\")";
	private SMARTProActivity activity;
	private String base;

	/**
	 * Runs the script with the activity as context, then idles 300 ms so that posts made by the
	 * script reach the UI before the caller asserts; the script's own return value is passed back.
	 */
	private Object run(String script) throws Exception {
		Object r = ScriptRunner.runScript(new CacheableScript(script), activity, false);
		Host.idle(300);
		return r;
	}

	/**
	 * Host.find compares the whole text with contentEquals, so a view showing a longer text that
	 * merely contains this one does not count.
	 */
	private boolean shows(String text) {
		return Host.find(activity.getWindow().getDecorView(), text) != null;
	}

	/**
	 * Idles a full second after the click because taps often start network work whose replies post
	 * back later; when nothing matches, the failure message carries a dump of the whole view tree.
	 */
	private void tap(String text) throws Exception {
		View v = Host.find(activity.getWindow().getDecorView(), text);
		assertTrue("no view shows " + text + "\n" + Host.dump(activity.getWindow().getDecorView()), v != null);
		v.performClick();
		Host.idle(1000);
	}

	/**
	 * The password is spliced into the script text unescaped, so it must hold no double quote; the
	 * server URL field gets base followed by an extra path.
	 */
	private void login(String password) throws Exception {
		run("Display:getComponent(\"serverUrl\"):setValue(\"" + base + "/any/path\"); Display:getComponent(\"username\"):setValue(\"inspector\");"
				+ " Display:getComponent(\"password\"):setValue(\"" + password + "\");");
		tap("Log in");
	}

	/** A request of the test's own to the stand-in, as user inspector. */
	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Sends Basic credentials for user inspector on every call, apart from the app's own login
		// session.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("inspector:inspect2024".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// ISO-8859-1 maps each byte to exactly one char, so binary replies such as the photo can
		// be compared as strings; a 4xx or 5xx status makes getInputStream throw.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void loginInspectionPhotoJsonSessionLossLogout() throws Exception {
		base = Host.server().base();
		activity = Host.start(null);
		// A wrong password first: the server's error code is shown as text and the Login screen
		// stays for the second try.
		login("wrong");
		assertTrue(shows("INVALID_CREDENTIALS"));
		login("inspect2024");
		tap("Load location data");
		assertTrue(shows("Location data loaded"));

		// An inspection with notes and a photo from the camera, posted and read back from the server
		tap("New inspection");
		run("Display:getComponent(\"notes\"):setValue(\"Cracked flange\");");
		tap("Take photo");
		// Tapping Take photo starts the camera for a result; the intent's EXTRA_OUTPUT Uri names
		// the file the app reads, so the test writes a 40x30 JPEG there as a camera would.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff336699);
		try (FileOutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		byte[] photo = Files.readAllBytes(out.toPath());
		// Pause, deliver RESULT_OK, then resume: the order a real return from the camera activity
		// takes, so the app's result handling runs while it is paused.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		tap("Post inspection");
		assertTrue(shows("Photo posted"));
		http("GET", base + "/REL/sync", null);
		// Syncing location 1 from timestamp 0 returns the inspection first and then its file,
		// whose inspectionId must equal the inspection's id and whose url must serve the photo
		// bytes unchanged.
		JSONArray items = new JSONObject(http("POST", base + "/REL/sync", "{\"locationID\":1,\"lastTS\":\"0\"}")).getJSONArray("items");
		assertEquals("Cracked flange", items.getJSONObject(0).getString("notes"));
		JSONObject file = items.getJSONObject(1);
		assertEquals(items.getJSONObject(0).getLong("id"), file.getLong("inspectionId"));
		assertEquals(new String(photo, StandardCharsets.ISO_8859_1), http("GET", base + file.getString("url"), null));

		// The location's data now holds both; a location not assigned to the user fails
		run("Display:showScreen(\"Location\");");
		tap("Load location data");
		// Reloading puts the location's items into the global LocationItems: the inspection and
		// its file make 2.
		assertEquals(2, ((JSONArray) Global.get("LocationItems")).length());
		// Location 3 makes the failure function LocationFailed run, which shows Loading failed.
		run(SERVER + ":loadLocationData(3, \"0\", \"LocationLoaded\", \"LocationFailed\");");
		assertTrue(shows("Loading failed"));

		// Server check and JSON documents under /REL
		assertEquals(true, run("return SPServerCommunication:checkServerUrl();"));
		// jsonPostRequest sends the dictionary as JSON and returns the reply parsed as a Map; the
		// first note the server creates gets id 1.
		Map<?, ?> posted = (Map<?, ?>) run("local d = DictionaryUtils:createNewDictionary(); d:put(\"text\", \"gate\"); return " + SERVER + ":jsonPostRequest(\"/notes\", d);");
		assertEquals(1, posted.get("id"));
		// A body over HTTP_REQUEST_COMPRESSION_THRESHOLD (200 bytes) goes gzipped
		String fence = new String(new char[50]).replace("\0", "fence");
		run("local d = DictionaryUtils:createNewDictionary(); d:put(\"text\", \"" + fence + "\"); return " + SERVER + ":jsonPutRequest(\"/notes/1\", d);");
		assertEquals(fence, ((JSONArray) run("return " + SERVER + ":jsonGetRequest(\"/REL/notes\");")).getJSONObject(0).getString("text"));
		// Deleting returns the removed note; a second delete of the same id returns nil, which
		// arrives in Java as null.
		assertEquals(fence, ((Map<?, ?>) run("return " + SERVER + ":jsonDeleteRequest(\"/notes/1\");")).get("text"));
		assertNull(run("return " + SERVER + ":jsonDeleteRequest(\"/notes/1\");"));

		// The server ends the session: the next request gets 403 and SessionLossDetected shows Login
		Host.server().endSessions();
		tap("Load location data");
		assertTrue(shows("Session lost"));
		login("inspect2024");
		tap("Map");
		run("Display:showScreen(\"Location\");");
		tap("Log out");
		assertTrue(shows("Log in"));
		// With the URL pointed at port 1 on the loopback, checkServerUrl reports false.
		run("SPServerCommunication:setServerUrl(\"http://127.0.0.1:1\");");
		assertEquals(false, run("return SPServerCommunication:checkServerUrl();"));
	}
}
