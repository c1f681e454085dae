/*
 * Drives account login end to end against the test server. logIn starts LoginActivity, reaches
 * LoginCommonActivity either by itself (when a saved account makes the first screen start it at
 * once) or through the first dialog, fills the dialog and passes the result back. Tests chain
 * sessions with newSession, so the accounts read back from the device decide which dialog opens
 * and what it prefills. The server's request counts and the listener's results list are the shared
 * state the assertions read, which is why results.clear() separates one phase of a test from the
 * next.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account login through LoginCommonActivity, its messages, the saved accounts, auto login. */
public class LoginAccountTest extends LoginTestCase {

	/**
	 * Logs in through the account dialog (opened by itself when an account is saved, else from the
	 * first dialog) and hands the result back to the first screen.
	 */
	private void logIn(String name, String password) {
		LoginActivity login = startLogin();
		// getNextStartedActivity pops the next started intent, so null here means the first screen
		// started nothing on its own and the first dialog is still the one showing.
		Intent opened = shadowOf(login).getNextStartedActivity();
		LoginCommonActivity common = opened != null ? (LoginCommonActivity) launch(opened) : openAccountLogin(login);
		Dialog d = latestDialog();
		type(d, R.id.jar_dialog_login_et_user, name);
		type(d, R.id.jar_dialog_login_et_password, password);
		click(d, R.id.jar_dialog_login_btn_login);
		// Passing LoginCommonActivity's result back is what lets LoginActivity finish and report
		// to the listener; the assertion after it depends on this step.
		handBackToGame(login, common);
		assertTrue(login.isFinishing());
	}

	@Test
	public void accountLoginReachesTheGameAndIsListedNextTime() throws Exception {
		server.addAccount("player1", "secret1");
		server.addAccount("player2", "secret2");
		logIn("player1", "secret1");
		assertEquals("account", loggedIn().getStringExtra("login_type"));
		// The session break makes the second login run after the first account was read back from
		// storage, so both accounts end up in the saved list.
		newSession();
		logIn("player2", "secret2");

		// Next session: the saved accounts open the account dialog, the newest prefilled, both in the drop-down.
		newSession();
		LoginActivity login = startLogin();
		// With saved accounts the first screen starts the account screen without any tap, so
		// nextStarted has an intent to launch.
		launch(nextStarted(login));
		Dialog d = latestDialog();
		AutoCompleteTextView user = (AutoCompleteTextView) d.findViewById(R.id.jar_dialog_login_et_user);
		TextView password = (TextView) d.findViewById(R.id.jar_dialog_login_et_password);
		assertEquals("player2", user.getText().toString());
		assertEquals("secret2", password.getText().toString());
		click(d, R.id.jar_dialog_login_fl_select);
		assertTrue(user.isPopupShowing());
		assertEquals(2, user.getAdapter().getCount());
		// Picking position 1 of two fills player1 together with its saved password, so the list
		// holds the older account after the prefilled newest one.
		user.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertEquals("player1", user.getText().toString());
		assertEquals("secret1", password.getText().toString());
	}

	@Test
	public void accountDialogTellsItsErrorsApartAndLeavingReportsACancelOnce() {
		server.addAccount("player1", "secret1");
		server.addAccount("banned1", "secret1");
		server.blacklistAccount("banned1");
		LoginActivity login = startLogin();
		LoginCommonActivity common = openAccountLogin(login);
		Dialog d = latestDialog();
		// Every row overwrites both fields before the login tap, so rows don't depend on each
		// other; each must produce its own message.
		expectMessages(d, R.id.jar_dialog_login_et_user, R.id.jar_dialog_login_et_password, new Object[][] {
				{"player1", "wrong11", R.string.jar_password_error},
				{"nobody1", "secret1", R.string.jar_user_no_exist},
				{"banned1", "secret1", R.string.jar_user_in_black},
				{"", "secret1", R.string.com_zzsdk2_err_account_empty},
				{"player1", "", R.string.com_zzsdk2_err_password_empty}});
		server.setBlocked(true);
		// The user field still holds "player1" from the last row; only the password, emptied by
		// that row, needs typing. The blocked server's reply shows the message formatted with 403.
		type(d, R.id.jar_dialog_login_et_password, "secret1");
		click(d, R.id.jar_dialog_login_btn_login);
		waitForToast(app.getString(R.string.com_zzsdk2_ip_forbid, 403));

		// Five quick taps on the logo show the version.
		for (int i = 0; i < 5; i++) {
			// Checked before every tap, so the version appears only once the fifth tap is done.
			assertNotEquals(SDKManager.getVersionDesc(), lastToast());
			click(d, R.id.jar_dialog_login_iv_logo);
		}
		assertEquals(SDKManager.getVersionDesc(), lastToast());

		leaveBothAndExpectOneCancel(login, common, d);
	}

	@Test
	public void lastModeLogsInByItselfAfterTheCountdownUnlessCancelled() {
		server.addAccount("player1", "secret1");
		logIn("player1", "secret1");
		// Clears the logIn result so that loggedIn below sees only the auto-login result.
		results.clear();

		// The cancel button stops the countdown: nothing is sent.
		LoginActivity login = startAutoLogin();
		// Auto login repeats the last mode, here the account screen, which the first screen starts
		// by itself.
		LoginCommonActivity common = launch(nextStarted(login));
		idle();
		countdownButton().performClick();
		passCountdown();
		// The count stays at 1, the request made by logIn; the cancelled countdown sent none.
		assertEquals(1, server.requestCount("loginAccount"));
		assertFalse(common.isFinishing());
		// After the cancel the account dialog's root is shown again, so the player can log in by
		// hand.
		assertEquals(View.VISIBLE, newestDialogWith(R.id.jar_dialog_login_et_user).findViewById(R.id.layoutRoot).getVisibility());

		// Without a cancel, the countdown ends in a login.
		login = startAutoLogin();
		common = launch(nextStarted(login));
		idle();
		// While counting down the button's text begins with the Cancel string.
		assertTrue(countdownButton().getText().toString().startsWith(app.getString(R.string.jar_cancel)));
		passCountdown();
		handBackToGame(login, common);
		loggedIn();
		// Two requests: the one from logIn and this auto login; the cancelled run added none.
		assertEquals(2, server.requestCount("loginAccount"));
	}

	@Test
	public void permissionDialogComesFirstWhenAsked() {
		// The true argument asks for the permission dialog before any login screen.
		sdk().startLogin(listener, true);
		launch(nextStarted());
		AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(permission.isShowing());
		assertEquals(app.getString(R.string.com_zzsdk2_permission_msg), shadowOf(permission).getMessage().toString());
	}

	/** The Cancel button of the auto-login countdown. */
	private static Button countdownButton() {
		// Finds the button by position: the last child of the first child of the content view. A
		// layout change there breaks the cast or returns the wrong view.
		Dialog d = latestDialog();
		ViewGroup root = (ViewGroup) d.findViewById(android.R.id.content);
		ViewGroup box = (ViewGroup) root.getChildAt(0);
		return (Button) box.getChildAt(box.getChildCount() - 1);
	}
}
