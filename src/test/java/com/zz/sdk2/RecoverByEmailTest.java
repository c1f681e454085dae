/*
 * Walks recovery by e-mail through the real screens, starting from the account dialog's forget
 * button, and checks the type extra each screen hands to the next. The reset goes on only after
 * the mail link is opened on the test server. The flow ends with the account dialog refilled with
 * the new password. The second test launches the e-mail screens directly to check the toasts for
 * no reset mail, an unbound address and too many mails.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;

/** Recovery by e-mail: ChooseBindWay (2), EmailAddressInput (1), EmailSendSuccess (5), the mail link, Find (1). */
public class RecoverByEmailTest extends PasswordFlowTestCase {
	private static final String EMAIL = "p2@mail.example";

	@Test
	public void recoveryByEmailSetsTheNewPasswordOnceTheLinkIsOpened() throws Exception {
		// Both phone switches are on so the choose screen shows its phone button, but the account
		// has no phone, so tapping that button only shows a toast.
		sdk().getConfig().setPhoneChannel(true);
		sdk().getConfig().setPhoneCode(true);
		bind("player02", "oldpass1", null, EMAIL);
		ResetToInputAccountActivity reset = forgetPassword("player02");
		ChooseBindWayActivity choose = launch(waitForStarted(reset));
		Dialog d = latestDialog();
		tap(d, R.id.jar_dialog_choose_bind_way_phone);
		assertEquals(app.getString(R.string.jar_unbind_phone), lastToast());
		tap(d, R.id.jar_dialog_choose_bind_way_eamil);

		Intent it = nextStarted(choose);
		assertEquals(1, it.getIntExtra("type", -1));
		EmailAddressInputActivity input = launch(it);
		d = latestDialog();
		assertEquals("Bound e-mail: " + EMAIL, text(d, R.id.com_zzsdk2_bind_email));
		tap(d, R.id.jar_dialog_txt_send_email);

		it = waitForStarted(input);
		// The address screen closes itself once the mail is sent.
		assertTrue(input.isFinishing());
		assertEquals(5, it.getIntExtra("type", -1));
		EmailSendSuccessActivity sent = launch(it);
		d = latestDialog();
		tap(d, R.id.jar_dialog_commit_email);
		// Confirming before the link is opened is refused, and after openMailLink the same tap
		// goes on to FindActivity.
		waitForToast(R.string.jar_not_complate_email_link_check);
		openMailLink(server.lastMailLink(EMAIL));
		tap(d, R.id.jar_dialog_commit_email);

		it = waitForStarted(sent);
		assertEquals(1, it.getIntExtra("type", -1));
		FindActivity find = launch(it);
		setNewPassword(find, "player02");
		// Setting the new password closes the whole chain of recovery screens back to the account
		// dialog, which now shows the account and its new password.
		assertTrue(sent.isFinishing());
		assertTrue(choose.isFinishing());
		assertTrue(reset.isFinishing());
		assertEquals("player02", text(accountDialog, R.id.jar_dialog_login_et_user));
		assertEquals("newpass2", text(accountDialog, R.id.jar_dialog_login_et_password));
	}

	@Test
	public void noResetMailUnknownAddressAndTooManyMailsAreTold() throws Exception {
		bind("player02", "oldpass1", null, EMAIL);
		// No reset mail has been sent for this address yet, so confirming finds no account to
		// reset.
		launch(new Intent(app, EmailSendSuccessActivity.class).putExtra("type", 5).putExtra("email", EMAIL));
		tap(latestDialog(), R.id.jar_dialog_commit_email);
		waitForToast(R.string.jar_not_found_account);

		launch(new Intent(app, EmailAddressInputActivity.class).putExtra("type", 1).putExtra("email", "nobody@mail.example"));
		tap(latestDialog(), R.id.jar_dialog_txt_send_email);
		waitForToast(R.string.jar_this_email_not_bind_account);

		// The bind mail and two reset mails make three to this address within ten minutes.
		post("sendResetPasswordEmail", "email", EMAIL);
		post("sendResetPasswordEmail", "email", EMAIL);
		// The third mail within the window is refused from the screen with its own toast.
		launch(new Intent(app, EmailAddressInputActivity.class).putExtra("type", 1).putExtra("email", EMAIL));
		tap(latestDialog(), R.id.jar_dialog_txt_send_email);
		waitForToast(R.string.jar_this_email_send_too_much);
	}
}
