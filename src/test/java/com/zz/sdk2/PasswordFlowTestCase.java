/*
 * Shared steps for the password recovery tests, which walk a user from the login start through the
 * account dialog and into the recovery screens. openAccountDialog keeps the LoginActivity, the
 * LoginCommonActivity and the account dialog in fields, so it must run before forgetPassword or
 * any test that reads them. Later assertions read that dialog again after recovery refills it.
 * setNewPassword and askSms check their outcome against the test server's records. bind prepares
 * an account with its contacts before a flow starts.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import java.util.concurrent.Callable;

/** Helpers of the password change and recovery tests: the account dialog, the new password, SMS codes, binding. */
public abstract class PasswordFlowTestCase extends SdkTestCase {
	/**
	 * Set by openAccountDialog and kept so a test can hand the login result back to the game after
	 * recovery.
	 */
	protected LoginActivity login;
	protected LoginCommonActivity common;
	protected Dialog accountDialog;

	/** startLogin, then the first dialog's login button: the account dialog (request 104). */
	protected LoginCommonActivity openAccountDialog() {
		login = startLogin();
		common = openAccountLogin(login);
		// Captured as soon as the account dialog opens, because later screens push newer dialogs
		// and latestDialog would no longer reach it.
		accountDialog = latestDialog();
		return common;
	}

	/** The account dialog's forget button with the account typed, then the next step of ResetToInputAccount. */
	protected ResetToInputAccountActivity forgetPassword(String account) {
		openAccountDialog();
		type(accountDialog, R.id.jar_dialog_login_et_user, account);
		tap(accountDialog, R.id.jar_dialog_login_btn_forget_password);
		// The forget button starts ResetToInputAccount from the account screen, and it must be
		// launched before its dialog becomes the latest one to tap.
		ResetToInputAccountActivity reset = launch(nextStarted(common));
		tap(latestDialog(), R.id.jar_dialog_reset_next_step);
		return reset;
	}

	/** Types "newpass2" twice on FindActivity and confirms; the server then has it for the account. */
	protected void setNewPassword(FindActivity find, String account) {
		Dialog d = latestDialog();
		type(d, R.id.jar_dialog_find_password_et_password, "newpass2");
		type(d, R.id.jar_dialog_find_password_reinput_et_password, "newpass2");
		tap(d, R.id.jar_dialog_find_password_btn_confirm);
		// The server password is read only after the screen finishes and queued work has run, so
		// the confirm request has been answered by then.
		waitForFinish(find);
		idle();
		assertEquals("newpass2", server.getPassword(account));
	}

	/** Taps the screen's code button; gives the SMS code that the server then sent to the phone. */
	protected String askSms(Dialog d, int button, String phone) {
		// The count is taken before the tap so that the wait ends on this button's request rather
		// than an earlier sendCode, and the code read afterwards belongs to this send.
		final int sent = server.requestCount("sendCode");
		tap(d, button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.requestCount("sendCode") > sent;
			}
		});
		return server.lastSmsCode(phone);
	}

	/** Binds a phone (+86) and/or an e-mail to an account of the server, through the protocol. */
	protected void bind(String account, String password, String phone, String email) throws Exception {
		server.addAccount(account, password);
		// The binding is authorised by the token of a protocol login, not by the UI, so the
		// account has to exist on the server first.
		bindOnServer(post("loginAccount", "account", account, "password", password).getString("token"), phone, email);
	}
}
