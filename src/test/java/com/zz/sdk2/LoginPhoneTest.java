package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.zz.sdk2.util.AccountSaver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 4: phone login (LoginPhoneActivity) with a region picked in RegionActivity. */
public class LoginPhoneTest extends LoginTestCase {
	private LoginActivity login;
	private LoginPhoneActivity phone;
	private Dialog d;

	/** Posts one op to the backend as the SDK would and checks that it succeeded. */
	private void post(String op, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + op).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(answer, answer.contains("\"codes\":0"));
	}

	/** A phone account on the server, made through the phone-register op with the SMS code it sent. */
	private void addPhoneAccount(String region, String phone, String password) throws Exception {
		String who = "region=" + URLEncoder.encode(region, "UTF-8") + "&phone=" + phone;
		post("sendCode", "type=register&" + who);
		post("registerByPhone", who + "&password=" + password + "&code=" + server.lastSmsCode(phone));
	}

	/** With a phone account on the server and the phone channel on, the first dialog offers phone login. */
	private void openPhoneLogin(String region, String number) throws Exception {
		addPhoneAccount(region, number, "secret1");
		server.setInitSwitches(1, 1, 0);
		waitForPhoneChannel();
		login = startLogin();
		Dialog first = latestDialog();
		assertEquals(View.VISIBLE, first.findViewById(R.id.jar_dialog_login_other_phone).getVisibility());
		click(first, R.id.jar_dialog_login_other_phone);
		phone = launch(nextStarted(login));
		d = latestDialog();
	}

	private void waitForPhoneChannel() {
		final SDKConfig config = sdk().getConfig();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return config.getPhoneChannel(app);
			}
		});
	}

	@Test
	public void phoneLoginWithAPickedRegionIsKeptForTheNextStart() throws Exception {
		openPhoneLogin("+852", "51234567");
		click(d, R.id.jar_dialog_region_flag_more_tv);
		RegionActivity region = launch(nextStarted(phone));
		// Rows: 0 title, 1 China, 2 Taiwan, 3 Hong Kong.
		ListView list = (ListView) latestDialog().findViewById(R.id.jar_dialog_region_lv);
		list.performItemClick(null, 3, 0);
		assertTrue(region.isFinishing());
		deliverResult(phone, region);
		assertEquals("+852", text(d, R.id.jar_dialog_region_flag_more_tv));

		type(d, R.id.jar_dialog_et_phone_number, "51234567");
		type(d, R.id.jar_dialog_login_et_password, "secret1");
		click(d, R.id.jar_dialog_login_btn_login);
		waitForFinish(phone);
		deliverResult(login, phone);
		waitForResult();
		assertEquals("phone", loggedIn().getStringExtra("login_type"));
		assertTrue(login.isFinishing());

		// Next start (with auto login): phone login opens first, with the kept region and phone, and logs in.
		results.clear();
		newSession();
		waitForPhoneChannel();
		assertEquals("51234567", AccountSaver.getAccount());
		assertEquals("+852", AccountSaver.getRegion());
		assertEquals(R.drawable.com_zz_sdk_flag_hk, AccountSaver.getFlag());
		sdk().startLogin(listener, false, true);
		login = launch(nextStarted());
		phone = launch(nextStarted(login));
		d = newestDialogWith(R.id.jar_dialog_et_phone_number);
		assertEquals("+852", text(d, R.id.jar_dialog_region_flag_more_tv));
		assertEquals("51234567", text(d, R.id.jar_dialog_et_phone_number));
		passCountdown();
		waitForFinish(phone);
		deliverResult(login, phone);
		waitForResult();
		loggedIn();
		assertEquals(2, server.requestCount("loginPhone"));
	}

	@Test
	public void phoneDialogTellsItsErrorsApartAndLeavingReportsACancelOnce() throws Exception {
		openPhoneLogin("+86", "13800138000");
		expectMessages(d, R.id.jar_dialog_et_phone_number, R.id.jar_dialog_login_et_password, new Object[][] {
				{"13800138000", "wrong11", R.string.jar_password_error},
				{"13900139000", "secret1", R.string.jar_user_no_exist},
				{"1234567", "secret1", R.string.com_zzsdk2_err_phone_format},
				{"", "secret1", R.string.jar_null_phone_number},
				{"13800138000", "", R.string.jar_null_password}});
		leaveBothAndExpectOneCancel(login, phone, d);
	}
}
