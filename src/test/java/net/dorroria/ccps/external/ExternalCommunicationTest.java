/*
 * Runs one-line scripts and reads back the activity intents they start: their action plus data, or
 * their extras. An APK install first downloads a file from the local test server. The internal
 * browser and the Twitter sign-in both open a dialog fragment whose web view is found by walking
 * the dialog's view tree. Twitter sign-in finishes by passing the callback URL to that web view's
 * client. The resulting tokens land in shared preferences.
 */
package net.dorroria.ccps.external;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the intents scripts start for mail, SMS, phone, Skype, GTalk, web pages and APK install; the internal browser. */
@RunWith(RobolectricTestRunner.class)
public class ExternalCommunicationTest {

	/**
	 * Each test assigns this first, because started() reads intents from its shadow.
	 */
	static SMARTProActivity activity;

	/**
	 * Runs the script without an activity argument, then takes the next intent the activity
	 * started. The shadow's queue is consumed in order, so each call gets its own script's intent.
	 * If the script started none, the result is null.
	 */
	static Intent started(String script) {
		ScriptRunner.runScript(new CacheableScript(script), null, false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent;
	}

	static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getData();
	}

	/**
	 * Depth-first search that returns the first WebView at or below view, or null if there is
	 * none.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void intentsAndBrowsers() throws Exception {
		activity = Host.start(null);
		assertEquals("android.intent.action.VIEW mailto:ann@example.org", describe(started("ExternalCommunication:startEmail(\"ann@example.org\");")));
		Intent mail = started("ExternalCommunication:startEmail(\"Report\", \"All fine\");");
		assertEquals("android.intent.action.SEND Report All fine", mail.getAction() + " "
				+ mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
		assertEquals("android.intent.action.VIEW sms:5551234", describe(started("ExternalCommunication:startSMS(\"5551234\");")));
		assertEquals("android.intent.action.DIAL tel:5551234", describe(started("ExternalCommunication:startPhone(\"5551234\");")));
		assertEquals("android.intent.action.VIEW skype:bob", describe(started("ExternalCommunication:startSkype(\"bob\");")));
		// The @ of the address is percent-encoded in the URI.
		assertEquals("android.intent.action.SENDTO im://gtalk/bob%40example.org",
				describe(started("ExternalCommunication:startGTalk(\"bob@example.org\");")));
		Intent tweet = started("ExternalCommunication:startTwitter(\"bob\");");
		assertEquals("android.intent.action.SEND @bob", tweet.getAction() + " " + tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("android.intent.action.VIEW http://example.org/page",
				describe(started("Display:openExternalPage(\"http://example.org/page\");")));

		// install APK: the file is downloaded, then handed to the package installer
		Intent install = started("VersionUtils:installAPK(\"" + Host.server().base() + "/files/icons/pin.png\");");
		assertEquals("android.intent.action.VIEW application/vnd.android.package-archive", install.getAction() + " " + install.getType());
		assertEquals(true, new File(install.getData().getPath()).length() > 0);

		// the internal browser is a dialog holding a web view
		ScriptRunner.runScript(new CacheableScript("Display:showUrl(\"http://example.org/inside\", false);"), null, false);
		Host.idle(300);
		DialogFragment browser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
		assertEquals("http://example.org/inside", shadowOf(webView(browser.getDialog().getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void twitterSignIn() throws Exception {
		activity = Host.start(null);
		String base = Host.server().base();
		// Login gets request token rt1 from the test server and loads its authenticate page in a
		// dialog web view.
		ScriptRunner.runScript(new CacheableScript("Twitter:login(\"key\", \"secret\");"), null, false);
		Host.idle(300);
		WebView web = webView(((DialogFragment) activity.getFragmentManager().findFragmentByTag("")).getDialog().getWindow().getDecorView());
		assertEquals(base + "/oauth/authenticate?oauth_token=rt1", shadowOf(web).getLastLoadedUrl());
		// the sign-in page returns to the app's callback URL, which the web view hands to Twitter
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "twitter-login-returned:///?oauth_token=rt1&oauth_verifier=v1");
		android.content.SharedPreferences prefs = activity.getSharedPreferences("twitterPrefs", 0);
		// The screen name and both access values are saved under twitterPrefs in the form the
		// server returns them.
		assertEquals("standin 42-at1 as1", prefs.getString("twitterScreenName", null) + " " + prefs.getString("accessToken", null)
				+ " " + prefs.getString("accessTokenSecret", null));
	}
}
