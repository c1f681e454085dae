/*
 * Tests of the pay screen that PayTestCase opens. They cover how the server's channels fill the
 * grid and set cost and currency, and how commit checks the amount and asks the server for an
 * order. They also cover errors, a missing channel list, a locked amount and a recreated screen.
 * Channels are added to the test server before openPay, because the grid loads when the screen
 * starts. Reports to the game collect in results, and cancelled() checks the cancel report.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** startPay opens the pay screen, the server's list fills its grid, commit asks for an order. */
public class RechargeTest extends PayTestCase {
	@Test
	public void startPayFillsTheGridAndCommitAsksForAnOrder() {
		// Three channels but only two names: both Gash entries share one grid cell, so the grid
		// counts 2.
		server.addPayChannel("1", "Wallet", 57, "w_5", 5, "USD");
		server.addPayChannel("2", "Gash", 20, "g_10", 10, "TWD");
		server.addPayChannel("3", "Gash", 21, "g_20", 20, "TWD");
		RechargeActivity r = openPay(null);
		assertEquals(2, grid(r).getCount());
		assertEquals("player1", text(r, R.id.com_zzsdk2_tv_label_account));
		// The first channel is chosen at once: its cost and currency show.
		assertEquals("5", text(r, R.id.com_zzsdk2_tv_label_cost));
		assertEquals("US Dollar", text(r, R.id.com_zzsdk2_tv_label_currency));

		// Two channels of one name: the grid asks which option.
		grid(r).performItemClick(null, 1, 1);
		AlertDialog choice = (AlertDialog) latestDialog();
		assertEquals(2, choice.getListView().getCount());
		choice.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Gash", text(r, R.id.com_zzsdk2_recharge_label_payname));
		assertEquals("20", text(r, R.id.com_zzsdk2_tv_label_cost));
		assertEquals("New Taiwan Dollar", text(r, R.id.com_zzsdk2_tv_label_currency));

		// An empty amount is refused on the screen: the toast shows and no charge request reaches
		// the server.
		commit(r, "");
		assertEquals(app.getString(R.string.com_zzsdk2_recharge_err_amount), lastToast());
		assertEquals(0, server.requestCount("charge"));

		commit(r, "20");
		// The order exists but stays pending, and no result reaches the game while the pay page
		// shows.
		assertNotNull(payPage());
		assertEquals(1, server.requestCount("charge"));
		assertEquals("pending", server.orderStatus(server.lastOrderNumber()));
		assertTrue(results.isEmpty());
	}

	@Test
	public void withoutAListNoChannelIsTakenAndLeavingReportsACancelOnce() {
		// With the server down the channel list never loads, so the grid stays empty and commit
		// has no channel to use.
		server.stop();
		sdk().startPay(listener, "player1", "role1", "s1", "Gems", null, false);
		RechargeActivity r = launch(nextStarted());
		commit(r, "5");
		assertEquals(app.getString(R.string.com_zzsdk2_recharge_err_paytype), lastToast());
		AlertDialog d = (AlertDialog) dialogSaying(app.getString(R.string.com_zzsdk2_recharge_err_feedback));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(r.isFinishing());
		// The screen only marks itself finishing, so finishing it here and idling lets its exit
		// run before cancelled() checks the report.
		r.finish();
		idle();
		cancelled();
	}

	@Test
	public void aRefusedOrUnsentChargeShowsItsMessage() {
		// With the game's order number the amount is the channel's, not typed.
		RechargeActivity r = openPayWithLockedAmount("order-7");
		String amount = text(r, R.id.com_zzsdk2_et_amount);
		// The locked field's own text is committed, so the amount is the one the screen set.
		commit(r, amount);
		waitForToast(R.string.com_zzsdk2_recharge_err_charge);

		// The same commit with the server stopped gives the connection error instead, and neither
		// error closes the screen or reports a result.
		server.stop();
		commit(r, amount);
		waitForToast(R.string.com_zzsdk2_err_connect);
		assertFalse(r.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void aChannelWhosePayModuleIsNotInTheBuildShowsNotFound() {
		server.addPayChannel("1", "Lumi", 4, "l_5", 5, "USD");
		RechargeActivity r = openPay(null);
		// Committing on this channel ends at the not-found toast and leaves the screen open.
		commit(r, "5");
		waitForToast(R.string.com_zzsdk2_recharge_err_not_found);
		assertFalse(r.isFinishing());
	}

	@Test
	public void aNumericPriceIsShownLockedInWholeUnits() {
		RechargeActivity r = openPayWithLockedAmount("0.29");
		assertEquals("0.29", text(r, R.id.com_zzsdk2_et_amount));
	}

	@Test
	public void aRecreatedPayScreenStillReportsToTheGame() {
		server.addPayChannel("1", "Wallet", 57, "w_5", 5, "USD");
		sdk().startPay(listener, "player1", "role1", "s1", "Gems", null, false);
		// Built with a controller instead of launch so that the activity can be recreated, as on a
		// configuration change.
		ActivityController<RechargeActivity> c = Robolectric.buildActivity(RechargeActivity.class, nextStarted()).setup();
		c.recreate();
		// Leaving the recreated instance must still report the cancel to the listener that was
		// passed to startPay.
		leave(c.get());
		c.get().finish();
		idle();
		cancelled();
	}

	/** The pay screen for the game's order number (or price) on a channel without a fixed amount: amount locked. */
	private RechargeActivity openPayWithLockedAmount(String gameOrderNumber) {
		server.addPayChannel("1", "Wallet", 57, "w_0", 0, "USD");
		// openPay waits for the grid, so the channel is already chosen when the amount field is
		// checked as disabled.
		RechargeActivity r = openPay(gameOrderNumber);
		assertFalse(find(r, R.id.com_zzsdk2_et_amount).isEnabled());
		return r;
	}
}
