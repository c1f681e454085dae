package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zz.sdk2.stubs.FacebookStandIn;
import com.zz.sdk2.util.AccountApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the login tests share: the game's listener, the first dialog, typing, waiting for outcomes. */
public abstract class LoginTestCase extends SdkTestCase {
	protected final List<Intent> results = new ArrayList<Intent>();
	protected final SDKManager.IBaseListener listener = new SDKManager.IBaseListener() {
		@Override
		public void onResult(Intent data) {
			results.add(data);
		}
	};

	@Before
	public void signedOutOfFacebook() {
		FacebookStandIn.clearUser();
	}

	/** A new game session: the SDK drops what it holds in memory and reads what the device kept. */
	protected static void newSession() throws Exception {
		for (Class<?> c : new Class<?>[] {SDKManager.class, AccountApi.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** The game calls startLogin; the first dialog opens. */
	protected LoginActivity startLogin() {
		sdk().startLogin(listener);
		return launch(nextStarted());
	}

	/** The first dialog's login button opens the account dialog. */
	protected static LoginCommonActivity openAccountLogin(LoginActivity login) {
		click(latestDialog(), R.id.jar_dialog_login_first_btn_login);
		return launch(nextStarted(login));
	}

	/** The newest dialog that holds the view (a login dialog under a loading dialog). */
	protected static Dialog newestDialogWith(int viewId) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(viewId) != null) {
				found = d;
			}
		}
		assertNotNull("no dialog with view " + viewId, found);
		return found;
	}

	protected static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	protected static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Lets the auto-login countdown (3 s) and the screen's delay after it (3 s) pass. */
	protected static void passCountdown() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
	}

	protected void waitForResult() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
	}

	protected static void waitForFinish(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits for the toast, then clears the toasts so the next wait sees only new ones. */
	protected static void waitForToast(final String expected) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(lastToast());
			}
		});
		ShadowToast.reset();
	}

	/** The one result the game got, a login with code and token. */
	protected Intent loggedIn() {
		assertEquals(1, results.size());
		Intent data = results.get(0);
		assertEquals(0, data.getIntExtra("state", -9));
		assertNotNull(data.getStringExtra("code"));
		assertNotNull(data.getStringExtra("token"));
		return data;
	}

	/** Types into the dialog and taps its login button, for each {input 1, input 2, expected message}. */
	protected void expectMessages(Dialog d, int input1, int input2, Object[][] cases) {
		for (Object[] c : cases) {
			type(d, input1, (String) c[0]);
			type(d, input2, (String) c[1]);
			click(d, R.id.jar_dialog_login_btn_login);
			waitForToast(app.getString((Integer) c[2]));
		}
	}

	/** The dialog's return button closes the screen; the first dialog stays until left too, then -1 comes once. */
	protected void leaveBothAndExpectOneCancel(LoginActivity login, Activity screen, Dialog d) {
		click(d, R.id.jar_dialog_login_fl_return);
		assertTrue(screen.isFinishing());
		deliverResult(login, screen);
		idle();
		assertTrue(results.isEmpty());
		login.onBackPressed();
		idle();
		login.finish();
		idle();
		assertEquals(1, results.size());
		assertEquals(-1, results.get(0).getIntExtra("state", 0));
	}
}
