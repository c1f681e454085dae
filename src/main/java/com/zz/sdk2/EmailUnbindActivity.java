/*
 * Shows the account's bound email, masked, and on request asks ApiClient to send an unbind mail
 * for it. The UserInfo comes from the "userInfo" serializable extra and supplies both the token
 * and the address. The request runs on a plain background thread. Its outcome is posted back
 * through a Handler, which either finishes the screen and opens EmailSendSuccessActivity or shows
 * a toast for failure code 6.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.UserInfo;
import com.zz.sdk2.util.ApiClient;

public class EmailUnbindActivity extends BaseActivity implements View.OnClickListener {

	private Dialog dialog;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there
	 * and may touch views and start activities.
	 */
	private Handler handler = new Handler();

	/**
	 * Set once in onCreate; onClick reads its token and email on the worker thread.
	 */
	UserInfo userInfo;
    String maskedEmail;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.jar_dialog_unbind_send_email) {
            LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_loading_tip));
            loadingDialog.show();
            showDialog(loadingDialog);
            new Thread(new Runnable() {
                public void run() {
                    // Runs off the main thread; the result reaches the UI only through the handler
                    // posts below.
                    final BaseResult result = ApiClient.getInstance(getBaseContext()).unbindEmail(userInfo.token, userInfo.email);
                    if (result.isNewSuccess()) {
                        handler.post(new Runnable() {
                            public void run() {
                                dismissDialog();
                                finish();
                                // No extras are added, so EmailSendSuccessActivity falls back to
                                // type 0 and its unbind tip.
                                startActivity(new Intent(getBaseContext(), EmailSendSuccessActivity.class));
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                dismissDialog();
                                // Only code 6 shows a message; any other failure just dismisses
                                // the loading dialog.
                                if (result.getCodeNumber() == 6)
                                    showToast(getResources().getString(R.string.jar_this_email_send_too_much));
                            }
                        });
                    }
                }
            }).start();
        } else if (id == R.id.jar_dialog_unbind_by_phone_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_unbind_by_email);
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.jar_dialog_unbind_send_email)
                .setOnClickListener(this);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // The dialog is not cancelable, so this is the BACK path.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                    finish();
                return false;
            }
        });
        dialog.findViewById(R.id.jar_dialog_unbind_by_phone_back)
                .setOnClickListener(this);
        Intent intent = getIntent();
        // Both the token and the email for the unbind request come from this deserialized object.
        this.userInfo = ((UserInfo) intent
                .getSerializableExtra("userInfo"));
        TextView textView = (TextView) dialog
                .findViewById(R.id.jar_dialog_unbind_email);
        try {
            if (userInfo.email != null && !"".equals(userInfo.email)) {
                try {
                    maskedEmail = userInfo.email.split("@")[0].replaceAll("(?<=\\d{2})\\d(?=\\d{2})", "*") + "@" + userInfo.email.split("@")[1];
                } catch (Throwable e) {
                    e.printStackTrace();
                    maskedEmail = userInfo.email;
                }
            }
            // The newline puts the address on its own line under the label.
            textView.setText(getResources().getString(R.string.jar_already_bind_email) + "\n" + maskedEmail);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing keeps the dialog window from outliving the activity.
        dialog.dismiss();
    }
}
