package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.cn.valrerex.trackingcode.android.ValreRexTrackingCodeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 24: initThirdPlugin keeps the game's plugin config, and logins and registrations reach its onSDKEvent. */
public class ThirdPluginEventsTest extends SdkTestCase {
	private final List<String> events = new ArrayList<String>();

	private final ThirdPlugin.CONFIG config = new ThirdPlugin.CONFIG() {
		@Override
		public void onSDKEvent(ThirdPlugin.SDKEvent event, Intent intent) {
			events.add(event + " " + intent.getStringExtra(ThirdPlugin.SDKEvent.K_USERID) + " "
					+ intent.getStringExtra(ThirdPlugin.SDKEvent.K_USERNAME));
		}

		public String getAarki_appId() { return null; }
		public String getAarki_clientSecurityKey() { return null; }
		public String getAppsFlyer_DevKey() { return null; }
		public String getAppsFlyer_AppUserId() { return null; }
		public String getAppsFlyer_PurName() { return null; }
		public String getAppsFlyer_Price() { return null; }
		public String getAppsFlyer_CurCode() { return null; }
		public String getAppsFlyer_RegiName() { return null; }
		public String getChartBoost_AppId() { return null; }
		public String getChartBoost_AppSignature() { return null; }
		public String getMadhouse_AppId() { return null; }
		public ValreRexTrackingCodeListener getMadhouse_listener() { return null; }
		public String getInmobi_key() { return null; }
		public String getMobPartner_cid() { return null; }
		public String getMobPartner_caid() { return null; }
		public String getNeverBlue_accountName() { return null; }
		public String getNeverBlue_secret() { return null; }
		public int getPartyTrack_appId() { return 0; }
		public String getPartyTrack_appKey() { return null; }
		public String getTapjoy_appID() { return null; }
		public String getTapjoy_secretKey() { return null; }
		public String getMobVista_AppId() { return null; }
		public String getMyfone_appId() { return null; }
	};

	@After
	public void resetPluginConfig() {
		ThirdPlugin.setConfig(PluginDefaults.config);
	}

	@Test
	public void loginAndRegistrationReachThePluginConfig() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Without a config a login goes through and nothing is sent.
		SDKManager.initThirdPlugin(game);
		assertEquals(0, loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast).getIntExtra("state", -9));

		SDKManager.initThirdPlugin(game, config);
		// A later call without a config keeps the one given.
		SDKManager.initThirdPlugin(game);
		assertTrue(events.isEmpty());
		loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast);
		assertEquals(Arrays.asList("LOGIN 10001 guest_10001"), events);

		// Registration: first dialog -> account login -> register.
		sdk().startLogin(null);
		LoginActivity login = launch(nextStarted());
		click(latestDialog(), R.id.jar_dialog_login_first_btn_login);
		LoginCommonActivity common = launch(nextStarted(login));
		click(latestDialog(), R.id.jar_dialog_login_btn_register);
		launch(nextStarted(common));
		Dialog d = latestDialog();
		((EditText) d.findViewById(R.id.jar_dialog_register_et_phone_number)).setText("player01");
		((EditText) d.findViewById(R.id.jar_dialog_register_et_password)).setText("secret12");
		((EditText) d.findViewById(R.id.jar_dialog_register_et_password_confirm)).setText("secret12");
		click(d, R.id.jar_dialog_register_btn_confirm);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.size() == 2;
			}
		});
		assertEquals("REGISTER 10002 player01", events.get(1));
	}
}
