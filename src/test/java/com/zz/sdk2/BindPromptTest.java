/*
 * Checks what a login triggers afterwards. With the server asking for a phone bind and the phone
 * channel on, a login opens the bind tip, whose button hands the login token to BindPhoneActivity.
 * With e-mail recording on, the fourth login of an account without an e-mail opens the record
 * screen, and once an e-mail is saved, later logins open nothing.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** The bind prompt after a login, and the e-mail record after three logins. */
public class BindPromptTest extends BindFlowTestCase {

	@Test
	public void loginOfAnAccountThatNeedsAPhoneOpensTheBindTip() {
		server.setAskBindPhone(true);
		switchPhoneChannelOn();
		String token = quickLogin().getStringExtra("token");
		Intent it = nextStarted();
		assertEquals(BindPhoneTipActivity.class.getName(), it.getComponent().getClassName());
		BindPhoneTipActivity tip = launch(it);
		click(latestDialog(), R.id.jar_dialog_tip_bind_phone_btn_login);
		assertTrue(tip.isFinishing());
		it = nextStarted(tip);
		assertEquals(BindPhoneActivity.class.getName(), it.getComponent().getClassName());
		// The bind screen receives the login token under the extra name result_code.
		assertEquals(token, it.getStringExtra("result_code"));
		launch(it);
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.jar_dialog_bind_phone_btn_return).getVisibility());
	}

	@Test
	public void fourthLoginWithoutAnEmailAsksToRecordOne() {
		server.setInitSwitches(-1, -1, 1);
		// Waits until the SDK has the init switches; otherwise the logins could run before e-mail
		// recording is on.
		waitFor(() -> sdk().getConfig().getEmailRecord(app));
		for (int i = 0; i < 3; i++) {
			quickLogin();
			// None of the first three logins opens a further screen.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		String token = quickLogin().getStringExtra("token");
		Intent it = nextStarted();
		// type 2 selects the record variant of the e-mail screen, which the title check below
		// confirms.
		assertEquals(2, it.getIntExtra("type", -1));
		assertEquals(token, it.getStringExtra("token"));
		EmailAddressInputActivity input = launch(it);
		Dialog d = latestDialog();
		assertEquals(app.getString(R.string.jar_email_record), text(d, R.id.jar_dialog_bind_unbind_title));
		type(d, R.id.jar_dialog_bind_edit_email, "record@example.com");
		click(d, R.id.jar_dialog_txt_send_email);
		waitFor(input::isFinishing);
		assertEquals("record@example.com", server.getEmail(GUEST));

		// An account with an e-mail is not asked again.
		quickLogin();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
