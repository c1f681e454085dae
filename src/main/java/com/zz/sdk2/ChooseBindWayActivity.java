/*
 * Shows one dialog where the user picks phone or email for an action chosen by choose_type: 0
 * binds, 1 unbinds and 2 changes the password, as the titles and tips each mode shows indicate.
 * onCreate reads the mode, the UserInfo and optional bound flags from the intent, then builds the
 * dialog and configures it in initViews. In onClick a tap becomes an intent for the matching
 * screen, or a toast when the account state does not allow the action, and the intents all go
 * through one startActivityFrom call. BindPhoneActivity closes this screen after a successful bind
 * through finishScreensOf.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk2.result.UserInfo;

/**
 * 选择绑定账户界面，通过手机或邮箱绑定、解绑或修改密码
 */
public class ChooseBindWayActivity extends BaseActivity implements View.OnClickListener {

    private Dialog dialog;

    /**
     * Mode taken from the choose_type extra, default 0. A value outside 0 to 2 leaves the
     * mode-specific views as laid out, and phone and email taps then do nothing.
     */
    private int chooseType;
    /**
     * Read only in mode 2. Both flags come from the isbindphone and isbindemail extras, which
     * launch does not set, so they stay false unless the caller builds its own intent.
     */
    private boolean isPhoneBound;
    private boolean isEmailBound;
    private UserInfo userInfo;
    private String email;
    private String phoneNumber;
    private SDKConfig config;
    /**
     * From the regionCode extra; in mode 2 it is forwarded as region_code, together with
     * phone_number, to ForgetPasswordActivity.
     */
    private String regionCode;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets context be something other than an Activity, such as an
     * application context. Only choose_type and userInfo are set; UserInfo travels as a
     * Serializable extra.
     */
    public static void launch(Context context, int chooseType, UserInfo userInfo) {
        Intent intent = new Intent(context, ChooseBindWayActivity.class);
        intent.putExtra("choose_type", chooseType);
        intent.putExtra("userInfo", userInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each mode sets its own title, tip and icon. Modes 0 and 1 show the bind/unbind layout and
     * hide the update layout and help view, mode 2 does the reverse, and mode 2 writes its title
     * into jar_dialog_bind_unbind_title1 instead.
     */
    private void initViews() {
        if (chooseType == 0) {
            ((TextView)dialog.findViewById(R.id.jar_dialog_bind_unbind_title)).setText(getBaseContext()
                    .getResources()
                    .getString(
                            R.string.jar_bind_account));
            dialog.findViewById(R.id.jar_question).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_bind_and_unbind).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.jar_dialog_update_icon).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_update_pwd).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.jar_txt_bind_or_unbind_tip)).setText(getResources().getString(R.string.jar_bind_account_tip));
            Drawable drawable = getResources().getDrawable(
                    R.drawable.com_zzsdk2_bind_tip_icon);
            ((ImageView)dialog.findViewById(R.id.jar_choose_bind_tip_img)).setImageDrawable(drawable);
        } else if (chooseType == 1) {
            dialog.findViewById(R.id.jar_question).setVisibility(View.GONE);
            ((TextView)dialog.findViewById(R.id.jar_dialog_bind_unbind_title)).setText(getBaseContext()
                    .getResources()
                    .getString(
                            R.string.jar_unbind_account));
            dialog.findViewById(R.id.layout_bind_and_unbind).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.jar_dialog_update_icon).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_update_pwd).setVisibility(View.GONE);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.com_zzsdk2_unbind_tip_icon);
            ((ImageView)dialog.findViewById(R.id.jar_choose_bind_tip_img)).setImageDrawable(drawable);
            ((TextView)dialog.findViewById(R.id.jar_txt_bind_or_unbind_tip)).setText(getResources().getString(R.string.jar_unbind_account_tip));
        } else if (chooseType == 2) {
            dialog.findViewById(R.id.layout_bind_and_unbind).setVisibility(View.GONE);
            dialog.findViewById(R.id.jar_dialog_update_icon).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.layout_update_pwd).setVisibility(View.VISIBLE);

            dialog.findViewById(R.id.jar_question).setVisibility(View.VISIBLE);
            // In mode 2 the help view opens CustomActivity directly with startActivity, not
            // through startActivityFrom.
            dialog.findViewById(R.id.jar_question)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getBaseContext(),CustomActivity.class));
                        }
                    });

            ((TextView)dialog.findViewById(R.id.jar_dialog_bind_unbind_title1)).setText(getBaseContext()
                    .getResources()
                    .getString(
                            R.string.jar_update_account_pwd));
        }

        // The phone option appears only when the config reports both the phone channel and the
        // phone code as true. Its click listener is still attached below, but a GONE view receives
        // no taps.
        if (config.getPhoneChannel(getBaseContext()) && config.getPhoneCode(getBaseContext())) {
            dialog.findViewById(R.id.jar_dialog_choose_bind_way_phone).setVisibility(View.VISIBLE);
        }else {
            dialog.findViewById(R.id.jar_dialog_choose_bind_way_phone).setVisibility(View.GONE);
        }

        dialog.findViewById(R.id.jar_dialog_choose_bind_way_phone).setOnClickListener(this);
        dialog.findViewById(R.id.jar_dialog_choose_bind_way_eamil).setOnClickListener(this);
        dialog.findViewById(R.id.jar_zzsdk2_choose_close).setOnClickListener(this);
    }

    private void createDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_bind_way_choose);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);
        // Because the dialog cannot be cancelled, a back key down finishes the activity; returning
        // false leaves the event unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.jar_dialog_choose_bind_way_phone) {
            if (chooseType == 0) {
                // In mode 0 the phone counts as bound when userInfo.phone is non-null and
                // non-empty. Otherwise BindPhoneActivity gets type 1 and userInfo.token as
                // result_code, which it sends with both the code request and the bind.
                if (userInfo.phone != null && !"".equals(userInfo.phone)) {
                    showToast(getResources().getString(R.string.jar_already_bind_phone_tip));
                    return;
                }
                intent = new Intent(getBaseContext(), BindPhoneActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("result_code", userInfo.token);
            } else if (chooseType == 1) {
                // The unbind mode tests the UserInfo fields with TextUtils.isEmpty, while mode 2
                // relies on the isPhoneBound and isEmailBound flags. For example, with isbindphone
                // absent, a phone tap in mode 2 shows jar_unbind_phone and starts nothing.
                if (!TextUtils.isEmpty(userInfo.phone)) {
                    intent = new Intent(getBaseContext(), UnbindByPhoneActivity.class);
                    intent.putExtra("userInfo", userInfo);
                }else {
                    showToast(getResources().getString(R.string.jar_unbind_phone));
                    return;
                }
            } else if (chooseType == 2) {
                if (!isPhoneBound) {
                    showToast(getResources().getString(R.string.jar_unbind_phone));
                    return;
                }
                intent = new Intent(getBaseContext(), ForgetPasswordActivity.class);
                intent.putExtra("extraType", 5);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("region_code", regionCode);
            } else {
                return;
            }
        } else if (id == R.id.jar_dialog_choose_bind_way_eamil) {
            if (chooseType == 0) {
                if (userInfo.email != null && !"".equals(userInfo.email)) {
                    showToast(getResources().getString(R.string.jar_already_bind_email_tip));
                    return;
                }
                intent = new Intent(getBaseContext(), EmailAddressInputActivity.class);
                // The email bind passes the token under the key token, whereas the phone path uses
                // result_code.
                intent.putExtra("token", userInfo.token);
                intent.putExtra("email", email);
            } else if (chooseType == 1) {
                if (!TextUtils.isEmpty(userInfo.email)) {
                    intent = new Intent(getBaseContext(), EmailUnbindActivity.class);
                    intent.putExtra("userInfo", userInfo);
                } else {
                    showToast(getResources().getString(R.string.jar_unbind_email));
                    return;
                }
            } else if (chooseType == 2) {
                if (!isEmailBound) {
                    showToast(getResources().getString(R.string.jar_unbind_email));
                    return;
                }
                intent = new Intent(getBaseContext(), EmailAddressInputActivity.class);
                // Mode 2 reuses EmailAddressInputActivity with type 1 and no token, whereas mode 0
                // sends the token and no type.
                intent.putExtra("type", 1);
                intent.putExtra("email", email);
            } else {
                return;
            }
        } else if (id == R.id.jar_zzsdk2_choose_close) {
            finish();
            return;
        } else {
            return;
        }
        // Reached only when a branch assigned intent, since every other path has returned; Java's
        // definite assignment rule enforces this.
        startActivityFrom(intent, this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // config must be loaded before initViews, which reads it for the phone option's
        // visibility.
        config = SDKManager.getInstance(getBaseContext()).getConfig();
        Intent intent = getIntent();
        // With a null intent, chooseType stays 0 and userInfo stays null.
        if (intent != null) {
            chooseType = intent.getIntExtra("choose_type", 0);
            intent.getStringExtra("account");
            phoneNumber = intent.getStringExtra("phone_number");
            email = intent.getStringExtra("email");
            userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
            isPhoneBound = intent.getBooleanExtra("isbindphone", false);
            isEmailBound = intent.getBooleanExtra("isbindemail", false);
            regionCode = intent.getStringExtra("regionCode");
        }
        createDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity that finish ends.
        dialog.dismiss();
    }
}
