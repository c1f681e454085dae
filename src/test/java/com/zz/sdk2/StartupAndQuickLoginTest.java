/*
 * Checks that start-up copies the server's init switches into SDKConfig, that the first dialog's
 * quick-login button hands a fresh guest login to the game or, with the server down, shows the
 * connection error and keeps the dialog, and that backing out reports one cancel.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Start-up loads the server's switches; quick login from the first dialog reaches the game. */
public class StartupAndQuickLoginTest extends SdkTestCase {

	@Test
	public void startUpLoadsTheServerSwitches() {
		server.setInitSwitches(1, 0, 1);
		final SDKConfig config = sdk().getConfig();
		// Set before the switches arrive, so the later false shows that the server's value
		// replaced it.
		config.setPhoneCode(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// PHONE_ENABLE turning 1 is the sign that the server's switches have been loaded.
				return config.PHONE_ENABLE == 1;
			}
		});
		assertTrue(config.getPhoneChannel(app));
		// The server's 0 overrides the game's own setting.
		assertFalse(config.getPhoneCode(app));
		assertTrue(config.getEmailRecord(app));
	}

	@Test
	public void quickLoginDeliversTheLoginToTheGame() {
		LoginActivity login = startLogin();
		// Google sign-in is switched off: its button is gone.
		assertEquals(View.GONE, latestDialog().findViewById(R.id.jar_dialog_login_other_gl).getVisibility());
		click(latestDialog(), R.id.jar_dialog_login_first_btn_fast);
		waitForResult();

		Intent data = loggedIn();
		assertEquals("quick", data.getStringExtra("login_type"));
		assertTrue(data.getBooleanExtra("is_register", false));
		assertFalse(data.getStringExtra("register_time").isEmpty());
		assertNotNull(data.getStringExtra("last_login_time"));
		assertTrue(login.isFinishing());
		assertEquals(1, results.size());
	}

	@Test
	public void quickLoginWithTheServerDownShowsTheConnectionError() {
		LoginActivity login = startLogin();
		Dialog first = latestDialog();
		// Stopped after the dialog is open, so only the quick-login request fails; the dialog
		// stays and the listener gets nothing.
		server.stop();
		click(first, R.id.jar_dialog_login_first_btn_fast);
		waitForToast(R.string.com_zzsdk2_err_connect);
		assertTrue(first.isShowing());
		assertFalse(login.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void leavingTheFirstDialogReportsACancelOnce() {
		leaveFirstDialog(startLogin());
		// A cancel carries no token.
		assertNull(cancelled().getStringExtra("token"));
	}
}
