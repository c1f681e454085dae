/*
 * Covers startBind end to end against the server. Binding a phone by SMS code reports to the bind
 * listener, and a second phone bind is then refused. Binding an e-mail first goes through local
 * format checks and a refusal for an address another account holds, and the e-mail stays unbound
 * until the mailed link is opened. The last test checks the refusals for no login, for third-party
 * login mode and for a token the server rejects.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** startBind, binding a phone or an e-mail, and the refusals. */
public class BindTest extends BindFlowTestCase {

	@Test
	public void startBindBindsAPhoneAndTellsTheBindListener() {
		List<Intent> binds = new ArrayList<Intent>();
		switchPhoneChannelOn();
		// Collects each bind result Intent so its count and extras can be checked below.
		sdk().setOnBindStateListener(binds::add);
		String token = quickLogin().getStringExtra("token");
		ChooseBindWayActivity choose = openChooser(true);
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.jar_dialog_choose_bind_way_phone).getVisibility());
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_phone);
		Intent it = nextStarted(choose);
		assertEquals(token, it.getStringExtra("result_code"));
		BindPhoneActivity bind = launch(it);
		Dialog d = latestDialog();

		pickHongKong(bind, d);
		type(d, R.id.jar_dialog_et_phone_number, "51234567");
		click(d, R.id.jar_dialog_bind_phone_btn_code);
		// The code is sent in the background, so the test waits until the server has recorded one
		// for this number.
		waitFor(() -> server.lastSmsCode("51234567") != null);
		String code = server.lastSmsCode("51234567");

		enterWrongThenRightCode(bind, d, R.id.jar_dialog_bind_phone_et_code, R.id.jar_dialog_bind_phone_btn_login, code);
		assertEquals(app.getString(R.string.jar_bind_success), lastToast());
		assertEquals("51234567", server.getPhone(GUEST));
		assertTrue(choose.isFinishing());
		assertEquals(1, binds.size());
		// After a phone bind the listener gets state 0 and state_tel 1; -9 only flags a missing
		// extra.
		assertEquals(0, binds.get(0).getIntExtra("state", -9));
		assertEquals(1, binds.get(0).getIntExtra("state_tel", -9));

		choose = openChooser(true);
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_phone);
		// The second attempt is refused by a toast on the chooser and starts no screen.
		assertEquals(app.getString(R.string.jar_already_bind_phone_tip), lastToast());
		assertNull(shadowOf(choose).getNextStartedActivity());
	}

	@Test
	public void startBindBindsAnEmailThroughTheMailedLink() throws Exception {
		quickLogin();
		// Another account has already bound taken@example.com.
		String other = post("register", "account", "other", "password", "secret1").getString("token");
		post("bindEmail", "token", other, "email", "taken@example.com");
		openMailLink(server.lastMailLink("taken@example.com"));
		ChooseBindWayActivity choose = openChooser(true);
		click(latestDialog(), R.id.jar_dialog_choose_bind_way_eamil);
		EmailAddressInputActivity input = launch(nextStarted(choose));
		Dialog d = latestDialog();
		assertEquals(app.getString(R.string.jar_bind_account_email), text(d, R.id.jar_dialog_bind_unbind_title));
		EditText edit = (EditText) d.findViewById(R.id.jar_dialog_bind_edit_email);

		edit.setText("player@example");
		click(d, R.id.jar_dialog_txt_send_email);
		// An address with no dot after the @ is refused by a toast at once, without a server round
		// trip.
		assertEquals(app.getString(R.string.jar_input_eorr_email_tip), lastToast());
		edit.setText("taken@example.com");
		click(d, R.id.jar_dialog_txt_send_email);
		// The taken address passes the local check and is refused by the server, so the test waits
		// for that toast.
		waitForToast(R.string.jar_email_already_bind);
		// Leaving the field tells whether the address looks right: dots and subdomains are fine.
		edit.setText("first.last@mail.example.com");
		edit.getOnFocusChangeListener().onFocusChange(edit, false);
		// The focus listener is called directly, as on losing focus; a valid address gets a toast
		// whose view is an ImageView.
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
		edit.setText("player@example.com");
		click(d, R.id.jar_dialog_txt_send_email);
		waitFor(input::isFinishing);
		Intent it = nextStarted(input);
		// The next screen, with type 2, shows the sent-mail tip.
		assertEquals(2, it.getIntExtra("type", -1));
		launch(it);
		assertEquals(app.getString(R.string.jar_send_bind_email_success_tip), text(latestDialog(), R.id.jar_txt_tip));
		// Until the link is opened, the account's e-mail stays empty.
		assertEquals("", server.getEmail(GUEST));
		openMailLink(server.lastMailLink("player@example.com"));
		assertEquals("player@example.com", server.getEmail(GUEST));
	}

	@Test
	public void startBindAndUnbindRefusals() {
		// With no login, the loader finishes at once with the need-login toast.
		sdk().startBind();
		LoadUserInfoActivity loader = launch(nextStarted());
		assertTrue(loader.isFinishing());
		assertEquals(app.getString(R.string.jar_need_login), lastToast());

		// Third-party login mode makes both calls refuse by toast and start nothing. The finally
		// resets the static flag so later tests are unaffected.
		ZZSDKConfig.setLoginTypeThrid(true);
		try {
			sdk().startBind("any");
			assertEquals(app.getString(R.string.jar_the_account_not_bind), lastToast());
			sdk().startUnbind("any");
			assertEquals(app.getString(R.string.jar_the_account_not_unbind), lastToast());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			ZZSDKConfig.setLoginTypeThrid(false);
		}

		// A token the server no longer knows: its answer is shown and the flow ends.
		sdk().startBind("expired");
		loader = launch(nextStarted());
		waitFor(loader::isFinishing);
		// The server's own message text is what the toast shows.
		assertEquals("invalid token", lastToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
