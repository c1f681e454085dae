/*
 * Opens LoginActivity_old directly, with the listener passed as an Intent extra, the way a game
 * would start it. The tests read the game's settings from sdk().getConfig() (background image,
 * home page), log in by account and by quick login, and check that leaving reports a single
 * cancel. Saved accounts from one login are what the select button lists on the next open.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.zz.sdk2.util.ListenerRegistry;

import org.junit.Test;

/** The older full-screen login, launched as a game would declare and start it. */
public class LoginOldTest extends LoginTestCase {

	private LoginActivity_old open() {
		Intent it = new Intent(app, LoginActivity_old.class);
		// The registry returns the value the screen uses to find the test listener; without this
		// extra no result reaches listener.
		it.putExtra("listener", ListenerRegistry.register(listener));
		return launch(it);
	}

	@Test
	public void logsInByAccountAndShowsTheGamesBackgroundAndHomePage() {
		server.addAccount("player1", "secret1");
		// Set before open() so the screen has them when it builds its views.
		sdk().getConfig().setLoginBackground(R.drawable.com_zz_sdk_dl_bg);
		sdk().getConfig().setHomePage("https://game.example/home");
		LoginActivity_old old = open();
		assertNotNull(((ImageView) old.findViewById(R.id.com_zzsdk2_login_background)).getDrawable());
		assertEquals(View.VISIBLE, old.findViewById(R.id.com_zzsdk2_pannel_login_homepage).getVisibility());
		click(old, R.id.com_zzsdk2_bt_login_homepage);
		// The home-page button starts a VIEW intent with the configured URL instead of showing the
		// page itself.
		Intent view = nextStarted(old);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://game.example/home"), view.getData());

		type(old, R.id.com_zzsdk2_et_account, "player1");
		type(old, R.id.com_zzsdk2_et_password, "wrong11");
		click(old, R.id.com_zzsdk2_bt_login);
		waitForToast(R.string.com_zzsdk2_login_err_password);
		type(old, R.id.com_zzsdk2_et_password, "secret1");
		click(old, R.id.com_zzsdk2_bt_login);
		waitForResult();
		// Two requests: the wrong password and the right one.
		assertEquals(2, server.requestCount("loginAccount"));
		loggedIn();
		assertTrue(old.isFinishing());

		// Next time, with the field emptied, the select button lists the saved account.
		old = open();
		// The clean button empties the account field the saved account filled, and the select
		// button then lists all saved accounts.
		click(old, R.id.com_zzsdk2_bt_clean_input);
		click(old, R.id.com_zzsdk2_bt_account_select);
		AutoCompleteTextView account = (AutoCompleteTextView) old.findViewById(R.id.com_zzsdk2_et_account);
		// The popup shows after a posted step, so this waits for it instead of asserting at once.
		waitFor(account::isPopupShowing);
		assertEquals(1, account.getAdapter().getCount());
	}

	@Test
	public void quickLoginWithoutHomePageAndLeavingReportsACancelOnce() {
		LoginActivity_old old = open();
		// No account is saved yet: the select button has nothing to list.
		click(old, R.id.com_zzsdk2_bt_account_select);
		// This test sets no background or home page, so the image has no drawable and the
		// home-page panel is GONE.
		assertNull(((ImageView) old.findViewById(R.id.com_zzsdk2_login_background)).getDrawable());
		assertEquals(View.GONE, old.findViewById(R.id.com_zzsdk2_pannel_login_homepage).getVisibility());
		// Back press and finish together must still yield only one cancel.
		old.onBackPressed();
		old.finish();
		idle();
		cancelled();

		results.clear();
		old = open();
		click(old, R.id.com_zzsdk2_bt_quick_login);
		waitForResult();
		loggedIn();
		// Quick login sends one quickLogin request and no account or password.
		assertEquals(1, server.requestCount("quickLogin"));
	}
}
