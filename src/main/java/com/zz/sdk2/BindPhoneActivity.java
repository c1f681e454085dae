/*
 * Lets the user bind a phone number to an account from a dialog that cannot be cancelled, hosted
 * by this activity. onCreate loads the saved region, country code and phone pattern from
 * AccountSaver, and it reads the result_code and type extras. It then builds the dialog and wires
 * its views. Tapping the region views opens RegionActivity with request code 104, and
 * onActivityResult writes the chosen region back into the fields that the send-code and bind steps
 * read. The bind runs in an AsyncTask, and handleBindResult either reports success to
 * BindListenerHolder or maps the error code to a toast.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.BindListenerHolder;
import com.zz.sdk2.util.InputChecker;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

/**
 * 绑定账户， 通过手机绑定
 */

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditTextWithDel phoneInput;
    private EditTextWithDel codeInput;
    private Dialog dialog;
    /**
     * Read from the type extra with default 0. Value 0 shows the return button and hides the back
     * view, 1 does the reverse, and any other value leaves both views as the layout has them.
     */
    private int bindType;
    private String phoneNumber;
    private String regionName;
    private String countryCode;
    /**
     * Pattern string passed to InputChecker together with countryCode to validate the phone
     * number; it is replaced whenever a region is picked.
     */
    private String phoneMatcher;
    private TextView regionTextView;
    private ImageView regionFlagView;
    /**当前选中的国家对应的国旗标识*/
    private int flagResId = -1;
    private FancyButton sendCodeButton;
    /**
     * Taken from the result_code extra and passed unchanged to both InputChecker.sendCode and
     * AccountApi.bind; ChooseBindWayActivity fills it with userInfo.token.
     */
    private String resultCode;

    /**
     * Runs on the UI thread from onPostExecute, and only after releaseTask accepts the task.
     * dismissDialog is called before the branch, so it runs on both success and failure.
     */
    private void handleBindResult(BaseResult baseResult) {
        dismissDialog();

        if (baseResult.isSuccess()) {
            // On success, listeners receive result 1. finishScreensOf also targets
            // ChooseBindWayActivity, the screen that opens this one with type 1, before this
            // activity finishes.
            BindListenerHolder.notifyResult(1);
            ToastUtil.showToast(this, R.string.jar_bind_success);
            finishScreensOf(ChooseBindWayActivity.class);
            finish();
        } else {
            // Codes not listed keep the generic failure text. For example, code 3 becomes
            // jar_verify_verification_code_error, while a code such as 5 shows jar_bind_fail.
            int resId = R.string.jar_bind_fail;
            int codeNumber = baseResult.getCodeNumber();
            if (codeNumber == -3) {
                resId = R.string.jar_null_params;
            }else if (codeNumber == 2) {
                resId = R.string.jar_get_code_phone_already_bind;
            } else if (codeNumber == 3) {
                resId = R.string.jar_verify_verification_code_error;
            }else if(codeNumber == 4){
                resId = R.string.jar_frequently_request;
            }
            Logger.e("BindPhoneActivity, error code: " + codeNumber);
            showToastRes(resId);
        }
    }

    /**
     * Must run after createDialog, because every view here is looked up in dialog's content, not
     * in the activity's own layout.
     */
    private void initViews() {
        regionFlagView = (ImageView) dialog.findViewById(R.id.jar_dialog_region_flag_more);
        regionTextView = (TextView) dialog.findViewById(R.id.jar_dialog_region_flag_more_tv);
        dialog.findViewById(R.id.jar_dialog_region_flag_more_iv).setOnClickListener(this);
        regionFlagView.setOnClickListener(this);
        regionTextView.setOnClickListener(this);
        regionFlagView.setBackgroundResource(flagResId);
        regionTextView.setText(regionName);
        phoneInput = (EditTextWithDel) dialog.findViewById(R.id.jar_dialog_et_phone_number);
        codeInput = (EditTextWithDel) dialog.findViewById(R.id.jar_dialog_bind_phone_et_code);
        sendCodeButton = (FancyButton) dialog.findViewById(R.id.jar_dialog_bind_phone_btn_code);
        sendCodeButton.setOnClickListener(this);
        dialog.findViewById(R.id.jar_dialog_bind_phone_btn_login).setOnClickListener(this);
        dialog.findViewById(R.id.jar_dialog_bind_phone_btn_return).setOnClickListener(this);
        dialog.findViewById(R.id.jar_dialog_bind_by_phone_back).setOnClickListener(this);
        // Type 0 comes from BindPhoneTipActivity and type 1 from ChooseBindWayActivity, so each
        // entry point shows its own way out.
        if (bindType == 0) {
            dialog.findViewById(R.id.jar_dialog_bind_phone_btn_return).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.jar_dialog_bind_by_phone_back).setVisibility(View.GONE);
        } else if (bindType == 1) {
            dialog.findViewById(R.id.jar_dialog_bind_phone_btn_return).setVisibility(View.GONE);
            dialog.findViewById(R.id.jar_dialog_bind_by_phone_back).setVisibility(View.VISIBLE);
        }
    }

    /**
     * requestWindowFeature has to come before setContentView, as Android requires. Clearing
     * FLAG_ALT_FOCUSABLE_IM lets the phone and code fields work with the soft keyboard.
     */
    private void createDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_bind_phone);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Because the dialog cannot be cancelled, the back key never closes it by itself. The key
        // listener finishes the whole activity instead, on ACTION_DOWN only, so one press finishes
        // once, and it returns false so the event is not consumed.
        dialog.setCancelable(false);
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
    }

    /**
     * phoneNumber is stored in the field before validation. The phone is checked before the code,
     * and a failed check returns without starting any request.
     */
    private void bindPhone() {
        phoneNumber = phoneInput.getText().toString().trim();
        if (!InputChecker.checkPhone(this, countryCode, phoneNumber, phoneMatcher)) {
            return;
        }
        String smsCode = codeInput.getText().toString().trim();
        if (!InputChecker.checkCode(this, smsCode)) {
            return;
        }
        // The task parameters are positional: index 0 is the AccountApi, followed by region name,
        // phone number, SMS code and resultCode, matching the execute call below. Reordering
        // either side breaks the casts or swaps the arguments to bind.
        AsyncTask<Object, Void, BaseResult> task = new AsyncTask<Object, Void, BaseResult>() {

            @Override
            protected BaseResult doInBackground(Object... param) {
                AccountApi accountApi = (AccountApi) param[0];
                return accountApi.bind((String) param[1], (String) param[2], (String) param[3],(String) param[4]);
            }

            @Override
            protected void onPostExecute(BaseResult result) {
                handleResult(result);
            }

            protected void handleResult(BaseResult result) {
                // When releaseTask returns false, handleBindResult is skipped and the result is
                // dropped.
                if (releaseTask(this)) {
                    handleBindResult(result);
                }
            };

        };
        task.execute(AccountApi.getInstance(getBaseContext()),regionName, phoneNumber, smsCode,resultCode);
        // The task is handed to the inherited setTask. The loading dialog's cancel callback calls
        // cancelPendingWork.
        setTask(task);
        LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.jar_in_binding));
        loadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
            @Override
            public void onCancel() {
                cancelPendingWork();
            }
        });
        loadingDialog.show();
        showDialog(loadingDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 104 matches the startActivityForResult call in onClick. All four fields are
        // overwritten from the extras even when one is missing, but the views only change for a
        // flag other than -1 and a non-empty region name.
        if (resultCode == RESULT_OK && requestCode == 104) {
            flagResId = data.getIntExtra("flag",-1);
            regionName = data.getStringExtra("region");
            countryCode = data.getStringExtra("country");
            phoneMatcher = data.getStringExtra("phoneMatcher");
            if (flagResId!=-1) {
                regionFlagView.setBackgroundResource(flagResId);
            }
            if (!TextUtils.isEmpty(regionName)) {
                regionTextView.setText(regionName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.jar_dialog_region_flag_more_tv
                || id == R.id.jar_dialog_region_flag_more_iv
                || id == R.id.jar_dialog_region_flag_more) {
            Intent intent=new Intent(getBaseContext(), RegionActivity.class);
            // If RegionActivity is already in the task, the activities above it are cleared and
            // that instance receives the intent instead of a new one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent,104);
        } else if (id == R.id.jar_dialog_bind_phone_btn_code) {
            // Reads the phone field as currently typed, along with the region, country code,
            // matcher and resultCode held right now.
            InputChecker.sendCode(this, sendCodeButton, regionName, countryCode, phoneInput.getText().toString().trim(), phoneMatcher, resultCode);
        } else if (id == R.id.jar_dialog_bind_phone_btn_login) {
            bindPhone();
        } else if (id == R.id.jar_dialog_bind_phone_btn_return
                || id == R.id.jar_dialog_bind_by_phone_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flagResId = AccountSaver.getFlag();
        regionName = AccountSaver.getRegion();
        countryCode = AccountSaver.getCountry();
        phoneMatcher = AccountSaver.getPhoneMatcher();
        resultCode = getIntent().getStringExtra("result_code");
        getIntent().getStringExtra("password");
        getIntent().getStringExtra("account");
        bindType = getIntent().getIntExtra("type", 0);
        // The AccountSaver values must be loaded before initViews, which paints flagResId and
        // regionName into the region views.
        createDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity. The buttons, the
        // back key and a successful bind all end in finish, which leads here.
        dialog.dismiss();
    }
}
