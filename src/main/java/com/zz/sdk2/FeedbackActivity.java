/*
 * Shows a dialog that cannot be cancelled, asks for a phone number and an email address, and sends
 * them through AccountApi.submitFeedback on an AsyncTask. The commit button validates the input,
 * shows a loading dialog and starts the task, whose result comes back to handleResult on the UI
 * thread. The skip button, the back key and a successful submit all finish with RESULT_OK, so the
 * caller gets the same code whether or not feedback was sent.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zz.sdk2.result.RegisterResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.DialogHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity {

	private Dialog dialog;

	private EditText countryCodeField;
	private EditText phoneField;
	private EditText emailField;

	/**
	 * validateInput fills these from the trimmed field text, commit passes them to the task as
	 * parameters, and clearViews sets them to null.
	 */
	private String phone;
	private String email;

	private Button commitButton;
	private Button skipButton;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.com_zzsdk2_dl_feedback_bt_commit) {
				commit();

			} else if (id == R.id.com_zzsdk2_dl_feedback_bt_skip) {
				skip();

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initViews, which looks up every view inside dialog.
		showDialog();

		initViews(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The dialog belongs to this activity's window, so it is dismissed here before clearViews
		// drops the view and listener references.
		dialog.dismiss();
		clearViews();
	}

	private void initViews(Context ctx) {
		countryCodeField = (EditText) dialog
				.findViewById(R.id.com_zzsdk2_dl_feedback_ed_ic_phone);
		phoneField = (EditText) dialog
				.findViewById(R.id.com_zzsdk2_dl_feedback_et_phone);
		emailField = (EditText) dialog
				.findViewById(R.id.com_zzsdk2_dl_feedback_et_emailAddress);

		commitButton = (Button) dialog
				.findViewById(R.id.com_zzsdk2_dl_feedback_bt_commit);
		skipButton = (Button) dialog
				.findViewById(R.id.com_zzsdk2_dl_feedback_bt_skip);

		countryCodeField.setText("+86");

		// The watcher reformats the number while the user types, so the text read back can hold
		// separators as well as digits.
		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		commitButton.setOnClickListener(clickListener);
		skipButton.setOnClickListener(clickListener);
	}

	private void clearViews() {
		countryCodeField = null;
		phoneField = null;
		emailField = null;

		email = null;
		phone = null;

		commitButton = null;

		clickListener = null;
	}

	private void showDialog() {
		dialog = new Dialog(this);
		Window dialogWindow = dialog.getWindow();

		// requestWindowFeature has to come before any content is added, so it runs before
		// setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogWindow.setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);

		dialog.show();

		dialog.setContentView(R.layout.com_zzsdk2_feedback_dl);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's text fields bring up the soft keyboard.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		// With cancel disabled, back no longer closes the dialog by itself; the key listener turns
		// a back press into skip.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only ACTION_DOWN is acted on, so one press calls skip once; returning false
				// leaves the event unconsumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {

					skip();
				}
				return false;
			}
		});
	}

	/**
	 * Stops at the first failure, shows it as a toast and focuses the offending view, checking in
	 * this order: the consent box (only when its panel is visible), empty phone, empty email, then
	 * an email that isValidEmail rejects.
	 */
	private boolean validateInput() {

		int errMsgId = 0;
		EditText et = null;

		if (View.VISIBLE == getViewVisibility(dialog,
				R.id.com_zzsdk2_dl_panel_consent, View.GONE)) {
			CheckBox cb = (CheckBox) dialog
					.findViewById(R.id.com_zzsdk2_dl_cb_consent);
			if (!cb.isChecked()) {
				errMsgId = R.string.com_zzsdk2_reg_err_consent;
				showToastRes(errMsgId);
				cb.requestFocus();

				return false;
			}

		}

		String countryCode = countryCodeField.getText().toString().trim();

		phone = phoneField.getText().toString().trim();
		email = emailField.getText().toString().trim();

		if (phone.length() == 0) {
			errMsgId = R.string.com_zzsdk2_err_feedback_empty_Phone;
			et = phoneField;
		} else if (email.length() == 0) {
			errMsgId = R.string.com_zzsdk2_err_feedback_empty_email;
			et = emailField;

		} else if (!isValidEmail(email)) {

			errMsgId = R.string.com_zzsdk2_err_feedback_email_bad;
			et = emailField;

		}

		// Every branch that sets errMsgId also sets et, so et is non-null whenever this check
		// passes.
		if (errMsgId != 0) {
			showToastRes(errMsgId);

			et.requestFocus();

			return false;
		}

		return true;
	}

	private void commit() {

		if (!validateInput()) {
			return;
		}

		// The loading dialog is registered only if DialogHelper returns one; handleResult removes
		// it through dismissDialog.
		Dialog dl = DialogHelper.createLoadingDialog(this, null);
		if (dl != null) {
			showDialog(dl);
		}

		// The task gets its inputs as an Object array in the order passed to execute: the
		// AccountApi, the phone, the email.
		AsyncTask task = new AsyncTask() {

			@Override
			protected RegisterResult doInBackground(Object... params) {
				final AccountApi api = (AccountApi) params[0];

				return api.submitFeedback((String) params[1],
						(String) params[2]);
			}

			// The outcome reaches the activity only when releaseTask(this) returns true.
			protected void handleResult(RegisterResult res) {
				if (releaseTask(this)) {
					FeedbackActivity.this.handleResult(res);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object result) {
				handleResult((RegisterResult) result);
			}
		};

		task.execute(AccountApi.getInstance(getBaseContext()), phone, email);

		setTask(task);

	}

	private void skip() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Checked in order: success finishes with RESULT_OK, an unused result means a connection
	 * error, a non-null error code shows its description, and otherwise code number 2 picks the
	 * account-exists message and any other number the generic error.
	 */
	private void handleResult(final RegisterResult rs) {

		dismissDialog();

		if (rs.isSuccess()) {

			setResult(RESULT_OK);
			finish();
		} else if (!rs.isUsed()) {
			showToastRes(R.string.com_zzsdk2_err_connect);
		} else if (rs.getErrCode() != null) {
			showToast(getString(R.string.com_zzsdk2_reg_err_desc,
					rs.getErrDesc()));
		} else {
			final int codeNumber = rs.getCodeNumber();
			final int errMsgId = codeNumber == 2 ? R.string.com_zzsdk2_reg_err_account_exist
					: R.string.com_zzsdk2_reg_err;
			showToastRes(errMsgId);
		}
	}

	public boolean isValidEmail(String email) {
		if (email == null || "".equals(email)) {

			return false;

		}

		Pattern pattern = Pattern.compile("^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");

		Matcher m = pattern.matcher(email);

		return m.matches();
	}
}
