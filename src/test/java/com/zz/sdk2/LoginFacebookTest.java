/*
 * Checks Facebook login against FacebookStandIn, whose user setUser sets before a tap. With no
 * user, which LoginTestCase clears before each test, the sign-in is cancelled. The tests cover the
 * agreement tick that gates the button, an account the server has locked, and auto login repeating
 * Facebook as the last mode.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.zz.sdk2.stubs.FacebookStandIn;


import org.junit.Test;

/** Facebook login through the sign-in stand-in, from the first dialog and the account dialog. */
public class LoginFacebookTest extends LoginTestCase {

	@Test
	public void firstDialogButtonLogsInWithTheFacebookUserOnceAgreed() {
		FacebookStandIn.setUser("fb100", "Ann", "fbtoken");
		LoginActivity login = startLogin();
		Dialog first = latestDialog();

		// Agreement unticked: the button refuses.
		click(first, R.id.txt_select_agreement);
		// Counting the sign-ins before and after proves the refusal happens before FacebookStandIn
		// is asked at all.
		int signIns = FacebookStandIn.logins.size();
		click(first, R.id.jar_dialog_login_other_fb_loginbutton);
		waitForToast(R.string.zzsdk2_agree_ment_custom_protocol);
		assertEquals(signIns, FacebookStandIn.logins.size());

		// Ticks the agreement again, so the same button now goes through.
		click(first, R.id.txt_select_agreement);
		click(first, R.id.jar_dialog_login_other_fb_loginbutton);
		waitForResult();
		assertEquals("fb100", loggedIn().getStringExtra("fbId"));
		assertEquals("facebook", results.get(0).getStringExtra("login_type"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void aLockedAccountIsToldSoAndTheDialogStays() throws Exception {
		// Posting loginFacebook first makes the server create the account, so lockAccount has an
		// account to lock under the name fb_fb300.
		post("loginFacebook", "fbId", "fb300");
		server.lockAccount("fb_fb300");
		FacebookStandIn.setUser("fb300", "Cy", "fbtoken");
		LoginActivity login = startLogin();
		Dialog first = latestDialog();
		click(first, R.id.jar_dialog_login_other_fb_loginbutton);
		waitForToast(R.string.com_zzsdk2_err_account_locked);
		// A locked account leaves the first dialog showing, LoginActivity running and no result
		// reported.
		assertTrue(first.isShowing());
		assertFalse(login.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void accountDialogButtonLogsInAndACancelLeavesTheDialog() {
		LoginActivity login = startLogin();
		LoginCommonActivity common = openAccountLogin(login);
		Dialog d = latestDialog();

		// No Facebook user: the sign-in is cancelled.
		click(d, R.id.jar_dialog_login_other_fb_loginbutton);
		idle();
		assertFalse(common.isFinishing());
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutRoot).getVisibility());
		// No loginFacebook request: the cancelled sign-in stops before the server is asked.
		assertEquals(0, server.requestCount("loginFacebook"));

		FacebookStandIn.setUser("fb200", "Bob", "fbtoken");
		click(d, R.id.jar_dialog_login_other_fb_loginbutton);
		handBackToGame(login, common);
		assertEquals("fb200", loggedIn().getStringExtra("fbId"));
		// The first login with fb200 reports is_register true; the auto login below reports false
		// for the same user.
		assertTrue(results.get(0).getBooleanExtra("is_register", false));

		// Auto login repeats the last mode, Facebook, after the countdown.
		results.clear();
		login = startAutoLogin();
		common = launch(nextStarted(login));
		passCountdown();
		handBackToGame(login, common);
		assertEquals("fb200", loggedIn().getStringExtra("fbId"));
		assertFalse(results.get(0).getBooleanExtra("is_register", true));
		// Two requests: the tapped login and the auto login.
		assertEquals(2, server.requestCount("loginFacebook"));
	}
}
