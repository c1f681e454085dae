/*
 * Drives Google Play pay from RechargeActivity through BillingStandIn and the server. Each test
 * starts with one Google channel for product gem_099 and a valid config, which is removed again
 * afterwards. The tests cover a missing config and an unpaid purchase, then a paid purchase that
 * is reported, consumed and passed to the game. Last comes feedback lost while the server is down,
 * which the next pay screen resends once and then forgets.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zz.sdk2.stubs.BillingStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Google Play purchases through the billing stand-in, their feedback, pending records, the order query. */
public class GooglePlayPayTest extends PayTestCase {
	/**
	 * A minimal config that is valid and has a fixed app key, enough to let the pay flow start.
	 */
	private static final SDKManager.IPayConfGooglePlay CONF = new SDKManager.IPayConfGooglePlay() {
		public String getAppKey() {
			return "play-key";
		}

		public boolean isValid() {
			return true;
		}
	};

	@Before
	public void addChannel() {
		// One channel selling gem_099 at 0.99 USD, the product the purchase below must contain.
		server.addPayChannel("1", "Google", 1, "gem_099", 0.99, "USD");
		SDKManager.setPayConfigGooglePlay(CONF);
	}

	@After
	public void dropConfig() {
		// The config is static, so it is cleared to keep it from reaching other tests.
		SDKManager.setPayConfigGooglePlay(null);
	}

	@Test
	public void withoutConfigOrPaymentNothingIsPaid() {
		SDKManager.setPayConfigGooglePlay(null);
		RechargeActivity r = openPay(null);
		commit(r, "0.99");
		dialogSaying(app.getString(R.string.com_zzsdk2_recharge_err_google_00));
		// Without a config no order is created, so charge is never requested.
		assertEquals(0, server.requestCount("charge"));

		// The stand-in answers unpaid: the pay error shows and nothing reaches the server or the game.
		SDKManager.setPayConfigGooglePlay(CONF);
		commit(r, "0.99");
		// The error dialog shows BillingStandIn's cancel code in brackets, and the order created
		// for this attempt stays pending.
		dialogSaying(app.getString(R.string.com_zzsdk2_recharge_err_pay) + " (" + BillingStandIn.RESPONSE_USER_CANCELED + ")");
		assertEquals("pending", server.orderStatus(server.lastOrderNumber()));
		assertEquals(0, server.requestCount("payFeedback"));
		assertTrue(BillingStandIn.getPurchases().isEmpty());
		assertTrue(results.isEmpty());
	}

	@Test
	public void paidPurchaseIsReportedAndTheQueriedOrderReachesTheGame() {
		RechargeActivity r = openPay(null);
		BillingStandIn.setNextPurchasePaid(true);
		commit(r, "0.99");
		waitForResult();
		String order = server.lastOrderNumber();
		assertEquals(0, results.get(0).getIntExtra("state", -9));
		// The game gets state 0 and the order number as code.
		assertEquals(order, results.get(0).getStringExtra("code"));
		assertEquals("paid", server.orderStatus(order));
		assertEquals(1, server.requestCount("payFeedback"));
		dialogSaying(app.getString(R.string.com_zzsdk2_recharge_tip_success));
		// The purchase of the channel's product was consumed.
		assertTrue(BillingStandIn.getPurchases().get(0).contains("gem_099"));
		// getPurchases still records the purchase, while queryPurchases no longer lists it.
		assertTrue(BillingStandIn.queryPurchases().isEmpty());
	}

	@Test
	public void feedbackTheServerMissedIsSentAgainWithTheNextPayList() throws Exception {
		RechargeActivity r = openPay(null);
		BillingStandIn.setNextPurchasePaid(true);
		commit(r, "0.99");
		// Step the screen until the purchase is made, then take the server away before the feedback.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (BillingStandIn.getPurchases().isEmpty()) {
			assertTrue(System.currentTimeMillis() < end);
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
			}
		}
		server.stop();
		AlertDialog d = (AlertDialog) dialogSaying(app.getString(R.string.com_zzsdk2_recharge_err_feedback));
		// Pressing the neutral button and leaving the screen ends this pay attempt with the
		// feedback unsent and the order still pending.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		leave(r);
		final String order = server.lastOrderNumber();
		assertEquals("pending", server.orderStatus(order));

		server.start(0);
		// The restarted server may listen on another port, so the SDK is pointed at its URL again.
		SDKManager.setServer(new String[] {server.getUrl()});
		r = openPay(null);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) BaseActivity.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The resend runs on the SDK's pool; once it is idle the accepted record is marked done.
				return "paid".equals(server.orderStatus(order)) && pool.getActiveCount() == 0;
			}
		});
		// Exactly one feedback reached the server: the resend, since the first was never
		// delivered.
		assertEquals(1, server.requestCount("payFeedback"));
		cancelled();

		// Accepted, the record is gone: the next pay list sends nothing.
		r.finish();
		openPay(null);
		// Waits until the pool is drained, queue included, so any second resend would already have
		// happened before the count is checked.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertEquals(1, server.requestCount("payFeedback"));
	}
}
