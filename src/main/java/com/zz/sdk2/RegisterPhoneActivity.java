/*
 * Runs phone-number registration inside a non-cancelable dialog hosted by this activity. onCreate
 * loads the last region settings from AccountSaver, then builds the dialog and wires its controls
 * to onClick. When the agreement toggle is on, confirm calls submitRegister: it validates the
 * fields, runs AccountApi.registerByPhone on an AsyncTask and shows a LoadingDialog.
 * handleRegisterResult then either shows an error toast or returns the result to the caller,
 * optionally after a feedback screen (request 155). Request 104 returns a chosen region and
 * updates the flag, text, country and phone pattern, and request 156 passes a username
 * registration through unchanged.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.InputChecker;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.PasswordEditText;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

/**
 * @description 手机号码注册界面
 */
public class RegisterPhoneActivity extends BaseActivity implements View.OnClickListener {
    // 输入框
    private EditTextWithDel phoneInput;
    private PasswordEditText passwordInput;
    private EditTextWithDel codeInput;

    // 按钮
    private FancyButton codeButton;
    // CheckBox
    private CheckBox observePasswordBox;
    // dialog
    private Dialog registerDialog;
    // 地区标志
    private int regionFlag = -1;
    // 地区文字
    private String region;
    private String country;
    private TextView agreementText;
    // 手机号码正则表达式
    private String phoneMatcher;
    private ImageView regionFlagImage;
    private TextView regionFlagText;
    /**
     * Successful registration result kept while the feedback screen (request 155) is open;
     * onActivityResult builds the final result intent only when this is non-null.
     */
    RegisterResult2 result;
    private TextView gameRuleText;

    /**
     * The only constant is NORMAL, whose ordinal is 0, so toOrdinalString yields the string "0"
     * that is stored as the login record status.
     */
    private enum Status {
        NORMAL;

        public String toOrdinalString() {
            return String.valueOf(this.ordinal());
        }
    }

    /**
     * Trimmed form values captured by checkInput and submitRegister; they become the background
     * task arguments and the password extra of the returned intent.
     */
    private String phoneNumber;
    private String password;
    private String verifyCode;
    /**
     * Toggled by tapping agreementText and starting as true; the confirm button submits only while
     * it is true.
     */
    private boolean agreeProtocol = true;
    /**
     * Preference key under which a successful registration stores Status.NORMAL through
     * ToastUtil.putString.
     */
    private static String loginRecordKey = "l.l.t";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved region values must be loaded before bindViews, which applies the flag and
        // text; createDialog must also precede bindViews, because every lookup there searches the
        // dialog's content.
        this.regionFlag = AccountSaver.getFlag();
        this.region = AccountSaver.getRegion();
        this.phoneMatcher = AccountSaver.getPhoneMatcher();
        this.country = AccountSaver.getCountry();
        // 创建对话框
        createDialog();
        // 初始化控件
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // resetState also dismisses and drops the dialog, so its window does not outlive the
        // activity.
        resetState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the dialog while another screen such as the region picker or feedback screen is in
        // front; onResume shows it again, and onResume also runs right after onCreate.
        registerDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDialog.show();
    }

    private void resetState() {
        this.codeInput = null;
        this.passwordInput = null;
        this.phoneInput = null;
        this.verifyCode = null;
        this.password = null;
        this.phoneNumber = null;
        if (registerDialog != null) {
            registerDialog.dismiss();
            registerDialog = null;
        }
    }

    /**
     * Finds each control inside registerDialog, so it works only after createDialog has set the
     * content view; every click target here routes to onClick(View).
     */
    private void bindViews() {
        phoneInput = registerDialog.findViewById(R.id.jar_dialog_et_phone_number);
        passwordInput = registerDialog.findViewById(R.id.jar_dialog_register_phone_et_password);
        codeInput = registerDialog.findViewById(R.id.jar_dialog_register_phone_et_code);
        codeButton = registerDialog.findViewById(R.id.jar_dialog_register_phone_btn_code);
        observePasswordBox = registerDialog.findViewById(R.id.jar_dialog_register_phone_cb_observe_password);
        regionFlagImage = registerDialog.findViewById(R.id.jar_dialog_region_flag_more);
        regionFlagText = registerDialog.findViewById(R.id.jar_dialog_region_flag_more_tv);

        // Three views, the arrow, the flag image and the region text, all open the region picker.
        registerDialog.findViewById(R.id.jar_dialog_region_flag_more_iv).setOnClickListener(this);
        regionFlagImage.setOnClickListener(this);
        regionFlagText.setOnClickListener(this);

        observePasswordBox.setOnClickListener(this);

        // regionFlag is used as a drawable resource id, taken from AccountSaver on create and
        // later from the region picker result.
        regionFlagImage.setBackgroundResource(this.regionFlag);
        regionFlagText.setText(this.region);

        phoneInput.requestFocus();
        // The password starts masked and the reveal checkbox is hidden, so the masked input type
        // stays unless the box is made visible.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        observePasswordBox.setVisibility(View.GONE);

        registerDialog.findViewById(R.id.jar_dialog_register_phone_agreement).setOnClickListener(this);
        registerDialog.findViewById(R.id.jar_dialog_register_phone_game_rule).setOnClickListener(this);
        registerDialog.findViewById(R.id.jar_dialog_register_phone_btn_confirm).setOnClickListener(this);
        registerDialog.findViewById(R.id.jar_dialog_register_phone_fl_return).setOnClickListener(this);
        registerDialog.findViewById(R.id.jar_dialog_register_phone_user_name_register).setOnClickListener(this);

        codeButton.setOnClickListener(this);
    }

    private void createDialog() {
        registerDialog = new Dialog(this);
        registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerDialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        // The dialog is shown before setContentView, and the findViewById calls below must come
        // after setContentView.
        registerDialog.show();
        registerDialog.setContentView(R.layout.com_zzsdk2_dialog_register_phone);
        // Clearing this flag lets the input method work with the dialog's text fields.
        registerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Because the dialog is not cancelable, back does not just close it; the key listener
        // finishes the whole activity on back key-down and returns false, so it does not consume
        // the event.
        registerDialog.setCancelable(false);
        registerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        // 用户协议按钮监听
        agreementText = registerDialog.findViewById(R.id.txt_select_agreement);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeProtocol) {
                    Drawable drawable = getResources().getDrawable(R.drawable.zzsdk2_agree_custom_protocol_default);
                    // setCompoundDrawables draws nothing without bounds, so each drawable is sized
                    // to its minimum size first; the zzsdk2_agree_custom_protocol drawable matches
                    // agreeProtocol being true.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    agreementText.setCompoundDrawables(drawable, null, null, null);
                    agreeProtocol = false;
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.zzsdk2_agree_custom_protocol);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    agreementText.setCompoundDrawables(drawable, null, null, null);
                    agreeProtocol = true;
                }
            }
        });
        // 用户协议
        TextView agreement = registerDialog.findViewById(R.id.jar_dialog_register_phone_agreement);
        // Underlines the agreement link text.
        agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // 游戏规则
        gameRuleText = registerDialog.findViewById(R.id.jar_dialog_register_phone_game_rule);
        // The game rule link is shown and underlined only when ToastUtil reports the language as
        // zh_TW; otherwise it is removed from the layout.
        if ("zh_TW".equals(ToastUtil.getLanguage(this))) {
            gameRuleText.setVisibility(View.VISIBLE);
            gameRuleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }else {
            gameRuleText.setVisibility(View.GONE);
        }
    }


    /**
     * @description 校验手机号码注册的输入
     */
    private boolean checkInput() {
        View focusView = null;
        int msg = 0;
        // Checks run in a fixed order and stop at the first failure: empty phone, empty password,
        // validateAccount, validatePassword, then the country-specific phone check. A nonzero
        // string resource id from a validator marks an error. Example: a phone field of three
        // spaces trims to "", so jar_null_phone_number is shown and focus moves to the phone
        // input.
        phoneNumber = this.phoneInput.getText().toString().trim();
        password = this.passwordInput.getText().toString().trim();
        if (phoneNumber.length() == 0) {
            msg = R.string.jar_null_phone_number;
            focusView = this.phoneInput;
        } else if (password.length() == 0) {
            msg = R.string.jar_null_password;
            focusView = this.passwordInput;
        } else {
            msg = validateAccount(phoneNumber);
            if (msg != 0) {
                focusView = this.phoneInput;
            } else {
                msg = validatePassword(password);
                if (msg == 0) {
                    // Once every local check passes, the result of InputChecker.checkPhone is
                    // returned as is; this method adds no toast or focus change of its own.
                    return InputChecker.checkPhone(this, this.country, phoneNumber, this.phoneMatcher);
                } else {
                    focusView = this.passwordInput;
                }
            }
        }

        // Reached only when one of the failing branches above has set both msg and focusView.
        showToastRes(msg);
        focusView.requestFocus();

        return false;
    }



    /**
     * 提交手机号码注册
     */
    private void submitRegister() {
        // The code is read first but is validated by InputChecker.checkCode only after the phone
        // and password pass.
        this.verifyCode = this.codeInput.getText().toString().trim();

        if (!checkInput()) {
            return;
        }

        if (!InputChecker.checkCode(this, this.verifyCode)) {
            return;
        }

        AsyncTask task = new AsyncTask() {
            @Override
            protected RegisterResult2 doInBackground(Object... args) {
                // Arguments are read by position, so their order must match the execute call
                // below: client, region, phone number, code, password. The empty fifth argument to
                // registerByPhone is passed as shown.
                AccountApi client = (AccountApi) args[0];
                String region = (String) args[1];
                String phoneNumber = (String) args[2];
                String code = (String) args[3];
                String password = (String) args[4];

                return (client.registerByPhone(region, phoneNumber, code, password, ""));
            }

            protected void handleResult(RegisterResult2 result) {
                // The result is processed only when releaseTask returns true for this task.
                if (releaseTask(this)) {
                    handleRegisterResult(result);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((RegisterResult2) o);
            }
        };
        task.execute(AccountApi.getInstance(getBaseContext()), region, phoneNumber, verifyCode, password);
        // Hands the running task to setTask; the loading dialog's cancel callback calls
        // cancelPendingWork.
        setTask(task);
        // 弹出注册提示框
        LoadingDialog dialog = new LoadingDialog(this, getResources().getString(R.string.jar_in_register));
        dialog.setCancelCallback(
                new LoadingDialog.CancelCallback() {
                    @Override
                    public void onCancel() {
                        cancelPendingWork();
                    }
                }
        );
        dialog.show();
        // The loading dialog is passed to showDialog, and handleRegisterResult begins with
        // dismissDialog.
        showDialog(dialog);
    }

    private void handleRegisterResult(RegisterResult2 result) {
        dismissDialog();
        if (result.isSuccess()) {
            // 注册成功，返回注册结果
            ToastUtil.putString(this, loginRecordKey, Status.NORMAL.toOrdinalString());
            Intent intent = new Intent();
            intent.putExtra("result", result);
            // Here account carries the server's userName, while the feedback path through request
            // 155 returns the typed phone number instead.
            intent.putExtra("account", result.userName);
            intent.putExtra("password", password);
            sendRegisterEvent(result);
            // The feedback screen appears only when both the build switch and the ToastUtil flag
            // are on; the caller's result is then delayed until it returns.
            if (ZZSDKConfig.SUPPORT_REGISTER_FEEDBACK && ToastUtil.isRegisterFeedback()) {
                // Request 155 finishes with the kept result once the feedback screen returns.
                this.result = result;
                startActivityForResult(new Intent(this, FeedbackActivity.class), 155);
                return;
            }
            setResult(RESULT_OK, intent);
            finish();
        } else if (result.isIpForbid()) {
            showToast(getString(R.string.com_zzsdk2_ip_forbid, result.getCodeNumber()));
        } else if (result.isUsed()) {
            int codeNumber = result.getCodeNumber();
            int err = 0;
            // Within the used-style failure, code 1 shows the phone-already-used message, code 2
            // the wrong-code message and any other value the generic failure; the code is also
            // logged.
            if (codeNumber == 1) {
                err = R.string.jar_send_verification_code_used_phone_number;
            } else if (codeNumber == 2) {
                err = R.string.jar_verify_verification_code_error;
            } else {
                err = R.string.jar_register_fail;
            }
            showToastRes(err);
            Logger.e("FindActivity, error code: " + codeNumber);
        } else {
            showToastRes(R.string.com_zzsdk2_err_connect);
        }
    }

    /**
     * Returns false and sends nothing for a null or failed result; otherwise it fires the REGISTER
     * event with the user id as a string and the user name.
     */
    private boolean sendRegisterEvent(RegisterResult2 result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra("sdk.userID", String.valueOf(result.userId));
        intent.putExtra("sdk.userName", result.userName);
        ThirdPlugin.sendSDKEvent(ThirdPlugin.SDKEvent.REGISTER, intent);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns are handled; a cancelled return leaves the screen as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 104) {// 国家选择
                // A missing flag (default -1) keeps the old image and an empty region keeps the
                // old text, but country and phoneMatcher are overwritten with whatever the intent
                // holds, null included.
                regionFlag = data.getIntExtra("flag", -1);
                region = data.getStringExtra("region");
                country = data.getStringExtra("country");
                phoneMatcher = data.getStringExtra("phoneMatcher");

                if (regionFlag != -1) {
                    regionFlagImage.setBackgroundResource(regionFlag);
                }

                if (!TextUtils.isEmpty(region)) {
                    regionFlagText.setText(region);
                }
            }

            // 用户名注册界面返回，结果原样转交
            if (requestCode == 156) {
                setResult(RESULT_OK, data);
                finish();
            }

            // Finishes the success path deferred in handleRegisterResult, using the kept result
            // and the phone number as account.
            if (requestCode == 155 && result != null) {// 返回注册结果
                Intent intent = new Intent();
                intent.putExtra("result", result);
                intent.putExtra("account", phoneNumber); //手机号码
                intent.putExtra("password", password);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.jar_dialog_region_flag_more_iv
                || id == R.id.jar_dialog_region_flag_more_tv
                || id == R.id.jar_dialog_region_flag_more) {
            // 启动国家地区界面
            Intent intent = new Intent(getBaseContext(), RegionActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in this task
            // instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 104);
        } else if (id == R.id.jar_dialog_register_phone_btn_code) {
            // The code request uses the current phone text with the selected region, country and
            // pattern, and InputChecker is handed codeButton.
            phoneNumber = phoneInput.getText().toString().trim();
            InputChecker.sendVerifyCode(this, codeButton, this.region,this.country,phoneNumber,this.phoneMatcher);
        } else if (id == R.id.jar_dialog_register_phone_cb_observe_password) {
            // Checked shows plain text, and unchecked restores the password variation.
            int inputType = observePasswordBox.isChecked() ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            passwordInput.setInputType(inputType);
        } else if (id == R.id.jar_dialog_register_phone_agreement) {// 协议
            // 启动协议界面
            Intent agreement = new Intent(getBaseContext(), ProtocolActivity.class);
            agreement.putExtra("argTag", "agreement");
            agreement.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(agreement);
        } else if (id == R.id.jar_dialog_register_phone_fl_return) {// 返回
            finish();
        } else if (id == R.id.jar_dialog_register_phone_btn_confirm) {// 确定
            // Without agreement, submission is blocked with a toast.
            if (agreeProtocol) {
                submitRegister();
            } else {
                Toast.makeText(this, getString(R.string.zzsdk2_agree_ment_custom_protocol), Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (id == R.id.jar_dialog_register_phone_user_name_register) {//用户名注册
            // 启动用户名注册界面
            Intent userNameRegister = new Intent(getBaseContext(), RegisterActivity.class);
            userNameRegister.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(userNameRegister, 156);
        } else if (id == R.id.jar_dialog_register_phone_game_rule) {
            // 启动协议界面
            Intent gamerule = new Intent(getBaseContext(), ProtocolActivity.class);
            gamerule.putExtra("argTag", "gameRule");
            gamerule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(gamerule);
        }

    }


}
