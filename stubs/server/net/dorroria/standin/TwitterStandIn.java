// Stand-in for Twitter's OAuth 1.0a sign-in (api.twitter.com/oauth/*): a request token, the sign-in page that returns to
// the app's callback, and an access token for the returned verifier. twitter4j is pointed here by its system properties
// twitter4j.oauth.requestTokenURL, authenticationURL and accessTokenURL.
package net.dorroria.standin;

import java.io.IOException;

final class TwitterStandIn {

	static void handle(StandInServer.Req r) throws IOException {
		String auth = String.valueOf(r.header("Authorization"));
		if (r.path.equals("/oauth/authenticate")) {
			r.text(200, "text/html", "<a href=\"twitter-login-returned:///?oauth_token=" + r.p("oauth_token", "") + "&oauth_verifier=v1\">Allow</a>");
		} else if (!auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=") || !auth.contains("oauth_signature=")) {
			r.text(401, "text/plain", "OAuth header needed");
		} else if (r.path.equals("/oauth/request_token")) {
			r.text(200, "text/plain", "oauth_token=rt1&oauth_token_secret=rs1&oauth_callback_confirmed=true");
		} else if (r.path.equals("/oauth/access_token") && auth.contains("oauth_token=\"rt1\"")
				&& (auth.contains("oauth_verifier=\"v1\"") || r.p("oauth_verifier", "").equals("v1"))) {
			r.text(200, "text/plain", "oauth_token=42-at1&oauth_token_secret=as1&user_id=42&screen_name=standin");
		} else {
			r.text(401, "text/plain", "unknown token or verifier");
		}
	}
}
