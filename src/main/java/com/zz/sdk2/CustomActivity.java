/*
 * Shows a contact dialog, which cannot be cancelled, whose text is the jar_custom_service_tip
 * string followed by the server email from SDKConfig. The back view, the confirm button and the
 * hardware back key each finish the activity, and onDestroy dismisses the dialog.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CustomActivity extends BaseActivity {
    private SDKConfig config;
    private Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config is read on each creation, before the text below needs the server email.
        config = SDKManager.getInstance(getBaseContext()).getConfig();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_bind_custom);
        dialog.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.jar_zzsdk2_custom_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)dialog.findViewById(R.id.com_zzsdk2_custom_email)).setText(getResources().getString(R.string.jar_custom_service_tip)+config.getServerEmail(getBaseContext()));


        // Because the dialog cannot be cancelled, the back key is handled here by finishing on
        // ACTION_DOWN; returning false leaves the event unconsumed.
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

        dialog.findViewById(R.id.jar_dialog_bind_custom_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm finishes first and then uses the inherited isDialogShowing and
                // dismissDialog pair. The dialog field itself is dismissed only in onDestroy.
                finish();
                if (isDialogShowing()) {
                    dismissDialog();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
    }
}
