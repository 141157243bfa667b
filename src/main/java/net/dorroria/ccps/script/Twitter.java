/*
 * Signs a user in to Twitter via OAuth in two steps that share static state. login creates the
 * twitter4j client, fetches a request token and opens the sign-in page. dealWithTwitterResponse is
 * called with the callback URI and exchanges that token and the returned oauth_verifier for an
 * access token. The token, its secret and the screen name are stored in the "twitterPrefs" shared
 * preferences, and then the layout reloads. dealWithTwitterResponse therefore has to follow a
 * login in the same process.
 */
package net.dorroria.ccps.script;

import android.content.SharedPreferences;
import android.net.Uri;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Twitter {

	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Both fields are set by login and read by dealWithTwitterResponse. A second login replaces
	 * them, so the exchange always uses the latest request token.
	 */
	private static twitter4j.Twitter twitter = null;
	private static RequestToken requestToken;

	/**
	 * Starts the OAuth login: gets a request token and shows Twitter's sign-in page, which returns
	 * to twitter-login-returned:/// and so to dealWithTwitterResponse.
	 */
	@ScriptCallable
	public static void login(String consumerKey, String consumerSecret) throws TwitterException {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, consumerSecret);
		requestToken = twitter.getOAuthRequestToken("twitter-login-returned:///");
		Display.showUrl(requestToken.getAuthenticationURL());
	}

	public static void dealWithTwitterResponse(String callbackUri) {
		Uri uri = Uri.parse(callbackUri);
		String oauthVerifier = uri.getQueryParameter("oauth_verifier");

		try {
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
			String oAuthAccessToken = accessToken.getToken();
			String oAuthAccessTokenSecret = accessToken.getTokenSecret();
			String screenName = accessToken.getScreenName();

			SharedPreferences preferences = ActivityRegistry.getCurrentInstance()
					.getSharedPreferences("twitterPrefs", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("accessToken", oAuthAccessToken);
			editor.putString("accessTokenSecret", oAuthAccessTokenSecret);
			editor.putString("twitterScreenName", screenName);
			// commit writes synchronously, so the values are stored before the reload runs.
			editor.commit();

			// Reload the layout after storing the credentials.
			AppContext.getLayout().reload();
		} catch (TwitterException e) {
			// Authentication failed; stored credentials are left unchanged.
			LOG.warn(Twitter.class, "Twitter access token exchange failed", e);
		}
	}

}
