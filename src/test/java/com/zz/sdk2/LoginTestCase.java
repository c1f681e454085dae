/*
 * Holds the steps the login tests repeat on top of SdkTestCase: starting a new session, auto
 * login, finding dialogs, passing the countdown, checking messages and leaving. Each Facebook test
 * starts signed out because of the @Before method.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.zz.sdk2.stubs.FacebookStandIn;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** Steps the login tests share: a new session, the dialogs, the countdown, the messages, leaving. */
public abstract class LoginTestCase extends SdkTestCase {
	@Before
	public void signedOutOfFacebook() {
		// With no Facebook user the sign-in cancels, so a test must call setUser to log in.
		FacebookStandIn.clearUser();
	}

	/** A new game session: the SDK drops what it holds in memory and reads what the device kept. */
	protected static void newSession() throws Exception {
		// Only in-memory instances are dropped; what was kept on the device stays and is read
		// again.
		dropInstances("SDKManager", "util.AccountApi");
	}

	/** The game calls startLogin with auto login; the first screen opens the last mode's screen by itself. */
	protected LoginActivity startAutoLogin() {
		// The third argument turns auto login on.
		sdk().startLogin(listener, false, true);
		return launch(nextStarted());
	}

	/** The newest dialog that holds the view (a login dialog under a loading dialog). */
	protected static Dialog newestDialogWith(int viewId) {
		Dialog found = null;
		// Keeps the last matching dialog in the shown list rather than stopping at the first one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(viewId) != null) {
				found = d;
			}
		}
		assertNotNull("no dialog with view " + viewId, found);
		return found;
	}

	/** Lets the auto-login countdown (3 s) and the screen's delay after it (3 s) pass. */
	protected static void passCountdown() {
		// Seven seconds covers the 3 s countdown and the 3 s delay with one second to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
	}

	/** Types into the dialog and taps its login button, for each {input 1, input 2, expected message}. */
	protected void expectMessages(Dialog d, int input1, int input2, Object[][] cases) {
		for (Object[] c : cases) {
			type(d, input1, (String) c[0]);
			type(d, input2, (String) c[1]);
			click(d, R.id.jar_dialog_login_btn_login);
			// Waits for each toast before the next case, so each message is matched to its own
			// input.
			waitForToast((Integer) c[2]);
		}
	}

	/** The dialog's return button closes the screen; the first dialog stays until left too, then -1 comes once. */
	protected void leaveBothAndExpectOneCancel(LoginActivity login, Activity screen, Dialog d) {
		// The return button finishes only this screen; its result is passed to the first screen by
		// hand.
		click(d, R.id.jar_dialog_login_fl_return);
		assertTrue(screen.isFinishing());
		deliverResult(login, screen);
		idle();
		// No result yet: the first dialog is still open, so no cancel is reported.
		assertTrue(results.isEmpty());
		leaveFirstDialog(login);
		// Leaving the first dialog produces the one cancel.
		cancelled();
	}
}
