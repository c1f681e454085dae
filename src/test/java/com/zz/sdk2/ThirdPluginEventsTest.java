/*
 * Checks initThirdPlugin with and without a RecordingPluginConfig: a quick login before any config
 * records nothing, one after it records a LOGIN event, and an account registration reached through
 * the account login screen records a REGISTER event.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/** initThirdPlugin keeps the game's plugin config, and logins and registrations reach its onSDKEvent. */
public class ThirdPluginEventsTest extends SdkTestCase {
	private final RecordingPluginConfig config = new RecordingPluginConfig();

	@Test
	public void loginAndRegistrationReachThePluginConfig() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Without a config a login goes through and nothing is sent.
		SDKManager.initThirdPlugin(game);
		// Nothing can be recorded here, because config is installed only afterwards; described()
		// later holds just the second login.
		assertEquals(0, loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast).getIntExtra("state", -9));

		SDKManager.initThirdPlugin(game, config);
		// A later call without a config keeps the one given.
		SDKManager.initThirdPlugin(game);
		loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast);
		assertEquals(Arrays.asList("LOGIN 10001 guest_10001"), config.described());

		// Registration: first dialog -> account login -> register.
		openRegister(openAccountLogin(startLogin()));
		fillRegisterForm(latestDialog(), "player01", "secret12", "secret12");
		// The register event comes from background work, so the test waits until a second event is
		// recorded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return config.events.size() == 2;
			}
		});
		// The registered account gets id 10002, one past the guest 10001.
		assertEquals("REGISTER 10002 player01", config.described().get(1));
	}
}
