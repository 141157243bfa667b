/*
 * Runs script calls to HttpClient, FileDownloader and LargeFileDownloader against the local test
 * server from Host.server(), checking response bodies, credentials and how errors are reported.
 * Most calls return their result straight from run. LargeFileDownloader instead queues a
 * DownloadManager request; the test fetches the file itself, marks the request successful and
 * broadcasts completion so that the "Downloaded" function receives the path. Credentials set
 * through SPServerCommunication remain in effect for later calls. Finally the server is stopped to
 * check how a URL that failed recently is reported.
 */
package net.dorroria.ccps.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** HttpClient, FileDownloader and LargeFileDownloader from scripts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientServerTest {
	/**
	 * Set by Host.start inside the test and passed by run as the script's activity, so run must
	 * not be called before it is assigned.
	 */
	private SMARTProActivity activity;

	/**
	 * Wraps the text in a CacheableScript, runs it on activity and returns the value of the
	 * script's return statement, or null when there is none.
	 */
	private Object run(String script) {
		return ScriptRunner.runScript(new CacheableScript(script), activity, false);
	}

	@Test
	public void getPostDownloads() throws Exception {
		String base = Host.server().base();
		activity = Host.start(null);
		// The expected bytes, read from the server's data folder, are compared byte for byte with
		// each downloaded copy.
		byte[] pin = Files.readAllBytes(new File("stubs/server/data/files/icons/pin.png").toPath());

		// No credentials for a host other than the app server's
		assertTrue(((String) run("return HttpClient:doGet(\"" + base + "/files/linked.kml\");")).contains(base));
		// A missing file makes doGet return null rather than throw.
		assertNull(run("return HttpClient:doGet(\"" + base + "/files/none.kml\");"));
		// Basic credentials go to the app server's host: a wrong password is refused
		run("SPServerCommunication:setServerUrl(\"" + base + "\"); SPServerCommunication:setUsernamePasswordCredentials(\"inspector\", \"bad\");");
		// With the wrong password set, the protected sync resource yields null.
		assertNull(run("return HttpClient:doGet(\"" + base + "/REL/sync\");"));
		run("SPServerCommunication:setUsernamePasswordCredentials(\"inspector\", \"inspect2024\");");
		assertTrue(((String) run("return HttpClient:doGet(\"" + base + "/REL/sync\");")).contains("Harbour Station"));
		// doPost returns the response body, which here is the posted "[1,2]" unchanged.
		assertEquals("[1,2]", run("return HttpClient:doPost(\"" + base + "/REL/memos\", \"[1,2]\");"));

		// FileDownloader: a URL to a folder and name, a resource of the app server, a 404
		File f = (File) run("return FileDownloader:downloadFileFromUrl(\"" + base + "/files/icons/pin.png\", \"dl\", \"pin.png\");");
		assertArrayEquals(pin, Files.readAllBytes(f.toPath()));
		// downloadFileFromConnectedHost takes a path relative to the server URL set earlier, plus
		// a file name.
		f = (File) run("return FileDownloader:downloadFileFromConnectedHost(\"/files/icons/pin.png\", \"pin2.png\");");
		assertArrayEquals(pin, Files.readAllBytes(f.toPath()));
		File missing = new File(f.getParentFile(), "none.png");
		try {
			// This is called from Java rather than a script so that the HttpClientException
			// reaches the test; its message must name the 404 status.
			FileDownloader.downloadFileFromUrl(base + "/files/none.png", missing);
			throw new AssertionError("404 not reported");
		} catch (HttpClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}

		// LargeFileDownloader hands the download to DownloadManager; the test plays the system's download service
		Function done = new Function();
		done.id = "Downloaded";
		done.names.add("path");
		done.script = new CacheableScript("Global:put(\"Downloaded\", path);");
		Functions.functionMap.put(done.id, done);
		run("LargeFileDownloader:downloadFile(\"" + base + "/files/icons/pin.png\", \"Downloaded\", true, \"pin3.png\");");
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		// The download id is not returned to the test, so ids are scanned upward from 0 until the
		// shadow holds a request.
		long id = 0;
		while (sdm.getRequest(id) == null) {
			id++;
		}
		ShadowDownloadManager.ShadowRequest sr = shadowOf(sdm.getRequest(id));
		HttpURLConnection c = (HttpURLConnection) new URL(sr.getUri().toString()).openConnection();
		// Copying the queued request's headers onto this connection sends the same authorization
		// the download would have sent.
		for (android.util.Pair<String, String> h : sr.getRequestHeaders()) {
			c.addRequestProperty(h.first, h.second);
		}
		// The first header is Basic authorization. substring(6) drops the "Basic " prefix, and the
		// decoded value must be the user and password set earlier.
		assertEquals("inspector:inspect2024", new String(Base64.getDecoder().decode(sr.getRequestHeaders().get(0).second.substring(6))));
		File dest = new File(sr.getDestination().getPath());
		dest.getParentFile().mkdirs();
		try (InputStream in = c.getInputStream()) {
			Files.copy(in, dest.toPath());
		}
		// The app's receiver acts on a successful status plus an ACTION_DOWNLOAD_COMPLETE
		// broadcast carrying the id; Host.idle then gives it time to call "Downloaded".
		sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.idle(500);
		assertEquals(dest.getAbsolutePath(), Global.get("Downloaded").toString().replace("file://", ""));
		// A failing URL is not asked for again within a minute (the server is gone): the download fails without a request
		Host.server().stop();
		// none.png already failed with 404 earlier. With the server stopped, the message reports
		// that no response came back rather than a 404, and the destination file is not created.
		assertEquals("The request to " + base + "/files/none.png did not return a response", assertThrows(HttpClientException.class,
				() -> FileDownloader.downloadFileFromUrl(base + "/files/none.png", missing)).getMessage());
		assertFalse(missing.exists());
	}
}
