/*
 * Shows a result dialog after an email step, with title and tip chosen by the "type" extra: types
 * 0, 2 and 5 confirm a sent mail and type 1 is a risk warning. For type 5, the commit button asks
 * ApiClient whether the link in the mail to the passed address was opened, and on success moves to
 * FindActivity with that address. For the other types, commit, close and BACK finish this screen
 * and call finishScreensOf for ChooseBindWayActivity. EmailAddressInputActivity opens this screen
 * with type 2 or 5, and EmailUnbindActivity opens it with no extras, which gives type 0.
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
import com.zz.sdk2.util.ApiClient;

public class EmailSendSuccessActivity extends BaseActivity implements View.OnClickListener {

	private Dialog dialog;
	/**
	 * Stays 0 when the intent has no "type" extra.
	 */
	private int type = 0;
	private String email;

	/**
	 * It is called only with the email field, so the address sent to the server and the one passed
	 * on to FindActivity are the same.
	 */
	private void sendVerifyEmail(final String email) {
        final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
        loadingDialog.show();
	    AsyncTask<String, Integer, BaseResult> asyncTask = new AsyncTask<String, Integer, BaseResult>() {

            @Override
            protected BaseResult doInBackground(String... params) {
                return ApiClient.getInstance(getBaseContext()).checkEmailLinkVerified(params[0]);
            }
            
            @Override
            protected void onPostExecute(BaseResult result) {
                handleResult(result);
            }
 
            private void handleResult(BaseResult result) {
                loadingDialog.dismiss();
                // A null result closes the loading dialog without a message.
                if (null == result) {
                    return;
                }
                if (result.isNewSuccess()) {
                    finish();
                    Intent intent = new Intent(getBaseContext(), FindActivity.class);
                    intent.putExtra("email", email);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                } else {
                    // Codes 15, 19 and 3 each map to a toast; any other failure code shows nothing
                    // and leaves this dialog open.
                    if (result.getCodeNumber() == 15) {
                        showToast(getResources().getString(R.string.jar_not_found_account_by_email));
                    } else if (result.getCodeNumber() == 19) {
                        showToastRes(R.string.jar_not_complate_email_link_check);
                    } else if (result.getCodeNumber() == 3) {
                        showToastRes(R.string.jar_not_found_account);
                    }
                }
            }
        };
        asyncTask.execute(this.email);
	}
	
	private void initViews() {
		dialog.findViewById(R.id.jar_dialog_commit_email).setOnClickListener(this);
		dialog.findViewById(R.id.jar_zzsdk2_send_eamil_close).setOnClickListener(this);
		TextView title = ((TextView) dialog.findViewById(R.id.jar_dialog_bind_unbind_title));
		TextView tip = ((TextView) dialog.findViewById(R.id.jar_txt_tip));
		// Any type other than 0, 1, 2 or 5 keeps the layout's default texts.
		if (type == 0) {
			title.setText(getResources().getString(R.string.jar_send_email_success));
			tip.setText(getResources().getString(R.string.jar_send_unbind_email_success_tip));
		} else if (type == 1) {
			title.setText(getResources().getString(R.string.jar_risk_warning));
			tip.setText(getResources().getString(R.string.jar_risk_warning_content_tip));
		} else if (type == 2) {
			title.setText(getResources().getString(R.string.jar_send_email_success));
			tip.setText(getResources().getString(R.string.jar_send_bind_email_success_tip));
		} else if (type == 5) {
		    title.setText(getResources().getString(R.string.jar_send_email_success));
		    tip.setText(getResources().getString(R.string.jar_send_update_pwd_email_success_tip));
        }
	}

	private void createDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
		dialog.show();
		dialog.setContentView(R.layout.com_zzsdk2_dialog_bind_success);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					EmailSendSuccessActivity.this.finish();
					// BACK closes this screen and also passes ChooseBindWayActivity to
					// finishScreensOf, matching the close button.
					finishScreensOf(ChooseBindWayActivity.class);
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.jar_dialog_commit_email) {
		    if (type == 5) {
		        // With no address, type 5 has nothing to check, so commit then does nothing.
		        if (email != null && !"".equals(email)) {
		            sendVerifyEmail(email);
	            }
		    } else {
                // For types other than 5, commit also calls finishScreensOf for
                // ResetToInputAccountActivity, which close and BACK do not.
                finish();
                finishScreensOf(ChooseBindWayActivity.class);
                finishScreensOf(ResetToInputAccountActivity.class);
            }
		} else if (id == R.id.jar_zzsdk2_send_eamil_close) {
			finish();
			finishScreensOf(ChooseBindWayActivity.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 0);
		email = getIntent().getStringExtra("email");
		createDialog();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing keeps the dialog window from outliving the activity.
		dialog.dismiss();
	}
}
