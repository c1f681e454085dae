/*
 * Tests registration by account name and by phone, with their input checks and server errors. Also
 * covered are the link from phone to account registration and the feedback screen that follows
 * when its switch is on. openRegister walks from startLogin through the first and account dialogs
 * to the register screen. handBack passes the result back up the same chain before the game's
 * result is read. Tests that check plugin events install a RecordingPluginConfig first. The
 * feedback switch is static, so it is turned off after every test.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import com.zz.sdk2.result.RegisterResult2;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Registration by account name and by phone, with the register feedback screen. */
public class RegisterTest extends SdkTestCase {
	/**
	 * Set by openRegister, because handBack needs both to pass the result up.
	 */
	private LoginActivity login;
	private LoginCommonActivity common;

	@After
	public void resetSwitches() {
		// The switch is held statically in SDKManager, so without this a test that turned it on
		// would affect the tests after it.
		SDKManager.setRegisterFeedback(false);
	}

	/** startLogin → first dialog's login button → account dialog's register button: the register screen. */
	private <T extends Activity> T openRegister() {
		login = startLogin();
		common = openAccountLogin(login);
		return openRegister(common);
	}

	/** The register screen's result goes back through the account dialog to the first dialog and the game. */
	private Intent handBack(Activity register) {
		assertTrue(register.isFinishing());
		// Results are delivered by hand, innermost screen first, so each outer screen receives the
		// data before it passes it on.
		deliverResult(common, register);
		deliverResult(login, common);
		waitForResult();
		Intent data = results.get(0);
		// A state of 0 and is_register true are required, and -9 or false appear only as defaults
		// when an extra is missing.
		assertEquals(0, data.getIntExtra("state", -9));
		assertTrue(data.getBooleanExtra("is_register", false));
		assertNotNull(data.getStringExtra("token"));
		return data;
	}

	private void assertToast(int resId) {
		// Idles first so that a toast posted by queued work after the click is the last one shown.
		idle();
		assertEquals(app.getString(resId), lastToast());
	}

	private void clickToast(Dialog d, int id, int resId) {
		click(d, id);
		assertToast(resId);
	}

	private void rejects(Dialog d, String name, String password, String confirm, int resId) {
		// fillRegisterForm submits the form too, since every call is followed by a toast check or
		// a finish.
		fillRegisterForm(d, name, password, confirm);
		assertToast(resId);
	}

	@Test
	public void accountRegistrationLogsInAndSendsTheRegisterEvent() {
		RecordingPluginConfig plugin = new RecordingPluginConfig();
		// A plain activity is built only to initialise the plugin with.
		SDKManager.initThirdPlugin(Robolectric.buildActivity(Activity.class).setup().get(), plugin);
		RegisterActivity reg = openRegister();
		fillRegisterForm(latestDialog(), "player_01", "secret1", "secret1");
		waitForFinish(reg);
		// Register feedback is off: no feedback screen.
		assertNull(shadowOf(reg).getNextStartedActivity());

		Intent data = handBack(reg);
		assertEquals("account", data.getStringExtra("login_type"));
		assertEquals("secret1", server.getPassword("player_01"));
		assertEquals(ThirdPlugin.SDKEvent.REGISTER, plugin.events.get(0));
		Intent extras = plugin.intents.get(0);
		assertEquals("player_01", extras.getStringExtra("sdk.userName"));
		// The user id must be a positive decimal number with no leading zero.
		assertTrue(extras.getStringExtra("sdk.userID").matches("[1-9][0-9]*"));
	}

	@Test
	public void accountRegistrationChecksItsInputAndTellsServerErrorsApart() {
		RegisterActivity reg = launch(new Intent(app, RegisterActivity.class));
		Dialog d = latestDialog();
		rejects(d, "", "secret1", "secret1", R.string.com_zzsdk2_err_account_empty);
		// Two names that break the name rule both get the format tip, and one of them starts with
		// a digit.
		rejects(d, "ab_12", "secret1", "secret1", R.string.com_zzsdk2_register_tip);
		rejects(d, "1player", "secret1", "secret1", R.string.com_zzsdk2_register_tip);
		rejects(d, "player1", "", "", R.string.com_zzsdk2_err_password_empty);
		rejects(d, "player1", "secret1", "", R.string.com_zzsdk2_err_password_empty_again);
		rejects(d, "player1", "secret1", "secret2", R.string.com_zzsdk2_err_password_confirm);
		// The agreement starts ticked, so this click unticks it and the later click ticks it
		// again.
		click(d, R.id.txt_select_agreement);
		rejects(d, "player1", "secret1", "secret1", R.string.zzsdk2_agree_ment_custom_protocol);
		// None of the checks above reached the server.
		assertEquals(0, server.requestCount("register"));

		click(d, R.id.txt_select_agreement);
		// A taken name gets the server's used toast and a blocked server gets the forbidden text
		// formatted with 403, so the two errors can be told apart.
		server.addAccount("player1", "other1");
		fillRegisterForm(d, "player1", "secret1", "secret1");
		waitForToast(R.string.jar_send_verification_code_used_phone_number);
		server.setBlocked(true);
		fillRegisterForm(d, "player2", "secret1", "secret1");
		waitForToast(app.getString(R.string.com_zzsdk2_ip_forbid, 403));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void phoneRegistrationWithTheSmsCodeLogsIn() {
		RecordingPluginConfig plugin = new RecordingPluginConfig();
		SDKManager.initThirdPlugin(Robolectric.buildActivity(Activity.class).setup().get(), plugin);
		// The phone channel switch makes openRegister reach RegisterPhoneActivity.
		switchPhoneChannelOn();
		RegisterPhoneActivity reg = openRegister();
		Dialog d = latestDialog();
		// The region is picked before the eight-digit number is entered.
		pickHongKong(reg, d);

		Button code = (Button) d.findViewById(R.id.jar_dialog_register_phone_btn_code);
		// The label is saved to check that it comes back after the countdown.
		CharSequence label = code.getText();
		registerPhone(d, "51234567");
		waitForFinish(reg);
		// After the code is sent the button counts down from 60 s and stays disabled, and 61 s of
		// main-looper time run it out and re-enable it.
		assertEquals("60s", code.getText().toString());
		assertFalse(code.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(label.toString(), code.getText().toString());
		assertTrue(code.isEnabled());
		assertNull(shadowOf(reg).getNextStartedActivity());

		Intent data = handBack(reg);
		assertEquals("phone", data.getStringExtra("login_type"));
		// The account is named by the phone number itself, so looking it up by the number returns
		// the number.
		assertEquals("51234567", server.getPhone("51234567"));
		// Both events name the server's user, not the phone number.
		assertEquals(Arrays.asList("REGISTER 10001 u10001", "LOGIN 10001 u10001"), plugin.described());
	}

	@Test
	public void phoneRegistrationChecksItsInputAndTellsCodeAndNumberErrorsApart() {
		sdk();
		RegisterPhoneActivity reg = launch(new Intent(app, RegisterPhoneActivity.class));
		Dialog d = latestDialog();
		int confirm = R.id.jar_dialog_register_phone_btn_confirm;
		// Each confirm reveals the next missing item in order: phone number, password, a valid
		// format, the code, then the agreement.
		clickToast(d, confirm, R.string.jar_null_phone_number);
		type(d, R.id.jar_dialog_et_phone_number, "12345678");
		clickToast(d, confirm, R.string.jar_null_password);
		type(d, R.id.jar_dialog_register_phone_et_password, "secret1");
		// An eight-digit number fails the format when no region is picked.
		clickToast(d, confirm, R.string.com_zzsdk2_err_phone_format);
		type(d, R.id.jar_dialog_et_phone_number, "13800000002");
		clickToast(d, confirm, R.string.jar_hint_please_input_verification_code);
		click(d, R.id.txt_select_agreement);
		clickToast(d, confirm, R.string.zzsdk2_agree_ment_custom_protocol);
		click(d, R.id.txt_select_agreement);

		// A number that an account already uses gets no code.
		server.addAccount("13800000001", "other1");
		type(d, R.id.jar_dialog_et_phone_number, "13800000001");
		click(d, R.id.jar_dialog_register_phone_btn_code);
		waitForToast(R.string.jar_send_verification_code_used_phone_number);
		// When the number is refused the code button stays enabled, with no countdown started.
		assertTrue(d.findViewById(R.id.jar_dialog_register_phone_btn_code).isEnabled());

		type(d, R.id.jar_dialog_et_phone_number, "13800000002");
		askCode(d, "13800000002");
		String sms = server.lastSmsCode("13800000002");
		// A code that is sure to differ from the one sent.
		type(d, R.id.jar_dialog_register_phone_et_code, sms.equals("111111") ? "222222" : "111111");
		click(d, confirm);
		waitForToast(R.string.jar_verify_verification_code_error);
		// The number was taken after the code was sent.
		server.addAccount("13800000002", "other1");
		// The correct code is typed now, but confirm still refuses it because the number was
		// taken.
		type(d, R.id.jar_dialog_register_phone_et_code, sms);
		click(d, confirm);
		waitForToast(R.string.jar_send_verification_code_used_phone_number);
		assertFalse(reg.isFinishing());
	}

	@Test
	public void userNameLinkHandsTheAccountRegistrationBack() {
		sdk();
		RegisterPhoneActivity phone = launch(new Intent(app, RegisterPhoneActivity.class));
		// The user-name link starts RegisterActivity from the phone screen.
		click(latestDialog(), R.id.jar_dialog_register_phone_user_name_register);
		RegisterActivity reg = launch(nextStarted(phone));
		fillRegisterForm(latestDialog(), "player_02", "secret1", "secret1");
		waitForFinish(reg);
		deliverResult(phone, reg);
		assertTrue(phone.isFinishing());
		// The phone screen passes the account registration on as its own OK result, carrying the
		// account name and a RegisterResult2.
		assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
		Intent data = shadowOf(phone).getResultIntent();
		assertEquals("player_02", data.getStringExtra("account"));
		assertEquals("player_02", ((RegisterResult2) data.getSerializableExtra("result")).userName);
	}

	@Test
	public void registerFeedbackCommitSendsTheContactsAndTheLoginGoesOn() {
		SDKManager.setRegisterFeedback(true);
		RegisterActivity reg = openRegister();
		fillRegisterForm(latestDialog(), "player_03", "secret1", "secret1");
		FeedbackActivity fb = launch(waitForStarted(reg));
		Dialog d = latestDialog();
		// The feedback commit checks in order the consent box, the phone, an e-mail being present
		// and then its format, and no failure closes the register screen.
		clickToast(d, R.id.com_zzsdk2_dl_feedback_bt_commit, R.string.com_zzsdk2_reg_err_consent);
		((CheckBox) d.findViewById(R.id.com_zzsdk2_dl_cb_consent)).setChecked(true);
		clickToast(d, R.id.com_zzsdk2_dl_feedback_bt_commit, R.string.com_zzsdk2_err_feedback_empty_Phone);
		type(d, R.id.com_zzsdk2_dl_feedback_et_phone, "13800000003");
		clickToast(d, R.id.com_zzsdk2_dl_feedback_bt_commit, R.string.com_zzsdk2_err_feedback_empty_email);
		type(d, R.id.com_zzsdk2_dl_feedback_et_emailAddress, "player.mail");
		clickToast(d, R.id.com_zzsdk2_dl_feedback_bt_commit, R.string.com_zzsdk2_err_feedback_email_bad);
		assertFalse(reg.isFinishing());

		type(d, R.id.com_zzsdk2_dl_feedback_et_emailAddress, "player@mail.com");
		click(d, R.id.com_zzsdk2_dl_feedback_bt_commit);
		waitForFinish(fb);
		// Committing stores the contacts on the server under the new account before the register
		// result goes on.
		assertEquals("13800000003", server.getPhone("player_03"));
		assertEquals("player@mail.com", server.getEmail("player_03"));
		// Once the feedback screen's result reaches it, the register screen hands back just as it
		// does without feedback.
		deliverResult(reg, fb);
		assertEquals("account", handBack(reg).getStringExtra("login_type"));
	}

	@Test
	public void registerFeedbackSkipGoesOnAtOnce() {
		SDKManager.setRegisterFeedback(true);
		switchPhoneChannelOn();
		RegisterPhoneActivity reg = openRegister();
		registerPhone(latestDialog(), "13800000004");
		FeedbackActivity fb = launch(waitForStarted(reg));
		// Skip sends no feedback request and closes the feedback screen at once.
		click(latestDialog(), R.id.com_zzsdk2_dl_feedback_bt_skip);
		assertTrue(fb.isFinishing());
		assertEquals(0, server.requestCount("submitFeedback"));
		deliverResult(reg, fb);
		assertEquals("phone", handBack(reg).getStringExtra("login_type"));
	}
}
