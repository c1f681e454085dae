/*
 * Covers phone login, registration and password recovery from the phone dialog. openPhoneLogin
 * makes a phone account on the server through sendCode and registerByPhone, switches the phone
 * channel on, and sets login, phone and d, which every test then works on. Results pass back down
 * the chain of screens with deliverResult, and AccountSaver keeps the region, flag and phone for
 * the next start.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.zz.sdk2.util.AccountSaver;

import org.junit.Test;

/** Phone login (LoginPhoneActivity) with a region picked in RegionActivity. */
public class LoginPhoneTest extends LoginTestCase {
	/**
	 * Set by openPhoneLogin; tests replace them when a later phase starts new screens.
	 */
	private LoginActivity login;
	private LoginPhoneActivity phone;
	private Dialog d;

	/** A phone account on the server, made through the phone-register op with the SMS code it sent. */
	private void addPhoneAccount(String region, String phone, String password) throws Exception {
		post("sendCode", "type", "register", "region", region, "phone", phone);
		// Must follow sendCode: lastSmsCode reads the code that post made the server send.
		post("registerByPhone", "region", region, "phone", phone, "password", password, "code",
				server.lastSmsCode(phone));
	}

	/** With a phone account on the server and the phone channel on, the first dialog offers phone login. */
	private void openPhoneLogin(String region, String number) throws Exception {
		addPhoneAccount(region, number, "secret1");
		// Without the channel on, the first dialog would not show the phone button the assertion
		// checks.
		switchPhoneChannelOn();
		login = startLogin();
		Dialog first = latestDialog();
		assertEquals(View.VISIBLE, first.findViewById(R.id.jar_dialog_login_other_phone).getVisibility());
		click(first, R.id.jar_dialog_login_other_phone);
		phone = launch(nextStarted(login));
		d = latestDialog();
	}

	@Test
	public void phoneLoginWithAPickedRegionIsKeptForTheNextStart() throws Exception {
		openPhoneLogin("+852", "51234567");
		// Picks the region matching the +852 account before the number is typed.
		pickHongKong(phone, d);

		type(d, R.id.jar_dialog_et_phone_number, "51234567");
		type(d, R.id.jar_dialog_login_et_password, "secret1");
		click(d, R.id.jar_dialog_login_btn_login);
		handBackToGame(login, phone);
		assertEquals("phone", loggedIn().getStringExtra("login_type"));
		assertTrue(login.isFinishing());

		// Next start (with auto login): phone login opens first, with the kept region and phone, and logs in.
		results.clear();
		newSession();
		// The channel is switched on again for the new session before startAutoLogin.
		switchPhoneChannelOn();
		assertEquals("51234567", AccountSaver.getAccount());
		assertEquals("+852", AccountSaver.getRegion());
		assertEquals(R.drawable.com_zz_sdk_flag_hk, AccountSaver.getFlag());
		login = startAutoLogin();
		phone = launch(nextStarted(login));
		// Looks up the phone dialog by its number field rather than taking the latest dialog.
		d = newestDialogWith(R.id.jar_dialog_et_phone_number);
		assertEquals("+852", text(d, R.id.jar_dialog_region_flag_more_tv));
		assertEquals("51234567", text(d, R.id.jar_dialog_et_phone_number));
		passCountdown();
		handBackToGame(login, phone);
		loggedIn();
		// Two requests: the manual login and the auto login.
		assertEquals(2, server.requestCount("loginPhone"));
	}

	@Test
	public void phoneRegistrationFromThePhoneDialogHandsThePasswordOn() throws Exception {
		openPhoneLogin("+86", "13800138000");
		click(d, R.id.jar_dialog_login_btn_register);
		// The register button starts RegisterPhoneActivity from the phone screen.
		RegisterPhoneActivity reg = launch(nextStarted(phone));
		registerPhone(latestDialog(), "13900139000");
		waitForFinish(reg);
		// Hands the registration result back; the phone screen then puts the password into its own
		// result, read below.
		deliverResult(phone, reg);
		assertEquals("secret1", shadowOf(phone).getResultIntent().getStringExtra("password"));
		handBackToGame(login, phone);
		// Logging in through registration reports is_register true.
		assertTrue(loggedIn().getBooleanExtra("is_register", false));
	}

	@Test
	public void recoveryFromThePhoneDialogRefillsTheNewPassword() throws Exception {
		openPhoneLogin("+86", "13800138000");
		// The same number openPhoneLogin created, so this login succeeds and is saved.
		type(d, R.id.jar_dialog_et_phone_number, "13800138000");
		type(d, R.id.jar_dialog_login_et_password, "secret1");
		click(d, R.id.jar_dialog_login_btn_login);
		handBackToGame(login, phone);
		loggedIn();

		// Next time the password is forgotten: the phone dialog's forget button, the SMS code, a new password.
		login = startLogin();
		phone = launch(nextStarted(login));
		d = newestDialogWith(R.id.jar_dialog_et_phone_number);
		tap(d, R.id.jar_dialog_login_btn_forget_password);
		ForgetPasswordActivity forget = launch(nextStarted(phone));
		Dialog f = latestDialog();
		tap(f, R.id.jar_dialog_forget_password_btn_code);
		// Two sendCode requests: one from addPhoneAccount, one from the forget screen's code
		// button.
		waitFor(() -> server.requestCount("sendCode") == 2);
		type(f, R.id.jar_dialog_forget_password_et_code, server.lastSmsCode("13800138000"));
		tap(f, R.id.jar_dialog_forget_password_btn_confirm);
		// FindActivity is started only once the code check is done, so this waits for it.
		FindActivity find = launch(waitForStarted(forget));
		type(latestDialog(), R.id.jar_dialog_find_password_et_password, "newpass2");
		type(latestDialog(), R.id.jar_dialog_find_password_reinput_et_password, "newpass2");
		tap(latestDialog(), R.id.jar_dialog_find_password_btn_confirm);
		waitForFinish(find);
		// Results pass back one screen at a time, find to forget and then forget to phone; the new
		// password reaches the phone dialog only after both.
		deliverResult(forget, find);
		deliverResult(phone, forget);
		assertEquals("newpass2", text(d, R.id.jar_dialog_login_et_password));
	}

	@Test
	public void phoneDialogTellsItsErrorsApartAndLeavingReportsACancelOnce() throws Exception {
		openPhoneLogin("+86", "13800138000");
		// Rows cover a wrong password, an unknown number, a bad number format, an empty number and
		// an empty password, each with its own message.
		expectMessages(d, R.id.jar_dialog_et_phone_number, R.id.jar_dialog_login_et_password, new Object[][] {
				{"13800138000", "wrong11", R.string.jar_password_error},
				{"13900139000", "secret1", R.string.jar_user_no_exist},
				{"1234567", "secret1", R.string.com_zzsdk2_err_phone_format},
				{"", "secret1", R.string.jar_null_phone_number},
				{"13800138000", "", R.string.jar_null_password}});
		leaveBothAndExpectOneCancel(login, phone, d);
	}
}
