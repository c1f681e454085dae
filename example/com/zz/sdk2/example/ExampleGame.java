package com.zz.sdk2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.zz.sdk2.R;
import com.zz.sdk2.SDKManager;
import com.zz.sdk2.stubs.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example game: it starts the backend stand-in, points the SDK at it, opens the login, taps the quick-login
 * button as a player would, then hands the login code to its own server side (getAccessToken, getUserInfo).
 * Robolectric is the Android host here. Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	private Intent login;

	@Test
	public void play() throws Exception {
		BackendServer server = new BackendServer().start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			SDKManager.setServer(new String[] {server.getUrl()});
			SDKManager sdk = SDKManager.getInstance(app);
			say("SDK " + SDKManager.getVersionDesc() + ", backend " + server.getUrl());

			sdk.startLogin(new SDKManager.IBaseListener() {
				@Override
				public void onResult(Intent data) {
					login = data;
				}
			}, false, false);
			Intent screen = shadowOf(app).getNextStartedActivity();
			Robolectric.buildActivity(classOf(screen), screen).setup();
			Dialog first = ShadowDialog.getLatestDialog();
			say("login dialog open; tapping quick login");
			first.findViewById(R.id.jar_dialog_login_first_btn_fast).performClick();
			long end = System.currentTimeMillis() + 15000;
			while (login == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			if (login == null) {
				throw new IllegalStateException("no login result");
			}
			say("login: state=" + login.getIntExtra("state", -9) + " type=" + login.getStringExtra("login_type")
					+ " new=" + login.getBooleanExtra("is_register", false) + " code="
					+ login.getStringExtra("code"));

			JSONObject token = sdk.getAccessToken("example-app", login.getStringExtra("code"), "example");
			say("game server got a token: " + token);
			JSONObject user = sdk.getUserInfo(token.optString("userId"), token.optString("access_token"));
			say("game server user info: " + user);
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent it) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
	}

	private static void say(String s) {
		System.out.println("[example] " + s);
	}
}
