/*
 * Pays through web channels: a channel is added on the server, 5 is committed on the pay screen,
 * and the order's pay page is followed to confirm, cancel, a failed order query that is retried,
 * or the VNPT page in PayWebViewActivity. Each case checks what the game's listener got and, where
 * it matters, the order's status on the server; r holds the pay screen across a test's steps.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.zz.sdk2.widget.WebPayDialog;

import java.lang.reflect.Method;

import org.junit.Test;

/** Web pay pages in the web dialog, and the VNPT pay page in PayWebViewActivity. */
public class WebPayTest extends PayTestCase {
	private RechargeActivity r;

	/** Commits 5 on a channel of the given type: the order's pay page in the web dialog. */
	private WebView page(int type) {
		server.addPayChannel("1", "Web", type, "w_5", 5, "USD");
		r = openPay(null);
		commit(r, "5");
		return payPage();
	}

	/** The user pays on the page: the server confirms the order and leads the page to the success URL. */
	private void payOn(WebView web) throws Exception {
		// Once the page is confirmed, the listener gets state 0 and the order number as its code.
		navigate(web, openLink(shadowOf(web).getLastLoadedUrl() + "/confirm"));
		waitForResult();
		assertEquals(0, results.get(0).getIntExtra("state", -9));
		assertEquals(server.lastOrderNumber(), results.get(0).getStringExtra("code"));
	}

	@Test
	public void paidWebPageQueriesTheOrderAndReportsSuccessOnce() throws Exception {
		payOn(page(57));
		assertEquals("paid", server.orderStatus(server.lastOrderNumber()));
		AlertDialog ok = (AlertDialog) dialogSaying(app.getString(R.string.com_zzsdk2_recharge_tip_success));
		// Closing the success dialog finishes the pay screen without a second result.
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(r.isFinishing());
		assertEquals(1, results.size());
	}

	@Test
	public void cardWebPayGoesThroughTheWebPayDialog() throws Exception {
		WebView web = page(6);
		// A type 6 channel shows its page in WebPayDialog.
		assertTrue(latestDialog() instanceof WebPayDialog);
		payOn(web);
		dialogSaying(app.getString(R.string.com_zzsdk2_recharge_tip_success));
	}

	@Test
	public void aFailedOrderQueryIsRetriedAndAnUnpaidOrderIsReportedPending() throws Exception {
		WebView web = page(57);
		// Built by hand because the server is stopped next, so the SDK's order query on this URL
		// fails.
		String done = server.getUrl() + "pay/done?order=" + server.lastOrderNumber();
		server.stop();
		navigate(web, done);
		AlertDialog retry = (AlertDialog) dialogSaying(app.getString(R.string.com_zzsdk2_err_connect));
		assertTrue(results.isEmpty());
		// start(0) may pick another port, so the SDK is pointed at the server again before the
		// retry.
		server.start(0);
		SDKManager.setServer(new String[] {server.getUrl()});
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForResult();
		// The order was never confirmed, so the retried query reports state 1.
		assertEquals(1, results.get(0).getIntExtra("state", -9));
	}

	@Test
	public void failedWebPageShowsThePayErrorAndLeavingReportsACancelOnce() throws Exception {
		WebView web = page(57);
		navigate(web, openLink(shadowOf(web).getLastLoadedUrl() + "/cancel"));
		dialogSaying(app.getString(R.string.com_zzsdk2_recharge_err_pay));
		// A cancelled page leaves the order pending and gives the listener nothing until the pay
		// screen is left.
		assertEquals("pending", server.orderStatus(server.lastOrderNumber()));
		assertTrue(results.isEmpty());
		leave(r);
		r.finish();
		idle();
		// Leaving reports exactly one cancel.
		cancelled();
	}

	@Test
	public void vnptPayPageCompletesWithResult2023() throws Exception {
		server.addPayChannel("1", "Viettel", 75, "v_5", 5, "VND");
		server.addPayChannel("2", "Sms", 78, "s_5", 5, "VND");
		r = openPay(null);
		commit(r, "5");
		Intent it = waitForStarted(r);
		// The pay URL is the server's base URL, then pay/, then the order number.
		assertEquals(server.getUrl() + "pay/" + server.lastOrderNumber(), it.getStringExtra("payUrl"));
		PayWebViewActivity page = launch(it);
		WebView web = (WebView) page.findViewById(R.id.pay_web);
		assertEquals(it.getStringExtra("payUrl"), shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getAllowFileAccess());
		// The page's script calls local_obj.paymentCompleted(): a page of another host is not heard.
		Object js = shadowOf(web).getJavascriptInterface("local_obj");
		Method done = js.getClass().getMethod("paymentCompleted");
		done.setAccessible(true);
		// A callback while a page of another host is loading is ignored; only after the pay URL
		// starts does it finish the page with result 2023.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/pay", null);
		done.invoke(js);
		assertFalse(page.isFinishing());
		shadowOf(web).getWebViewClient().onPageStarted(web, it.getStringExtra("payUrl"), null);
		done.invoke(js);
		assertTrue(page.isFinishing());
		assertEquals(2023, shadowOf(page).getResultCode());
		deliverResult(r, page);
		idle();
		// Delivered back, result 2023 becomes state 0 with the order number as code.
		assertEquals(0, results.get(0).getIntExtra("state", -9));
		assertEquals(server.lastOrderNumber(), results.get(0).getStringExtra("code"));
		assertTrue(r.isFinishing());
		assertEquals(1, results.size());

		// The SMS type hands off without a result: leaving then reports nothing.
		results.clear();
		r = openPay(null);
		// Position 1 picks the second channel, the one of type 78.
		grid(r).performItemClick(null, 1, 1);
		commit(r, "5");
		assertEquals(PayWebViewActivity.class.getName(), waitForStarted(r).getComponent().getClassName());
		leave(r);
		assertTrue(r.isFinishing());
		// Leaving after an SMS hand-off reports no result at all.
		assertTrue(results.isEmpty());
	}
}
