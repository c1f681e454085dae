package com.zz.sdk2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.zz.sdk2.R;
import com.zz.sdk2.SDKManager;
import com.zz.sdk2.entity.PayChannel;
import com.zz.sdk2.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example game: it starts the backend stand-in, sets the SDK up for it, opens the login, taps the quick-login
 * button as a player would, prints the login result, then opens the recharge and prints the pay channels it shows.
 * Robolectric is the Android host here. Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	/**
	 * Written by the login listener and read by the polling loop in play; it stays null until a
	 * result arrives.
	 */
	private Intent login;

	@Test
	public void play() throws Exception {
		BackendServer server = new BackendServer().start(0);
		// The pay list that the game's operator sets up on its backend.
		server.addPayChannel("1", "Google Play", 1, "gems_099", 0.99, "USD");
		// The third argument is a PayType id: 1 is GOOGLE_PLAY and 57 is MOL_POINTWALLET.
		server.addPayChannel("2", "Wallet", 57, "gems_500", 5, "USD");
		try {
			Application app = RuntimeEnvironment.getApplication();
			// All of these settings are made before getInstance.
			SDKManager.setServer(new String[] {server.getUrl()});
			SDKManager.setAppKey("example-app");
			SDKManager.setProjectId("1");
			SDKManager.setServerId("s1");
			SDKManager.setProductId("example");
			SDKManager sdk = SDKManager.getInstance(app);
			say("SDK " + SDKManager.getVersionDesc() + ", backend " + server.getUrl());

			sdk.startLogin(new SDKManager.IBaseListener() {
				@Override
				public void onResult(Intent data) {
					login = data;
				}
			}, false, false);
			// The SDK only queues the login screen's intent; open builds it so the dialog exists.
			open(app);
			Dialog first = ShadowDialog.getLatestDialog();
			say("login dialog open; tapping quick login");
			first.findViewById(R.id.jar_dialog_login_first_btn_fast).performClick();
			// Waits up to 15 seconds, idling the main looper so posted UI work and callbacks run,
			// and sleeping 20 ms between rounds.
			long end = System.currentTimeMillis() + 15000;
			while (login == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// A login that never reports within the wait ends the run here, and the finally block
			// still stops the server.
			if (login == null) {
				throw new IllegalStateException("no login result");
			}
			// -9 is the fallback printed when the "state" extra is absent.
			say("login: state=" + login.getIntExtra("state", -9) + " type=" + login.getStringExtra("login_type")
					+ " new=" + login.getBooleanExtra("is_register", false) + " code="
					+ login.getStringExtra("code"));

			sdk.startPay(new SDKManager.IBaseListener() {
				@Override
				public void onResult(Intent data) {
					say("pay result: state=" + data.getIntExtra("state", -9));
				}
			}, "player1", "role1", "s1", "Gems", null, false);
			Activity pay = open(app);
			GridView channels = (GridView) pay.findViewById(R.id.com_zzsdk2_gv_paylsit);
			end = System.currentTimeMillis() + 15000;
			// The grid stays empty until the channel list loads, so it is polled with the same
			// 15-second limit.
			while (channels.getCount() == 0 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			say("recharge shows " + channels.getCount() + " pay channels:");
			for (int i = 0; i < channels.getCount(); i++) {
				// Items are PayChannel, or MultiPayChannel where several channels share a name.
				PayChannel c = (PayChannel) channels.getAdapter().getItem(i);
				say("  " + c.getChannelName() + " (" + c.amount + " " + c.currency + ")");
			}
		} finally {
			// Stopped in finally so a failed step does not leave the server running.
			server.stop();
		}
	}

	/** Opens the screen that the SDK started last, as the Android host would. */
	@SuppressWarnings("unchecked")
	private static Activity open(Application app) throws ClassNotFoundException {
		// Robolectric hands out started intents oldest first and removes each one it returns.
		Intent it = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		// setup drives the activity through create, start and resume, so its views are built on
		// return.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	private static void say(String s) {
		System.out.println("[example] " + s);
	}
}
