/*
 * Password-change screen laid out directly in the activity, with account, old password, new
 * password and confirm fields prefilled from the intent. The commit button runs validateInput and,
 * if it passes, shows a loading dialog and runs AccountApi.modifyPassword on an AsyncTask with the
 * account, the old password and the new password. releaseTask decides whether handleResult sees
 * the outcome; on success it returns RESULT_OK with the account and the new password, then
 * finishes.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.ModifyPasswordResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.DialogHelper;

public class ModifyActivity_old extends BaseActivity {
	private TextView accountView;
	private TextView oldPasswordView;
	private TextView passwordView;
	private TextView confirmView;
	private String account;
	private String oldPassword;
	private String password;
	private String confirmPassword;

	/**
	 * 初始化控件
	 */
	private void initViews(Context context) {
		accountView = ((TextView) findViewById(R.id.com_zzsdk2_et_account));
		oldPasswordView = ((TextView) findViewById(R.id.com_zzsdk2_et_old_password));
		passwordView = ((TextView) findViewById(R.id.com_zzsdk2_et_password));
		confirmView = ((TextView) findViewById(R.id.com_zzsdk2_et_password_confirm));

		findViewById(R.id.com_zzsdk2_bt_commit).setOnClickListener(clickListener);
		findViewById(R.id.com_zzsdk2_bt_title_back).setOnClickListener(clickListener);

	}

	/**
	 * 填充用户选择的账号
	 */
	private void fillFromIntent(Intent intent) {
		// The password extra goes into the old-password field, and only when an account extra is
		// present.
		String account = intent.getStringExtra("account");
		String password = intent.getStringExtra("password");
		if (account != null && account.length() > 0) {
			accountView.setText(account);
			password = (password == null ? "" : password);
			oldPasswordView.setText(password);
		}
	}

	/**
	 * 处理返回结果
	 */
	private void handleResult(BaseResult result) {
		// Called before branching, so it runs for success and failure alike. On success the new
		// password, not the old one, is passed back.
		dismissDialog();
		if (result.isSuccess()) {
			Intent intent = new Intent();
			intent.putExtra("result", result);
			intent.putExtra("account", account);
			intent.putExtra("password", password);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Every failure, including a wrong old password, shows one of two strings chosen by
			// isUsed.
			int strId = result.isUsed()
					? R.string.com_zzsdk2_mod_err : R.string.com_zzsdk2_err_connect;
			showToastRes(strId);
		}
	}

	/**
	 * 校验用户输入
	 */
	private boolean validateInput() {
		// Trimming means a field holding only spaces counts as empty below.
		account = accountView.getText().toString().trim();
		oldPassword = oldPasswordView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		confirmPassword = confirmView.getText().toString().trim();

		int strId = 0;
		View focusView = null;
		// The first failure wins: emptiness of each field in order, then new against confirm, then
		// format checks. For example, new "abc1" with confirm "abc2" skips the format checks and
		// shows com_zzsdk2_err_password_confirm on confirmView.
		if (account.length() == 0) {
			strId = R.string.com_zzsdk2_err_account_empty;
			focusView = accountView;
		} else if (oldPassword.length() == 0) {
			strId = R.string.com_zzsdk2_err_password_empty;
			focusView = oldPasswordView;
		} else if (password.length() == 0) {
			strId = R.string.com_zzsdk2_err_password_empty;
			focusView = passwordView;
		} else if (confirmPassword.length() == 0) {
			strId = R.string.com_zzsdk2_err_password_empty;
			focusView = confirmView;
		} else if (password.equals(confirmPassword)) {
			// Only matching entries reach the format checks, where 0 means pass and anything else
			// is a message id. The confirm value gets no check of its own because it equals the
			// new password.
			strId = ModifyActivity_old.validateAccount(account);
			if (strId != 0) {
				focusView = accountView;
			} else {
				strId = ModifyActivity_old.validatePassword(oldPassword);
				if (strId != 0) {
					focusView = oldPasswordView;
				} else {
					strId = ModifyActivity_old.validatePassword(password);
					if (strId == 0) {
						return true;
					}
					focusView = passwordView;
				}
			}
		} else {
			strId = R.string.com_zzsdk2_err_password_confirm;
			focusView = confirmView;
		}
		showToastRes(strId);
		focusView.requestFocus();
		return false;
	}

	/**
	 * 返回与提交点击
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isThrottled()) {
				return;
			}

			int viewId = v.getId();
			if (viewId != View.NO_ID) {
				if (viewId == R.id.com_zzsdk2_bt_title_back) {
					finish();
				} else if (viewId == R.id.com_zzsdk2_bt_commit) {
					submit();
				}
			}
		}
	};

	/**
	 * 提交请求
	 */
	private void submit() {
		if (!validateInput()) {
			return;
		}
		// createLoadingDialog may return null, and then the request runs with no loading dialog
		// shown.
		Dialog submitDialog = DialogHelper.createLoadingDialog(this, null);
		if (submitDialog != null) {
			showDialog(submitDialog);
		}

		// The params are positional: the AccountApi instance, account, old password, new password.
		// The casts in doInBackground depend on this order.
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
		task.execute(new Object[]{AccountApi.getInstance(getBaseContext()), account,
				oldPassword, password});
		setTask(task);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views, and fillFromIntent writes
		// into those views.
		setContentView(R.layout.com_zzsdk2_modify_pwd);
		initViews(getBaseContext());
		fillFromIntent(getIntent());
	}
}
