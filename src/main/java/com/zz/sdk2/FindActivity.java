/*
 * Shows a dialog where the user enters a new password twice, then submits it on a ThreadPool
 * worker and handles the reply on the UI thread. The intent's "type" extra selects the path: type
 * 1 calls ApiClient.updatePassword for the intent's "email" account, and any other value calls
 * AccountApi.resetPassword with the token, phone and region extras that the verification screen
 * supplies. On success both paths put the password and account into a result intent, return it
 * with RESULT_OK, send it as an ordered broadcast inside this package, and finish this screen
 * along with three earlier screens of the recovery flow.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ThreadPool;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.PasswordEditText;

public class FindActivity extends BaseActivity implements View.OnClickListener {
	private PasswordEditText newPasswordField;
	private PasswordEditText confirmPasswordField;
	private CheckBox showPasswordCheckBox;

	private Dialog dialog;

	private String password;
	private String email;
	private SDKConfig sdkConfig;
	private int type;

	/**
	 * setPackage limits delivery to receivers in this application, and the ordered broadcast lets
	 * those receivers run one after another.
	 */
	private void sendResultBroadcast(Intent intent) {
		intent.setAction("com.zz.sdk2.FindActivity");
		intent.setPackage(getPackageName());
		sendOrderedBroadcast(intent, null);
	}

	/**
	 * Code number 0 is success; 2 shows a verification-code error, 4 a too-frequent-request
	 * message, and any other number a failure message chosen by type.
	 */
	private void handleResult(RegisterResult2 rs) {

		dismissDialog();
		int codeNumber = rs.getCodeNumber();
		if (codeNumber == 0) {

			Intent data = new Intent();
			data.putExtra("password", password);
			data.putExtra("account", rs.account);

			setResult(RESULT_OK, data);
			sendResultBroadcast(data);
			finish();

			// After this screen finishes, the earlier recovery screens are closed too, so the
			// result lands back on whatever started the flow.
			finishScreensOf(EmailAddressInputActivity.class);
			finishScreensOf(ChooseBindWayActivity.class);
			finishScreensOf(ResetToInputAccountActivity.class);
		} else if (codeNumber == 2) {

			showToastRes(R.string.jar_verify_verification_code_error);
			Logger.e("FindActivity, error code: " + codeNumber);

		} else if (codeNumber == 4) {
			showToastRes(R.string.jar_frequently_request);
			Logger.e("FindActivity, error code: " + codeNumber);
		} else {
			if (type == 1) {
				showToastRes(R.string.jar_update_pwd_fail);
			} else {
				showToastRes(R.string.jar_find_fail);
			}
			Logger.e("FindActivity, error code: " + codeNumber);
		}
	}

	/**
	 * Used for type 1. The loading dialog is created locally and dismissed directly on the UI
	 * thread, not through dismissDialog.
	 */
	private void resetPassword(final String account, final String password) {

		final LoadingDialog loadingDialog = new LoadingDialog(this, getResources()
				.getString(R.string.jar_in_reset_password));
		loadingDialog.show();
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				final RegisterResult2 result = ApiClient.getInstance(getBaseContext())
						.updatePassword(account, password);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();

						// A null result and a result that is not isNewSuccess both produce the
						// same failure toast.
						if (result != null && result.isNewSuccess()) {

							Intent data = new Intent();
							data.putExtra("password", password);
							data.putExtra("account", result.account);

							setResult(RESULT_OK, data);
							sendResultBroadcast(data);
							finish();

							finishScreensOf(EmailAddressInputActivity.class);
							finishScreensOf(ChooseBindWayActivity.class);
							finishScreensOf(ResetToInputAccountActivity.class);
						} else {

							showToast(getResources().getString(
									R.string.jar_find_fail));
						}
					}
				});
			}
		});
	}

	/**
	 * Needs sdkConfig and a dialog with its content already set, which onCreate provides before
	 * calling this.
	 */
	private void bindViews() {

		newPasswordField = (PasswordEditText) dialog
				.findViewById(R.id.jar_dialog_find_password_et_password);
		confirmPasswordField = (PasswordEditText) dialog
				.findViewById(R.id.jar_dialog_find_password_reinput_et_password);

		showPasswordCheckBox = (CheckBox) dialog
				.findViewById(R.id.jar_dialog_find_password_cb_observe_password);
		showPasswordCheckBox.setOnClickListener(this);

		((TextView) dialog
				.findViewById(R.id.jar_dialog_customer_service_tv_phone))
				.setText(sdkConfig.getHotLine(this));
		((TextView) dialog
				.findViewById(R.id.jar_dialog_customer_service_tv_email))
				.setText(sdkConfig.getServerEmail(this));

		dialog.findViewById(R.id.jar_dialog_customer_service_email)
				.setOnClickListener(this);
		dialog.findViewById(R.id.jar_dialog_customer_service_phone)
				.setOnClickListener(this);

		dialog.findViewById(R.id.jar_dialog_find_password_fl_return)
				.setOnClickListener(this);
		dialog.findViewById(R.id.jar_dialog_find_password_btn_confirm)
				.setOnClickListener(this);

		// Both fields start masked; the checkbox handler in onClick later changes only
		// newPasswordField.
		newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

	}

	private void showDialog() {
		dialog = new Dialog(this);
		Window dialogWindow = dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogWindow.setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);

		dialog.show();
		dialog.setContentView(R.layout.com_zzsdk2_dialog_find_password);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the password fields bring up the soft keyboard.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				return false;
			}
		});

	}

	private void submitReset() {
		// These extras come from the verification screen that starts this one; they feed
		// resetPassword in the order region, phone, password, token.
		final String token = getIntent().getStringExtra("intent_token");
		final String phone = getIntent().getStringExtra("intent_tel");
		final String region = getIntent().getStringExtra("intent_region");
		password = newPasswordField.getText().toString().trim();
		String confirm = confirmPasswordField.getText().toString().trim();

		int errId = BaseActivity.validatePassword(password);
		if (errId != 0) {
			showToastRes(errId);
			return;
		}

		if (!confirm.equals(password)) {
			showToast(getResources().getString(
					R.string.jar_not_equals_two_password));
			return;
		}

		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				final RegisterResult2 result = AccountApi.getInstance(getBaseContext())
						.resetPassword(region, phone, password, token);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A null result skips handleResult, so in that case neither dismissDialog
						// nor any message runs.
						if (result != null) {
							handleResult(result);
						}
					}
				});
			}
		});

		LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(
				R.string.jar_in_reset_password));
		loadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
			@Override
			public void onCancel() {
				// Cancelling the loading dialog calls cancelPendingWork from the base activity.
				cancelPendingWork();
			}
		});

		loadingDialog.show();
		showDialog(loadingDialog);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case View.NO_ID:

			break;
		case R.id.jar_dialog_customer_service_email:
			// The legacy text ClipboardManager takes the support email as plain text.
			ToastUtil.showToast(FindActivity.this, R.string.jar_copy_text);
			((ClipboardManager) FindActivity.this
					.getSystemService(Context.CLIPBOARD_SERVICE)).setText(sdkConfig.getServerEmail(FindActivity.this));

			break;
		case R.id.jar_dialog_customer_service_phone:
			// ACTION_DIAL opens the dialer with the hotline filled in but does not place the call.
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sdkConfig.getHotLine(FindActivity.this)));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phoneIntent);

			break;
		case R.id.jar_dialog_find_password_btn_confirm:
			password = newPasswordField.getText().toString().trim();
			String confirm = confirmPasswordField.getText().toString().trim();
			// Checks run in order and stop at the first failure: either field empty, then
			// validatePassword (a nonzero return is the message resource), then a mismatch; for
			// example "abc123" against "abc124" shows the mismatch toast.
			if ("".equals(confirm) || "".equals(password)) {
				showToast(getResources().getString(
						R.string.com_zzsdk2_err_password_empty));
				return;
			}

			int errId = BaseActivity.validatePassword(password);
			if (errId != 0) {
				showToastRes(errId);
				return;
			}

			if (!confirm.equals(password)) {
				showToast(getResources().getString(
						R.string.jar_not_equals_two_password));
				return;
			}

			if (type == 1) {
				resetPassword(email, password);
			} else {
				submitReset();
			}

			break;
		case R.id.jar_dialog_find_password_cb_observe_password:
			// Plain TYPE_CLASS_TEXT shows the characters, while adding the password variation
			// masks them again.
			newPasswordField
					.setInputType(showPasswordCheckBox.isChecked() ? InputType.TYPE_CLASS_TEXT
							: InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			break;
		case R.id.jar_dialog_find_password_fl_return:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// sdkConfig must be set before bindViews reads the hotline and support email from it.
		sdkConfig = SDKManager.getInstance(getBaseContext()).getConfig();

		type = getIntent().getIntExtra("type", 0);
		email = getIntent().getStringExtra("email");
		showDialog();

		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
}
