package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.zz.sdk2.stubs.BillingStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;

/** The recharge jobs' shared steps: the game's pay listener, opening the pay screen, commit, the pay page. */
public abstract class PayTestCase extends SdkTestCase {
	protected final List<Intent> results = new ArrayList<Intent>();
	protected final SDKManager.IBaseListener listener = new SDKManager.IBaseListener() {
		@Override
		public void onResult(Intent data) {
			results.add(data);
		}
	};
	private long lastCommit;

	@Before
	public void resetBilling() {
		BillingStandIn.reset();
	}

	/** startPay as a game calls it (its order number may be null), and the pay screen it opens, its list loaded. */
	protected RechargeActivity openPay(String gameOrderNumber) {
		sdk().startPay(listener, "player1", "role1", "s1", "Gems", gameOrderNumber, false);
		final RechargeActivity r = launch(nextStarted());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(r).getCount() > 0;
			}
		});
		return r;
	}

	/** The next activity the screen starts, once its background work has started it. */
	protected static Intent awaitStarted(final Activity from) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return nextStarted(from);
	}

	protected static GridView grid(RechargeActivity r) {
		return (GridView) r.findViewById(R.id.com_zzsdk2_gv_paylsit);
	}

	protected static String text(RechargeActivity r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	protected void commit(RechargeActivity r, String amount) {
		((TextView) r.findViewById(R.id.com_zzsdk2_et_amount)).setText(amount);
		press(r, R.id.com_zzsdk2_bt_commit);
	}

	/** The user leaves with the title's back button. */
	protected void leave(RechargeActivity r) {
		press(r, R.id.com_zzsdk2_bt_title_back);
		idle();
	}

	/** Presses a button of the screen, waiting out its click throttle. */
	private void press(RechargeActivity r, int id) {
		long wait = lastCommit + 600 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		lastCommit = System.currentTimeMillis();
		r.findViewById(id).performClick();
	}

	/** Waits until the latest dialog shows the given message, and returns it. */
	protected static Dialog dialogSaying(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView m = (TextView) latestDialog().findViewById(android.R.id.message);
				return latestDialog().isShowing() && m != null && message.equals(m.getText().toString());
			}
		});
		return latestDialog();
	}

	protected Callable<Boolean> resultArrived() {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		};
	}

	/** The order's pay page as the web dialog that shows it, once it shows. */
	protected static WebView payPage() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return latestDialog().isShowing() && find(latestDialog().getWindow().getDecorView()) != null;
			}
		});
		return find(latestDialog().getWindow().getDecorView());
	}

	private static WebView find(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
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
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String next = c.getHeaderField("Location");
		c.disconnect();
		assertNotNull(next);
		return next;
	}

	/** The web page navigates to url: the dialog's WebViewClient sees it as the page would lead there. */
	protected static void navigate(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}
}
