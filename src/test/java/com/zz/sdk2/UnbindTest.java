/*
 * Drives the unbind chooser after a quick login whose account had a phone and an e-mail bound on
 * the server directly: the phone is unbound with an SMS code, the e-mail with a link mailed by the
 * server. Also checks the toasts when nothing is bound, the server's refusal after too many mails,
 * and that a non-numeric codes is no success.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.zz.sdk2.result.BaseResult;

import org.json.JSONObject;
import org.junit.Test;

/** startUnbind, unbinding a phone by SMS code and an e-mail by a mailed link. */
public class UnbindTest extends BindFlowTestCase {
	/**
	 * Shown masked as 138*****678, the first three and last three digits kept.
	 */
	private static final String PHONE = "13812345678";
	private static final String EMAIL = "player12345@example.com";

	/** Quick login, then the account's phone and e-mail bound on the server as the bind screens do it. */
	private void loginWithPhoneAndEmail() throws Exception {
		bindOnServer(quickLogin().getStringExtra("token"), PHONE, EMAIL);
	}

	@Test
	public void startUnbindUnbindsThePhoneAndTheEmail() throws Exception {
		// Turned on before the login so the chooser offers the phone.
		switchPhoneChannelOn();
		loginWithPhoneAndEmail();
		ChooseBindWayActivity choose = openChooser(false);
		Dialog chooser = latestDialog();

		click(chooser, R.id.jar_dialog_choose_bind_way_phone);
		UnbindByPhoneActivity byPhone = launch(nextStarted(choose));
		Dialog d = latestDialog();
		assertEquals(app.getString(R.string.jar_already_bind_phone_num) + "138*****678", text(d, R.id.jar_dialog_unbind_phone));
		click(d, R.id.jar_dialog_unbind_get_code);
		// Two sendCode requests: one from bindOnServer's bind, one from this click.
		waitFor(() -> server.requestCount("sendCode") == 2);
		String code = server.lastSmsCode(PHONE);
		enterWrongThenRightCode(byPhone, d, R.id.jar_dialog_bind_edit_code, R.id.jar_dialog_unbind_commit, code);
		// The server keeps an empty string once the phone is unbound.
		assertEquals("", server.getPhone(GUEST));
		Intent it = nextStarted(byPhone);
		// The started screen gets type 1 and shows the risk warning tip.
		assertEquals(1, it.getIntExtra("type", -1));
		launch(it);
		assertEquals(app.getString(R.string.jar_risk_warning_content_tip), text(latestDialog(), R.id.jar_txt_tip));

		click(chooser, R.id.jar_dialog_choose_bind_way_eamil);
		EmailUnbindActivity byEmail = launch(nextStarted(choose));
		d = latestDialog();
		assertEquals(app.getString(R.string.jar_already_bind_email) + "\nplayer12*45@example.com",
				text(d, R.id.jar_dialog_unbind_email));
		click(d, R.id.jar_dialog_unbind_send_email);
		// The e-mail screen finishes once the mail is sent, then starts the tip screen.
		waitFor(byEmail::isFinishing);
		launch(nextStarted(byEmail));
		assertEquals(app.getString(R.string.jar_send_unbind_email_success_tip), text(latestDialog(), R.id.jar_txt_tip));
		// The e-mail stays bound until the mailed link is opened.
		assertEquals(EMAIL, server.getEmail(GUEST));
		openMailLink(server.lastMailLink(EMAIL));
		assertEquals("", server.getEmail(GUEST));
	}

	@Test
	public void aCodeThatIsNoNumberIsNoSuccess() throws Exception {
		BaseResult r = new BaseResult();
		// codes holds a string, not a number, so the result is no success.
		r.parseJson(new JSONObject("{\"codes\":\"ok\"}"));
		assertFalse(r.isNewSuccess());
	}

	@Test
	public void startUnbindRefusals() throws Exception {
		switchPhoneChannelOn();
		String token = quickLogin().getStringExtra("token");
		ChooseBindWayActivity choose = openChooser(false);
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_phone);
		// With no phone bound the chooser only toasts and starts nothing.
		assertEquals(app.getString(R.string.jar_unbind_phone), lastToast());
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_eamil);
		assertEquals(app.getString(R.string.jar_unbind_email), lastToast());
		assertNull(shadowOf(choose).getNextStartedActivity());

		// Three mails to the address within ten minutes: the server refuses a fourth.
		post("bindEmail", "token", token, "email", EMAIL);
		openMailLink(server.lastMailLink(EMAIL));
		// Each unbindEmail mails a link that is never opened, so the e-mail stays bound and the
		// chooser still opens the e-mail screen.
		post("unbindEmail", "token", token, "email", EMAIL);
		post("unbindEmail", "token", token, "email", EMAIL);
		choose = openChooser(false);
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_eamil);
		EmailUnbindActivity byEmail = launch(nextStarted(choose));
		click(latestDialog(), R.id.jar_dialog_unbind_send_email);
		waitForToast(R.string.jar_this_email_send_too_much);
		// A refused mail leaves the e-mail screen open.
		assertFalse(byEmail.isFinishing());
	}
}
