/*
 * Shows a non-cancelable dialog that lets a user unbind the phone number from the account passed
 * in as a serialized UserInfo extra. onCreate shows the dialog and then wires up its views. The
 * get-code button asks InputChecker to send a code for the bound phone. The commit button sends
 * the typed code and the login name to ApiClient.unbindPhone on a background task. On success the
 * activity closes and opens EmailSendSuccessActivity; otherwise a toast explains the failure.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.UserInfo;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.util.InputChecker;
import com.zz.sdk2.widget.PasswordEditText;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

public class UnbindByPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Holds the whole UI, since the activity itself sets no layout. onDestroy dismisses it.
	 */
	Dialog unbindDialog;
	PasswordEditText codeEdit;
	FancyButton codeButton;
	TextView phoneLabel;
	/**
	 * Read from the "userInfo" extra. Its phone and loginName feed the label, the code request and
	 * the unbind call.
	 */
	UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
		// The dialog must be shown and its layout set first, because initViews looks up every view
		// on unbindDialog.
		showUnbindDialog();
		initViews();
	}

	private void initViews() {
		phoneLabel = (TextView) unbindDialog.findViewById(R.id.jar_dialog_unbind_phone);
		// The try means a null userInfo or a missing label view leaves the label unset instead of
		// ending onCreate.
		try {
			if (userInfo.phone != null && !"".equals(userInfo.phone)) {
				// mask the middle digits of the bound phone number
				String maskedPhone = userInfo.phone.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*");
				phoneLabel.setText(getResources().getString(R.string.jar_already_bind_phone_num)+maskedPhone);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		unbindDialog.findViewById(R.id.jar_dialog_unbind_by_phone_back).setOnClickListener(this);
		unbindDialog.findViewById(R.id.jar_dialog_unbind_phone).setOnClickListener(this);
		codeButton = (FancyButton) unbindDialog.findViewById(R.id.jar_dialog_unbind_get_code);
		codeEdit = (PasswordEditText) unbindDialog.findViewById(R.id.jar_dialog_bind_edit_code);
		codeButton.setOnClickListener(this);
		unbindDialog.findViewById(R.id.jar_dialog_unbind_commit).setOnClickListener(this);
	}

	private void showUnbindDialog() {
		unbindDialog = new Dialog(this);
		unbindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		unbindDialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
		unbindDialog.show();
		unbindDialog.setContentView(R.layout.com_zzsdk2_dialog_unbind_by_phone);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the code field inside
		// the dialog.
		unbindDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Back does not dismiss the dialog by itself. Instead the key listener below finishes the
		// activity, and onDestroy then dismisses the dialog.
		unbindDialog.setCancelable(false);
		unbindDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK)
					UnbindByPhoneActivity.this.finish();
				// Returning false leaves the key event unconsumed, even after finish has been
				// called.
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.jar_dialog_unbind_by_phone_back) {
			this.finish();
		}  else if (id == R.id.jar_dialog_unbind_get_code) {
			InputChecker.sendUnbindCode(this, codeButton, ToastUtil.getProjectId(this),ToastUtil.getDeviceId(this), userInfo.phone, ToastUtil.getServerId(this), userInfo.loginName);
		}  else if (id == R.id.jar_dialog_unbind_commit) {
			// Whitespace-only input trims to empty and stops at the check below with a toast,
			// before any request is made.
			final String code = codeEdit.getText().toString().trim();
			if(code == null || "".equals(code)){
				showToast(getResources().getString(R.string.jar_hint_please_input_verification_code));
				return;
			}
			// Shown before the request and dismissed first thing in handleUnbindResult, on
			// success, on failure and on a null result.
			final LoadingDialog loadingDialog = new LoadingDialog(this,getResources().getString(R.string.jar_loading_tip));
			loadingDialog.show();
			AsyncTask<Object, Object, BaseResult> task = new AsyncTask<Object, Object, BaseResult>(){
				@Override
				protected BaseResult doInBackground(Object... params) {
					return ApiClient.getInstance(getBaseContext()).unbindPhone(code, userInfo.loginName);
				}
				// Runs on the main thread through onPostExecute. A null result only closes the
				// loading dialog and shows no message.
				protected void handleUnbindResult(BaseResult result) {
					loadingDialog.dismiss();
					if(result==null)
						return;
					if (result.isNewSuccess()) {
						// Finishing before startActivity removes this screen, so the success
						// screen, opened with type 1, takes its place.
						UnbindByPhoneActivity.this.finish();
                        Intent intent = new Intent(getBaseContext(), EmailSendSuccessActivity.class);
                        intent.putExtra("type", 1);
                        UnbindByPhoneActivity.this.startActivity(intent);
					} else {
						// Result code 3 gets the wrong-verification-code message; every other
						// failure gets the generic unbind-failed text.
						showToast(result.getCodeNumber() == 3 ?  UnbindByPhoneActivity.this.getResources().getString(R.string.jar_verify_verification_code_error)  : UnbindByPhoneActivity.this .getResources().getString(R.string.jar_unbind__failed));
					}
				};
				@Override
				protected void onPostExecute(BaseResult result) {
					handleUnbindResult(result);
				}
			};
			task.execute(code, userInfo.loginName);
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		unbindDialog.dismiss();
	}
}
