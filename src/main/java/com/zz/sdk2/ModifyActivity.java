/*
 * Shows a password-change form inside a non-cancelable dialog over the activity, prefilled from
 * the launching intent's extras. onCreate builds the dialog first, then looks up its views, then
 * fills them. The confirm button runs validateInput, and only if it passes does it start an
 * AsyncTask that calls AccountApi.modifyPassword with the account and both password fields. The
 * task's outcome reaches handleResult only when releaseTask accepts it. On success the activity
 * returns RESULT_OK with the account and the confirm field's text, then finishes.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.ModifyPasswordResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.PasswordEditText;

public class ModifyActivity extends BaseActivity implements View.OnClickListener {
	private EditTextWithDel phoneEdit;
	private PasswordEditText passwordEdit;
	private PasswordEditText confirmEdit;
	private CheckBox observePasswordCheck;
	private CheckBox observeConfirmCheck;
	/**
	 * Trimmed copies of the three fields, written by validateInput and read later by startModify
	 * and handleResult, so they hold the values from the last validateInput call.
	 */
	private String account;
	private String password;
	private String confirmPassword;

	/**
	 * Holds the whole form; every view lookup goes through this dialog, not through the activity's
	 * own content view.
	 */
	private Dialog dialog;

	/**
	 * 初始化控件
	 */
	private void initViews(Context context) {
		phoneEdit = (EditTextWithDel) dialog.findViewById(R.id.jar_dialog_modify_password_et_phone_number);
		passwordEdit = (PasswordEditText) dialog.findViewById(R.id.jar_dialog_modify_password_et_password);
		confirmEdit = (PasswordEditText) dialog.findViewById(R.id.jar_dialog_modify_password_et_password_confirm);
		observePasswordCheck = (CheckBox) dialog.findViewById(R.id.jar_dialog_modify_password_cb_observe_password);
		observeConfirmCheck = (CheckBox) dialog.findViewById(R.id.jar_dialog_modify_password_cb_observe_password_confirm);

		observeConfirmCheck.setOnClickListener(this);
		observePasswordCheck.setOnClickListener(this);

		// Both fields start masked (TYPE_CLASS_TEXT plus the password variation); onClick switches
		// each one between this and plain text.
		passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		confirmEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		dialog.findViewById(R.id.jar_dialog_modify_password_btn_confirm).setOnClickListener(this);
		dialog.findViewById(R.id.jar_dialog_modify_password_fl_return).setOnClickListener(this);

	}

	/**
	 * 填充用户选择的账号
	 */
	private void fillFromIntent(Intent intent) {
		String account = intent.getStringExtra("account");
		// A missing or empty account extra falls back to the phone_number extra.
		if (account == null || "".equals(account)) {
			account = intent.getStringExtra("phone_number");
		}
		String password = intent.getStringExtra("password");

		// The password field is prefilled only when some account was found, and a missing password
		// extra becomes an empty string.
		if (account != null && account.length() > 0) {
			phoneEdit.setText(account);
			password = (password == null ? "" : password);
			passwordEdit.setText(password);
		}
	}

	/**
	 * 处理返回结果
	 */
	private void handleResult(BaseResult result) {
		// Called before branching, so it runs for success and failure alike.
		dismissDialog();
		if (result.isSuccess()) {
			// The cache sync runs on its own thread and is not awaited; the result is set and the
			// activity finishes without waiting for it.
			new Thread("sync-cache") {
				@Override
				public void run() {
					AccountApi.getInstance(getBaseContext()).syncCache();
				}
			}.start();
			Intent intent = new Intent();
			intent.putExtra("result", result);
			intent.putExtra("account", account);
			// The password passed back is the confirm field's text, which validateInput requires
			// to differ from the password field.
			intent.putExtra("password", confirmPassword);
			setResult(RESULT_OK, intent);
			showToast(getResources().getString(R.string.jar_modify_password_succeed));
			finish();
		} else {
			// Error code 2 gets its own message; any other failure shows one of two strings,
			// chosen by isUsed.
			if (result.getCodeNumber() == 2) {
				showToast(getResources().getString(R.string.jar_input_right_old_pwd));
			} else {
				int strId = result.isUsed()
						? R.string.com_zzsdk2_mod_err : R.string.com_zzsdk2_err_connect;
				showToastRes(strId);
			}
		}
	}

	/**
	 * 校验用户输入
	 */
	private boolean validateInput() {
		// Trimming means a field holding only spaces counts as empty below.
		account = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		confirmPassword = confirmEdit.getText().toString().trim();

		int strId = 0;
		View focusView = null;
		// Checks run in order and stop at the first failure, which sets both a message id and the
		// field to focus. For example, a filled account with an empty password field gives
		// com_zzsdk2_err_password_empty and focuses passwordEdit.
		if (account.length() == 0) {
			strId = R.string.com_zzsdk2_err_account_empty;
			focusView = phoneEdit;
		} else if (password.length() == 0) {
			strId = R.string.com_zzsdk2_err_password_empty;
			focusView = passwordEdit;
		} else if (confirmPassword.length() == 0) {
			strId = R.string.com_zzsdk2_err_password_empty;
			focusView = confirmEdit;
		} else if (confirmPassword.equals(password)) {
			strId = R.string.com_zzsdk2_err_two_password_is_same;
			focusView = confirmEdit;
		} else {
			// validateAccount and validatePassword return 0 when the value passes, else a message
			// id; the password field is checked with the extra argument 45 and the confirm field
			// without it.
			strId = ModifyActivity.validateAccount(account);
			if (strId != 0) {
				focusView = phoneEdit;
			} else {
				strId = ModifyActivity.validatePassword(password, 45);
				if (strId != 0) {
					focusView = passwordEdit;
				} else {
					strId = ModifyActivity.validatePassword(confirmPassword);
					if (strId == 0) {
						return true;
					}
					focusView = confirmEdit;
				}
			}
		}

		// Every failing branch above assigned focusView, so it is non-null here.
		showToastRes(strId);
		focusView.requestFocus();
		return false;
	}

	/**
	 * 加载自定义弹窗布局
	 */
	private void createDialog() {
		dialog = new Dialog(this);
		// A window feature has to be requested before content is set, so this comes before
		// setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
		dialog.show();

		dialog.setContentView(R.layout.com_zzsdk2_dialog_modify_password);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard be used with the form's text
		// fields.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Because the dialog is not cancelable, back is handled by the key listener, which
		// finishes the whole activity; returning false leaves the key event unconsumed.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					finish();
				}
				return false;
			}
		});

	}

	/**
	 * 提交请求
	 */
	private void startModify() {
		// Invalid input has already shown its message and focused a field, so nothing is sent.
		if (!validateInput()) {
			return;
		}
		LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_in_modify_password));
		loadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
			@Override
			public void onCancel() {
				cancelPendingWork();
			}
		});
		loadingDialog.show();
		showDialog(loadingDialog);
		// The params array is positional: the AccountApi instance, then account, password and
		// confirmPassword. The casts in doInBackground depend on the array built at execute.
		AsyncTask task = new AsyncTask() {
			@Override
			protected ModifyPasswordResult doInBackground(Object... params) {
				return ((AccountApi) params[0]).modifyPassword((String) params[1],
						(String) params[2], (String) params[3]);
			}

			protected void handleBackgroundResult(ModifyPasswordResult result) {
				// handleResult runs only when releaseTask returns true for this task.
				if (releaseTask(this)) {
					handleResult(result);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				handleBackgroundResult((ModifyPasswordResult) result);
			}
		};
		task.execute(new Object[] { AccountApi.getInstance(getBaseContext()), account,
				password, confirmPassword });
		setTask(task);
	}

	@Override
	public void onClick(View v) {
		// While isThrottled returns true, every click is dropped, including the checkbox toggles.
		if (isThrottled()) {
			return;
		}

		int viewId = v.getId();
		if (viewId == View.NO_ID) {
			return;
		}
		if (viewId == R.id.jar_dialog_modify_password_fl_return) {
			finish();
			return;
		}

		// A checked box means plain text and an unchecked one adds the password variation. For
		// example, unchecking observePasswordCheck sets TYPE_CLASS_TEXT |
		// TYPE_TEXT_VARIATION_PASSWORD on passwordEdit. The confirm button leaves editText null,
		// so no input type changes.
		int type = InputType.TYPE_CLASS_TEXT;
		EditText editText = null;
		if (viewId == R.id.jar_dialog_modify_password_cb_observe_password_confirm) {
			editText = confirmEdit;
			if (!observeConfirmCheck.isChecked()) {
				type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		} else if (viewId == R.id.jar_dialog_modify_password_cb_observe_password) {
			editText = passwordEdit;
			if (!observePasswordCheck.isChecked()) {
				type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		} else if (viewId == R.id.jar_dialog_modify_password_btn_confirm) {
			startModify();
		}
		if (null != editText) {
			editText.setInputType(type);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog must exist with its layout before initViews looks up views in it, and
		// fillFromIntent writes into those views.
		createDialog();
		initViews(getBaseContext());
		fillFromIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed with the activity so its window does not outlive it.
		dialog.dismiss();
	}
}
