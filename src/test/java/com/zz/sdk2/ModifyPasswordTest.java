/*
 * Tests changing a password from the account dialog with ModifyActivity and with the older
 * ModifyActivity_old. openAccountDialog, from PasswordFlowTestCase, sets common and accountDialog,
 * which each test uses. A first login saves the account so the next dialog can offer it; the
 * result of the change screen is delivered back to refresh the dialog and the saved list.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.zz.sdk2.util.AccountApi;

import org.junit.Test;

/** Password change from the account dialog (ModifyActivity), and the older screen ModifyActivity_old. */
public class ModifyPasswordTest extends PasswordFlowTestCase {

	@Test
	public void changeFromTheAccountDialogFillsInAndKeepsTheNewPassword() {
		server.addAccount("player01", "oldpass1");
		// The first login saves player01, which the second openAccountDialog then offers.
		openAccountDialog();
		type(accountDialog, R.id.jar_dialog_login_et_user, "player01");
		type(accountDialog, R.id.jar_dialog_login_et_password, "oldpass1");
		tap(accountDialog, R.id.jar_dialog_login_btn_login);
		waitForFinish(common);

		// Next time the dialog offers the saved account; its modify button opens the change screen with it.
		openAccountDialog();
		assertEquals("oldpass1", text(accountDialog, R.id.jar_dialog_login_et_password));
		tap(accountDialog, R.id.jar_dialog_login_btn_modify_password);
		// The modify button starts ModifyActivity from the account screen, carrying the saved
		// account and password.
		ModifyActivity modify = launch(nextStarted(common));
		Dialog d = latestDialog();
		// The change screen is prefilled; its password field holds the old password and the
		// confirm field takes the new one, as the server's new password shows.
		assertEquals("player01", text(d, R.id.jar_dialog_modify_password_et_phone_number));
		assertEquals("oldpass1", text(d, R.id.jar_dialog_modify_password_et_password));
		type(d, R.id.jar_dialog_modify_password_et_password_confirm, "newpass2");
		tap(d, R.id.jar_dialog_modify_password_btn_confirm);
		waitForFinish(modify);

		// After the result comes back, the dialog fields and the first saved account both hold the
		// new password.
		deliverResult(common, modify);
		assertEquals("newpass2", server.getPassword("player01"));
		assertEquals("player01", text(accountDialog, R.id.jar_dialog_login_et_user));
		assertEquals("newpass2", text(accountDialog, R.id.jar_dialog_login_et_password));
		assertEquals("newpass2", AccountApi.getSavedAccounts(app).get(0).password);
	}

	@Test
	public void wrongOldPasswordAndUnchangedPasswordAreRefused() {
		server.addAccount("player01", "oldpass1");
		// Launched directly with a wrong old password in the extras.
		ModifyActivity modify = launch(new Intent(app, ModifyActivity.class).putExtra("account", "player01")
				.putExtra("password", "badpass1"));
		Dialog d = latestDialog();
		type(d, R.id.jar_dialog_modify_password_et_password_confirm, "newpass2");
		tap(d, R.id.jar_dialog_modify_password_btn_confirm);
		// The server refuses the wrong old password.
		waitForToast(R.string.jar_input_right_old_pwd);

		type(d, R.id.jar_dialog_modify_password_et_password, "oldpass1");
		type(d, R.id.jar_dialog_modify_password_et_password_confirm, "oldpass1");
		tap(d, R.id.jar_dialog_modify_password_btn_confirm);
		// An unchanged password is refused before any request: the count stays at the single
		// request from the first attempt.
		assertEquals(app.getString(R.string.com_zzsdk2_err_two_password_is_same), lastToast());
		assertEquals(1, server.requestCount("modifyPassword"));
		assertEquals("oldpass1", server.getPassword("player01"));
		assertFalse(modify.isFinishing());
	}

	@Test
	public void olderScreenChangesThePassword() {
		server.addAccount("player01", "oldpass1");
		ModifyActivity_old old = launch(new Intent(app, ModifyActivity_old.class)
				.putExtra("account", "player01").putExtra("password", "badpass1"));
		type(old, R.id.com_zzsdk2_et_password, "newpass2");
		type(old, R.id.com_zzsdk2_et_password_confirm, "newpass3");
		tap(old, R.id.com_zzsdk2_bt_commit);
		// Mismatched new and confirm passwords are refused at once, without a request.
		assertEquals(app.getString(R.string.com_zzsdk2_err_password_confirm), lastToast());

		type(old, R.id.com_zzsdk2_et_password_confirm, "newpass2");
		tap(old, R.id.com_zzsdk2_bt_commit);
		// The old-password field is still empty here; the server refuses the change.
		waitForToast(R.string.com_zzsdk2_mod_err);

		type(old, R.id.com_zzsdk2_et_old_password, "oldpass1");
		tap(old, R.id.com_zzsdk2_bt_commit);
		waitForFinish(old);
		assertEquals("newpass2", server.getPassword("player01"));
		// The screen's result carries the new password for the screen that opened it.
		assertEquals("newpass2", shadowOf(old).getResultIntent().getStringExtra("password"));
	}
}
