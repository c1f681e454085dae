/*
 * Exchanges a login code for an access token and reads the user's info, once through SDKManager
 * after a quick login and once through DemoAuthNetUtils after an account login posted straight to
 * the server. Each side checks a success, refusals answered with codes 1, and an empty JSON object
 * once the server is stopped.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;

import com.zz.sdk2.demo.DemoAuthNetUtils;

import org.json.JSONObject;
import org.junit.Test;

/** The token calls of SDKManager and DemoAuthNetUtils answer with the server's JSON for a real login. */
public class TokenCallsTest extends SdkTestCase {

	@Test
	public void sdkTokenCallsAnswerForAQuickLogin() throws Exception {
		String code = loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast)
				.getStringExtra(SDKManager.IBaseListener.K_RESULT_CODE);
		// The app key and the platform name are only passed along; the server answers for the
		// code.
		JSONObject token = sdk().getAccessToken("app-key", code, "google");
		assertEquals(0, token.getInt("codes"));
		String accessToken = token.getString("access_token");
		String userId = token.getString("userId");
		JSONObject user = sdk().getUserInfo(userId, accessToken);
		assertEquals(0, user.getInt("codes"));
		assertEquals(userId, user.getString("id"));
		// A quick-login guest is named guest_ followed by its id.
		assertEquals("guest_" + userId, user.getString("username"));

		// A login code is good for one exchange; a wrong access token or user id is refused.
		assertEquals(1, sdk().getAccessToken("app-key", code, "google").getInt("codes"));
		assertEquals(1, sdk().getUserInfo(userId, "no-such-token").getInt("codes"));
		assertEquals(1, sdk().getUserInfo("1", accessToken).getInt("codes"));
		server.stop();
		// With the server gone the call answers an empty JSON object rather than throwing.
		assertEquals(0, sdk().getUserInfo(userId, accessToken).length());
	}

	@Test
	public void demoAuthCallsAnswerThroughHttpClient() throws Exception {
		server.addAccount("alice", "secret1");
		String code = post("loginAccount", "account", "alice", "password", "secret1").getString("code");

		// DemoAuthNetUtils is given the server's URL through its own setUrl.
		DemoAuthNetUtils.setUrl(server.getUrl());
		JSONObject token = DemoAuthNetUtils.getAccessToken(app, code, "client-secret");
		assertEquals(0, token.getInt("codes"));
		// The server's token lasts 7200 seconds.
		assertEquals(7200, token.getInt("expires_in"));
		JSONObject user = DemoAuthNetUtils.getUserInfo(app, token.getString("access_token"));
		assertEquals(0, user.getInt("codes"));
		assertEquals("alice", user.getString(DemoAuthNetUtils.K_USERNAME));
		assertEquals(token.getString("userId"), user.getString(DemoAuthNetUtils.K_SDKUSERID));

		assertEquals(1, DemoAuthNetUtils.getAccessToken(app, code, "client-secret").getInt("codes"));
		assertEquals(1, DemoAuthNetUtils.getUserInfo(app, "no-such-token").getInt("codes"));
		server.stop();
		assertEquals(0, DemoAuthNetUtils.getUserInfo(app, token.getString("access_token")).length());
	}
}
