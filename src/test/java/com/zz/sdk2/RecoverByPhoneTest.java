/*
 * Tests recovery by phone and the customer-service screens. Before each test the phone switches
 * are turned on and a service e-mail and hotline are set in the config, for later screens to
 * display. The main test follows the forget button through ResetToInputAccount, ChooseBindWay,
 * ForgetPassword with an SMS code from the test server, and Find. It then logs in from the
 * refilled dialog. The second test launches each screen directly to check its refusals: an unknown
 * account, a wrong code and unequal passwords.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

/**
 * Recovery by phone from the account dialog's forget button, ResetToInputAccount, ChooseBindWay (2),
 * ForgetPassword (SMS), Find, the dialog refilled; and the customer-service screens.
 */
public class RecoverByPhoneTest extends PasswordFlowTestCase {
	private static final String PHONE = "13812345678";

	@Before
	public void phoneScreensOn() {
		sdk().getConfig().setPhoneChannel(true);
		sdk().getConfig().setPhoneCode(true);
		sdk().getConfig().setServerEmail("help@game.example");
		sdk().getConfig().setHotLine("400-100-200");
	}

	@Test
	public void recoveryByPhoneSetsTheNewPasswordAndTheDialogLogsIn() throws Exception {
		bind("player01", "oldpass1", PHONE, "p1@mail.example");
		ResetToInputAccountActivity reset = forgetPassword("player01");
		Intent it = waitForStarted(reset);
		// ChooseBindWay receives a choose type of 2, with the bound phone and e-mail as extras.
		assertEquals(2, it.getIntExtra("choose_type", -1));
		assertEquals(PHONE, it.getStringExtra("phone_number"));
		assertEquals("p1@mail.example", it.getStringExtra("email"));
		ChooseBindWayActivity choose = launch(it);
		tap(latestDialog(), R.id.jar_dialog_choose_bind_way_phone);

		ForgetPasswordActivity forget = launch(nextStarted(choose));
		Dialog d = latestDialog();
		// The bound number is masked, keeping the first three and last three digits and starring
		// the five between them.
		assertEquals("Bound phone number: 138*****678", text(d, R.id.jar_txt_bind_phone));
		// askSms returns the code the server sent for this tap, so the typed code is the correct
		// one.
		type(d, R.id.jar_dialog_forget_password_et_code, askSms(d, R.id.jar_dialog_forget_password_btn_code, PHONE));
		tap(d, R.id.jar_dialog_forget_password_btn_confirm);

		FindActivity find = launch(waitForStarted(forget));
		// FindActivity shows the hotline and service e-mail that were set in phoneScreensOn.
		assertEquals("400-100-200", text(latestDialog(), R.id.jar_dialog_customer_service_tv_phone));
		assertEquals("help@game.example", text(latestDialog(), R.id.jar_dialog_customer_service_tv_email));
		setNewPassword(find, "player01");
		assertTrue(reset.isFinishing());
		assertTrue(choose.isFinishing());
		// Unlike the earlier screens, ForgetPasswordActivity finishes only once FindActivity's
		// result is delivered to it.
		deliverResult(forget, find);
		assertTrue(forget.isFinishing());

		// FindActivity's broadcast filled the account dialog; its login button logs in with the new password.
		assertEquals("player01", text(accountDialog, R.id.jar_dialog_login_et_user));
		assertEquals("newpass2", text(accountDialog, R.id.jar_dialog_login_et_password));
		tap(accountDialog, R.id.jar_dialog_login_btn_login);
		handBackToGame(login, common);
		// The login hands the game a state extra of 0, and -9 would appear only if the extra were
		// missing.
		assertEquals(0, results.get(0).getIntExtra("state", -9));
	}

	@Test
	public void unknownAccountWrongCodeAndUnequalPasswordsAreRefused() throws Exception {
		bind("player01", "oldpass1", PHONE, null);
		// A name unknown to the server is refused before any code is sent.
		launch(new Intent(app, ResetToInputAccountActivity.class).putExtra("account", "nobody01"));
		tap(latestDialog(), R.id.jar_dialog_reset_next_step);
		waitForToast(R.string.jar_user_no_exist);

		ForgetPasswordActivity forget = launch(new Intent(app, ForgetPasswordActivity.class)
				.putExtra("extraType", 5).putExtra("phone_number", PHONE).putExtra("region_code", "+86"));
		Dialog d = latestDialog();
		String code = askSms(d, R.id.jar_dialog_forget_password_btn_code, PHONE);
		// Types a six-digit code that is certain to differ from the one sent, whatever that code
		// is.
		type(d, R.id.jar_dialog_forget_password_et_code, code.equals("123456") ? "654321" : "123456");
		tap(d, R.id.jar_dialog_forget_password_btn_confirm);
		waitForToast(R.string.jar_verify_verification_code_error);
		assertFalse(forget.isFinishing());

		launch(new Intent(app, FindActivity.class));
		d = latestDialog();
		type(d, R.id.jar_dialog_find_password_et_password, "newpass2");
		type(d, R.id.jar_dialog_find_password_reinput_et_password, "newpass3");
		tap(d, R.id.jar_dialog_find_password_btn_confirm);
		// Unequal passwords are refused with a toast, and the server password stays the old one.
		assertEquals(app.getString(R.string.jar_not_equals_two_password), lastToast());
		assertEquals("oldpass1", server.getPassword("player01"));
	}

	@Test
	public void customerServiceScreensShowTheServiceEmail() {
		ResetToInputAccountActivity reset = launch(new Intent(app, ResetToInputAccountActivity.class));
		// This control starts a customer-service screen that shows the configured e-mail with a
		// label.
		tap(latestDialog(), R.id.jar_account_eorr);
		launch(nextStarted(reset));
		assertEquals("Customer service e-mail: help@game.example", text(latestDialog(), R.id.com_zzsdk2_custom_email));

		// The older Find screen shows the same configured e-mail.
		FindActivity_old old = launch(new Intent(app, FindActivity_old.class));
		assertEquals("help@game.example", text(old, R.id.com_zzsdk2_tv_server_email));
	}
}
