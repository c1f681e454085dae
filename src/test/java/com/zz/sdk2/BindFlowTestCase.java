/*
 * Shared steps for the bind tests, built on SdkTestCase helpers. quickLogin must run first,
 * because the startBind and startUnbind calls in openChooser rely on its token. openChooser then
 * walks from the loader activity to the chooser, and enterWrongThenRightCode drives a code dialog
 * already on screen.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

/** Helpers of the bind, unbind and bind-prompt tests: a quick login that keeps the token, the bind way chooser. */
abstract class BindFlowTestCase extends SdkTestCase {
	/** The guest account that the first quick login on a fresh server creates. */
	static final String GUEST = "guest_10001";

	/** Quick login from the first dialog through the game's startLogin(listener); startBind/startUnbind use its token. */
	Intent quickLogin() {
		return loginFromFirstDialog(R.id.jar_dialog_login_first_btn_fast);
	}

	/** startBind or startUnbind: LoadUserInfoActivity loads the user, closes its spinner and opens ChooseBindWayActivity. */
	ChooseBindWayActivity openChooser(boolean bind) {
		if (bind) {
			sdk().startBind();
		} else {
			sdk().startUnbind();
		}
		LoadUserInfoActivity loader = launch(nextStarted());
		Dialog loading = latestDialog();
		// The loader finishes on its own after loading, and its spinner must be gone by then.
		waitFor(loader::isFinishing);
		assertFalse(loading.isShowing());
		Intent it = nextStarted(loader);
		// choose_type is 0 for bind and 1 for unbind; -1 only flags a missing extra.
		assertEquals(bind ? 0 : 1, it.getIntExtra("choose_type", -1));
		return launch(it);
	}

	/** A wrong SMS code is refused with its message and the screen stays; the right code finishes the screen. */
	void enterWrongThenRightCode(Activity screen, Dialog d, int input, int commit, String code) {
		EditText codeInput = (EditText) d.findViewById(input);
		// Appending "9" gives a longer string, so it can never equal the real code, whatever its
		// digits.
		codeInput.setText(code + "9");
		click(d, commit);
		waitForToast(R.string.jar_verify_verification_code_error);
		assertFalse(screen.isFinishing());
		codeInput.setText(code);
		click(d, commit);
		waitFor(screen::isFinishing);
	}
}
