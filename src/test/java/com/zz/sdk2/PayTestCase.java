package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.zz.sdk2.stubs.BillingStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;

/** The recharge tests' shared steps: opening the pay screen, commit, the pay page. */
public abstract class PayTestCase extends SdkTestCase {
	/**
	 * Wall-clock time of the last press; it starts at zero, so the first press never waits.
	 */
	private long lastCommit;

	@Before
	public void resetBilling() {
		BillingStandIn.reset();
	}

	/** startPay as a game calls it (its order number may be null), and the pay screen it opens, its list loaded. */
	protected RechargeActivity openPay(String gameOrderNumber) {
		sdk().startPay(listener, "player1", "role1", "s1", "Gems", gameOrderNumber, false);
		final RechargeActivity r = launch(nextStarted());
		// The grid is filled asynchronously from the server's list, so returning earlier would
		// hand tests an empty grid.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(r).getCount() > 0;
			}
		});
		return r;
	}

	protected static GridView grid(RechargeActivity r) {
		return (GridView) r.findViewById(R.id.com_zzsdk2_gv_paylsit);
	}

	protected void commit(RechargeActivity r, String amount) {
		type(r, R.id.com_zzsdk2_et_amount, amount);
		press(r, R.id.com_zzsdk2_bt_commit);
	}

	/** The user leaves with the title's back button. */
	protected void leave(RechargeActivity r) {
		press(r, R.id.com_zzsdk2_bt_title_back);
		idle();
	}

	/** Presses a button of the screen, waiting out its click throttle. */
	private void press(RechargeActivity r, int id) {
		// For example, a press 200 ms after the last one sleeps 400 ms; a press 700 ms after gets
		// a negative wait and goes on at once.
		long wait = lastCommit + 600 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of pressing too early, where the throttle
				// would ignore the press.
				throw new AssertionError(e);
			}
		}
		lastCommit = System.currentTimeMillis();
		click(r, id);
	}

	/** Waits until the latest dialog shows the given message, and returns it. */
	protected static Dialog dialogSaying(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The dialog is looked up on every poll because a newer one can replace it while
				// waiting, and a missing message view counts as not yet.
				TextView m = (TextView) latestDialog().findViewById(android.R.id.message);
				return latestDialog().isShowing() && m != null && message.equals(m.getText().toString());
			}
		});
		return latestDialog();
	}

	/** The order's pay page as the web dialog that shows it, once it shows. */
	protected static WebView payPage() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestDialog().isShowing() && webViewIn(latestDialog().getWindow().getDecorView()) != null;
			}
		});
		return webViewIn(latestDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView met, or null when there
	 * is none.
	 */
	private static WebView webViewIn(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** Follows a link of the pay page on the server as a browser would; returns where it leads. */
	protected static String openLink(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be checked and
		// returned instead of the page they lead to.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String next = c.getHeaderField("Location");
		c.disconnect();
		assertNotNull(next);
		return next;
	}

	/** The web page navigates to url: the dialog's WebViewClient sees it as the page would lead there. */
	protected static void navigate(WebView web, String url) {
		// Calls the client directly rather than loading a page, so what happens next is the
		// dialog's own reaction to that URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}
}
