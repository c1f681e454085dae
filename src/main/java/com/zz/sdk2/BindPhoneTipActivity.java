/*
 * Shows a prompt dialog, which cannot be cancelled, offering to bind a phone number. Its login
 * button forwards the incoming extras to BindPhoneActivity with type 0 and closes this screen. The
 * return view or the back key simply finishes it, and onDestroy dismisses the dialog.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BindPhoneTipActivity extends BaseActivity implements View.OnClickListener {

    private Dialog dialog;

    private void initViews() {
        dialog.findViewById(R.id.jar_dialog_tip_bind_phone_fl_return).setOnClickListener(
                this);
        dialog.findViewById(R.id.jar_dialog_tip_bind_phone_btn_login).setOnClickListener(this);
    }

    /**
     * The window feature is requested before content is set. Because the dialog cannot be
     * cancelled, a back key down finishes the activity instead.
     */
    private void createDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_tip_bind_phone);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.jar_dialog_tip_bind_phone_btn_login) {
            Intent intent = new Intent(this, BindPhoneActivity.class);
            intent.putExtra("type", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("result_code", getIntent().getStringExtra("result_code"));
            intent.putExtra("password",getIntent().getStringExtra("password"));
            // putExtras runs after the explicit puts, so any incoming extra with the same key,
            // including a type value, replaces what was set above.
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            // Finishing right after startActivity removes this prompt from the back stack, so
            // backing out of the bind screen does not return to it.
            finish();
        } else if (id == R.id.jar_dialog_tip_bind_phone_fl_return) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
    }
}
