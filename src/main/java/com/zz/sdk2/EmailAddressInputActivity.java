/*
 * Collects or confirms an email address in a non-cancelable dialog and submits it to one of three
 * ApiClient calls, chosen by the "type" intent extra. Type 0 binds the typed address to the token,
 * type 1 sends a password-reset mail to the address passed in, and type 2 records the typed
 * address against the token. onCreate reads the extras into fields, createDialog then builds the
 * window, and initViews fits the views to the type. Each submit runs an AsyncTask whose
 * onPostExecute dismisses its loading dialog, then either finishes or shows a toast. On success,
 * types 0 and 1 hand off to EmailSendSuccessActivity with type 2 or 5.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.widget.EmailAutoCompleteTextView;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailAddressInputActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the whole visible UI; it is built in createDialog and dismissed in onDestroy.
	 */
	private Dialog dialog;
	private EmailAutoCompleteTextView emailEdit;
	private int type; // 0绑定, 1找回密码, 2邮箱录入找回账号
	private String token;
	/**
	 * The preset address from the intent; only type 1 submits it, while types 0 and 2 read the
	 * edit field instead.
	 */
	private String email;
	private TextView bindEmailText;

    private boolean isValidEmail(String email) {
        String check = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }
	
	/**
	 * Must run after createDialog(): every view here is looked up in dialog's content.
	 */
	private void initViews() {
		dialog.findViewById(R.id.jar_dialog_txt_send_email).setOnClickListener(
				this);
		emailEdit = (EmailAutoCompleteTextView) dialog
		        .findViewById(R.id.jar_dialog_bind_edit_email);
		bindEmailText = (TextView) dialog.findViewById(R.id.com_zzsdk2_bind_email);
		FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.jar_input_email_layout);
		// Type 1 hides the input frame and shows the preset address as read-only text, with its
		// digits masked.
		if (type == 1) { // 回复密码
			frameLayout.setVisibility(View.GONE);
			bindEmailText.setVisibility(View.VISIBLE);
		    try {
		        String maskedEmail = null;
		        if (email != null && !"".equals(email)) {
		            try {
    		            String name = email.split("@")[0];
    		            // Replaces each digit that has two digits on both sides, so only the first
    		            // two and last two digits of a run stay visible: "user1234567" becomes
    		            // "user12***67", and runs of four or fewer digits are unchanged.
    		            String maskedName = name.replaceAll("(?<=\\d{2})\\d(?=\\d{2})", "*");
    		            maskedEmail = maskedName + "@" + email.split("@")[1];
		            } catch (Throwable e) {
		                e.printStackTrace();
		                maskedEmail = email;
		            }
		        }
		        bindEmailText.setText(getResources().getString(R.string.jar_already_bind_email) + maskedEmail);
		    } catch (Throwable e) {
		        e.printStackTrace();
		    }
		} else {
		    frameLayout.setVisibility(View.VISIBLE);
            bindEmailText.setVisibility(View.GONE);
		}
		dialog.findViewById(R.id.jar_dialog_bind_email_close)
		.setOnClickListener(this);

		// The title follows the type; type 2 also swaps the hint and the button text and shows the
		// tip line, and any other type keeps the layout's defaults.
		if (type == 0) {
			((TextView) dialog.findViewById(R.id.jar_dialog_bind_unbind_title))
					.setText(getResources().getString(R.string.jar_bind_account_email));
		} else if (type == 1) {
			((TextView) dialog.findViewById(R.id.jar_dialog_bind_unbind_title))
					.setText(getResources().getString(R.string.jar_reset_pwd_email));
		} else if (type == 2) {
			((TextView) dialog.findViewById(R.id.jar_dialog_bind_unbind_title))
					.setText(getResources().getString(R.string.jar_email_record));
			emailEdit.setHint(getResources().getString(R.string.jar_email_record_input_hint));
			((FancyButton) dialog.findViewById(R.id.jar_dialog_txt_send_email))
					.setText(getResources().getString(R.string.jar_email_record_submit));
			((TextView)dialog.findViewById(R.id.jar_dialog_txt_tip)).setVisibility(View.VISIBLE);
			((TextView)dialog.findViewById(R.id.jar_dialog_txt_tip))
			        .setText(getResources().getString(R.string.jar_email_record_tip));
		}
	}

	private void createDialog() {
		dialog = new Dialog(this);
		// Must come before setContentView, since a window feature cannot be requested once content
		// has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
		dialog.show();
		dialog.setContentView(R.layout.com_zzsdk2_dialog_input_email);
		// Clearing this flag lets the soft keyboard open for the dialog's edit field.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// BACK no longer cancels the dialog by itself; the key listener below finishes the
		// activity, and onDestroy then dismisses the dialog.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK)
					finish();
				// Returning false leaves the key event unconsumed.
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.jar_dialog_txt_send_email) {
			// Type 0 checks the typed address, then binds it to the token in the background.
			if (type == 0) {
			    String email = emailEdit.getText().toString().trim();
				if (email == null || "".equals(email)) {
				    showToast(getResources().getString(R.string.jar_please_input_email));
					return;
				}
				if (isValidEmail(email)) {
                    final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
                    loadingDialog.show();
				    AsyncTask<Object, Integer, BaseResult> asyncTask = new AsyncTask<Object, Integer, BaseResult>() {

                        @Override
                        protected BaseResult doInBackground(Object... params) {
                            // Params arrive in execute order: the token at index 0 and the typed
                            // address at index 1.
                            return ApiClient.getInstance(getBaseContext()).bindEmail((String) params[0], (String) params[1]);
                        }
                        
                        @Override
                        protected void onPostExecute(BaseResult result) {
                            handleResult(result);
                        }

                        private void handleResult(BaseResult result) {
                            loadingDialog.dismiss();
                            // A null result only closes the loading dialog, with no message.
                            if (null == result) {
                                return;
                            }
                            if (result.isNewSuccess()) {
                                finish();
                                Intent intent = new Intent(getBaseContext(), EmailSendSuccessActivity.class);
                                intent.putExtra("type", 2);
                                startActivity(intent);
                            } else {
                                // Failure code 5 gets the already-bound message; any other failure
                                // code gets the generic send-failed message.
                                if (result.getCodeNumber() == 5) {
                                    showToast(getResources().getString(R.string.jar_email_already_bind));
                                } else {
                                    showToast(getResources().getString(R.string.jar_send_email_failed));
                                }
                            }
                        }
                    };
                    asyncTask.execute(this.token, email);
                } else {
                    showToast(getResources().getString(R.string.jar_input_eorr_email_tip));
                }
			} else if (type == 1) {
			    // Type 1 checks and submits the preset field rather than the edit field, because
			    // the input frame is hidden for this type.
			    if (this.email == null || "".equals(this.email)) {
                    showToast(getResources().getString(R.string.jar_please_input_email));
                    return;
                }
                if (isValidEmail(this.email)) {
                    final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
                    loadingDialog.show();
                    AsyncTask<String, Integer, BaseResult> asyncTask = new AsyncTask<String, Integer, BaseResult>() {

                        @Override
                        protected BaseResult doInBackground(String... params) {
                            return ApiClient.getInstance(getBaseContext()).sendResetPasswordEmail(params[0]);
                        }
                        
                        @Override
                        protected void onPostExecute(BaseResult result) {
                            handleResult(result);
                        }

                        private void handleResult(BaseResult result) {
                            loadingDialog.dismiss();
                            if (null == result) {
                                return;
                            }
                            if (result.isNewSuccess()) {
                                finish();
                                Intent intent = new Intent(getBaseContext(), EmailSendSuccessActivity.class);
                                // email here is the activity field, passed on so
                                // EmailSendSuccessActivity can check the link for that same
                                // address.
                                intent.putExtra("email", email);
                                intent.putExtra("type", 5);
                                startActivity(intent);
                            } else {
                                // Only codes 15 and 6 show a toast; other failure codes close the
                                // loading dialog without a message.
                                if (result.getCodeNumber() == 15) {
                                    showToast(getResources().getString(R.string.jar_this_email_not_bind_account));
                                } else if (result.getCodeNumber() == 6) {
                                    showToast(getResources().getString(R.string.jar_this_email_send_too_much));
                                }
                            }
                        }
                    };
                    asyncTask.execute(this.email);
                } else {
                    showToast(getResources().getString(R.string.jar_input_eorr_email_tip));
                }
			} else if (type == 2) {
			    String email = emailEdit.getText().toString().trim();
                if (email == null || "".equals(email)) {
                    showToast(getResources().getString(R.string.jar_please_input_email));
                    return;
                }
                if (isValidEmail(email)) {
                    final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
                    loadingDialog.show();
                    AsyncTask<Object, Integer, BaseResult> asyncTask = new AsyncTask<Object, Integer, BaseResult>() {

                        @Override
                        protected BaseResult doInBackground(Object... params) {
                            return ApiClient.getInstance(getBaseContext()).recordEmail((String) params[0], (String) params[1]);
                        }
                        
                        @Override
                        protected void onPostExecute(BaseResult result) {
                            handleResult(result);
                        }

                        private void handleResult(BaseResult result) {
                            loadingDialog.dismiss();
                            // Type 2 tests isSuccess rather than isNewSuccess, and on success
                            // finishes without opening another screen.
                            if (null != result && result.isSuccess()) {
                                finish();
                            } else {
                                // Prefers the server's error description; a null result or an
                                // empty description falls back to the connection-error string.
                                if (null != result && !TextUtils.isEmpty(result.getErrDesc())) {
                                    showToast(result.getErrDesc());
                                } else {
                                    showToast(getResources().getString(R.string.com_zzsdk2_err_connect));
                                }
                            }
                        }
                    };
                    asyncTask.execute(this.token, email);
                } else {
                    showToast(getResources().getString(R.string.jar_input_eorr_email_tip));
                }
			}
		} else if (id == R.id.jar_dialog_bind_email_close) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (null != intent) {
			// A missing "type" extra defaults to 0, the bind flow; a null intent leaves type at 0
			// and token and email null.
			type = intent.getIntExtra("type", 0);
			token = intent.getStringExtra("token");
			email = intent.getStringExtra("email");
		}
		// createDialog must run first, because initViews looks up every view inside the dialog.
		createDialog();
		initViews();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving its activity.
        dialog.dismiss();
    }
}
