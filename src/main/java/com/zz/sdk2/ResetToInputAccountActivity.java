/*
 * Starts the password reset flow from a dialog that asks for an account, optionally prefilled from
 * the "account" extra. The next-step button rejects empty input and input shorter than 6
 * characters; an input filter caps input at 20. It then calls ApiClient.checkAccount on an
 * AsyncTask behind a loading dialog. The result code decides whether ChooseBindWayActivity opens
 * with flags for which contact methods are bound, or a message is shown.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zz.sdk2.result.UserInfo;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.widget.EditTextWithDel;

public class ResetToInputAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Account received through the "account" extra, used only to prefill the input.
     */
    private String initialAccount;
    private Dialog dialog;

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.jar_dialog_reset_next_step) {
            String account = accountInput.getText().toString().trim();

            // trim never returns null, so this branch catches empty input. Example: "abc12" has
            // length 5 and gets the com_zzsdk2_input_right_account message.
            if (account == null || "".equals(account)) {
                showToast(getResources().getString(R.string.jar_input_account_tip));
                return;
            } else if (account.length() < 6) {
                showToast(getResources().getString(R.string.com_zzsdk2_input_right_account));
                return;
            } else {
                final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
                loadingDialog.show();
                // The task captures the final local account; execute also receives it as a
                // parameter.
                new AsyncTask() {

                    protected UserInfo doInBackground(Object... params) {
                        ApiClient apiClient = ApiClient.getInstance(ResetToInputAccountActivity.this);
                        return apiClient.checkAccount(account);
                    }

                    protected void onResult(UserInfo result) {
                        // The loading dialog is closed before any branch runs.
                        loadingDialog.dismiss();
                        // Success opens the next screen with both flags false, 16 sets both, 17
                        // only the email flag and 18 only the phone flag; 3 and 21 show their own
                        // messages, and any other code shows a generic failure.
                        if (result.isNewSuccess()) {
                            openChooseBindWay(account, false, false, result.phone, result.email, result.regionCode);
                        } else if (result.getCodeNumber() == 16) {
                            openChooseBindWay(account, true, true, result.phone, result.email, result.regionCode);
                        } else if (result.getCodeNumber() == 17) {
                            openChooseBindWay(account, false, true, result.phone, result.email, result.regionCode);
                        } else if (result.getCodeNumber() == 18) {
                            openChooseBindWay(account, true, false, result.phone, result.email, result.regionCode);
                        } else if (result.getCodeNumber() == 3) {
                            showToast(getResources().getString(R.string.jar_user_no_exist));
                        } else if (result.getCodeNumber() ==21) {
                            showToast(getResources().getString(R.string.jar_unbind_phone));
                        } else {
                            showToast(getResources().getString(R.string.jar_check_account_failed));
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onResult((UserInfo) result);
                    }

                }.execute(account);
            }
        } else if (id == R.id.jar_dialog_reset_input_btn_return) {
            finish();
        } else if (id == R.id.jar_account_eorr) {
            startActivity(new Intent(getBaseContext(), CustomActivity.class));
        }
    }

    /**
     * Sends choose_type 2 with the account, the two binding flags and the phone, email and region
     * code from the check; this screen stays on the back stack.
     */
    private void openChooseBindWay(String account, boolean isBindPhone, boolean isBindEmail, String bindPhone, String email, String regionCode) {
        Intent intent = new Intent(getBaseContext(), ChooseBindWayActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("choose_type", 2);
        intent.putExtra("isbindphone", isBindPhone);
        intent.putExtra("isbindemail", isBindEmail);
        intent.putExtra("phone_number", bindPhone);
        intent.putExtra("email", email);
        intent.putExtra("regionCode", regionCode);
        startActivity(intent);
    }

    private EditTextWithDel accountInput;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registerActivity(this);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdkk2_dialog_reset_pwd);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        accountInput = (EditTextWithDel) dialog.findViewById(R.id.jar_dialog_reset_password_input_account);
        // Caps typed input at 20 characters, so valid accounts here are 6 to 20 characters long.
        accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        dialog.findViewById(R.id.jar_dialog_reset_next_step).setOnClickListener(this);
        dialog.findViewById(R.id.jar_dialog_reset_input_btn_return).setOnClickListener(this);
        dialog.findViewById(R.id.jar_account_eorr).setOnClickListener(this);

        Intent intent = getIntent();
        initialAccount = intent.getStringExtra("account");
        // Prefills only a non-empty account; the user can still edit it.
        if (initialAccount != null && !"".equals(initialAccount)) {
            accountInput.setText(initialAccount);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so its window does not outlive the activity.
        dialog.dismiss();
    }
}
