/*
 * Runs account registration inside a non-cancelable dialog: the user enters an account name and a
 * password twice, accepts the agreement and confirms. register checks the input with
 * validateInput, which also stores the trimmed values in the account and password fields, then
 * calls AccountApi.register on an AsyncTask while a LoadingDialog is shown. On success
 * handleResult reports the registration to ThirdPlugin, then either finishes with RESULT_OK and
 * the result, account and password as extras, or first opens FeedbackActivity under request 155
 * and finishes from onActivityResult. Failures show a toast and leave the form open for another
 * try.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.PasswordEditText;

public class RegisterActivity extends BaseActivity{

    private Dialog dialog;
    private EditTextWithDel  phoneInput;
    private PasswordEditText passwordInput;
    private PasswordEditText passwordConfirmInput;
    private CheckBox    observePasswordBox;
    private CheckBox    observePasswordConfirmBox;
    /**
     * Hold the trimmed input from the last validateInput call; they are handed to the background
     * task and later copied into the result extras.
     */
    private String account;
    private String password;
    private String passwordConfirm;
    private TextView agreementView;//显示协议的View
    /**
     * Starts true; the agreement label's click listener flips it, and the confirm button calls
     * register only while it is true.
     */
    private boolean agreementChecked = true; //是否选中协议
    private Button gameRuleButton;// "游戏规则", 仅台湾本地化有该按钮

    /**
     * Shared handler for the buttons and checkboxes wired in initViews; the return buttons finish
     * without setting a result, so the caller gets RESULT_CANCELED.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = null;
            EditText ev = null;
            int id = view.getId();
            if (id == R.id.jar_dialog_register_fl_return
                    || id == R.id.jar_dialog_register_iv_return) {
                finish();
            } else if (id == R.id.jar_dialog_register_agreement) {
                intent = new Intent(getBaseContext(),ProtocolActivity.class);
                intent.putExtra("argTag","agreement");
                // SINGLE_TOP with CLEAR_TOP reuses a ProtocolActivity already in the task instead
                // of stacking a new one; the argTag value, "agreement" or "gameRule", is the only
                // difference between the two buttons.
                intent.addFlags
                        (Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (id == R.id.jar_dialog_register_game_rule) {
                intent = new Intent(getBaseContext(),ProtocolActivity.class);
                intent.putExtra("argTag","gameRule");
                intent.addFlags
                        (Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (id == R.id.jar_dialog_register_btn_confirm) {
            	if (agreementChecked)
            	{
            		register();
            	}
            	else
            	{
            		Toast.makeText(RegisterActivity.this,
            				getString(R.string.zzsdk2_agree_ment_custom_protocol), 
            				Toast.LENGTH_SHORT).show();
            	}                    
            } else if (id == R.id.jar_dialog_register_cb_observe_password) {
                ev = passwordInput;
                // Checked shows the password as plain text and unchecked restores the masked type;
                // both boxes are hidden in initViews.
                ev.setInputType(observePasswordBox.isChecked() ?
                        InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (id == R.id.jar_dialog_register_cb_observe_password_confirm) {
                ev = passwordConfirmInput;
                ev.setInputType(observePasswordConfirmBox.isChecked() ?
                        InputType.TYPE_CLASS_TEXT :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    };

    private void handleResult(RegisterResult2 result) {
        // The loading dialog is dismissed before any branch, so it closes on success and failure
        // alike.
        dismissDialog();
        if (result.isSuccess()) {
            Intent intent = new Intent();
            intent.putExtra("result", result);
            intent.putExtra("account", account);
            intent.putExtra("password", password);
            notifyRegistered(result);
            // The build flag and the runtime check must both hold; otherwise the screen finishes
            // at once with the extras built above.
            if (ZZSDKConfig.SUPPORT_REGISTER_FEEDBACK && ToastUtil.isRegisterFeedback()) {
                // Request 155 finishes with the kept result once the feedback screen returns.
                registerResult = result;
                startActivityForResult(new Intent(this, FeedbackActivity.class), 155);
                return;
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // An IP block shows the result's code number inside the message and keeps the screen
            // open.
            if (result.isIpForbid()) {
                showToast(getString(R.string.com_zzsdk2_ip_forbid,result.getCodeNumber()));
                return;
            }
            // When isUsed is true, code number 2 picks the used-phone-number message and any other
            // code the generic failure; when it is false, a connection error is shown.
            if(result.isUsed())
            {
	            // 判断是不是使用过的手机号
	            if(result.getCodeNumber()==2){
	            	showToastRes(R.string.jar_send_verification_code_used_phone_number);
	            }else{
	            	showToastRes(R.string.jar_register_fail);
	            }
            }else{
            	showToastRes(R.string.com_zzsdk2_err_connect);
            }
        }
    }


    /**
     * Sends a REGISTER event to ThirdPlugin with the user id as a string and the user name; for a
     * null or unsuccessful result it returns false and sends nothing.
     */
    private boolean notifyRegistered(RegisterResult2 result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }

        Intent intent = new Intent();
        intent.putExtra("sdk.userID", String.valueOf(result.userId));
        intent.putExtra("sdk.userName", result.userName);

        ThirdPlugin.sendSDKEvent(ThirdPlugin.SDKEvent.REGISTER, intent);
        return true;
    }

    /**
     * Checks run in a fixed order and the first failure wins: the account pattern, then
     * BaseActivity.validateAccount with a limit of 20, then validatePassword, then an empty
     * confirmation, then a mismatch. The failing field gets focus and a toast shows the message.
     * Passwords are trimmed before comparing, so "abc123 " and "abc123" count as equal.
     */
    private boolean validateInput() {
        account = phoneInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        passwordConfirm = passwordConfirmInput.getText().toString().trim();

        // This check shows its own text rather than a string resource and returns before the focus
        // handling below.
        Pair<Boolean, String> pair = validateAccount2(account);
        if (!pair.first) {
            Toast.makeText(this, pair.second, Toast.LENGTH_SHORT).show();
            return false;
        }

        View wrong = null;
        int errId = BaseActivity.validateAccount(account, 20);
        if (errId != 0) {
            wrong = phoneInput;
        }
        if (wrong == null) {
            errId = BaseActivity.validatePassword(password);
            if (errId != 0) {
                wrong = passwordInput;
            }

            if (wrong == null) {
                // Reached only when the account and password both passed; an empty confirmation is
                // reported before a mismatch.
                if (passwordConfirm.length() == 0) {
                    errId = R.string.com_zzsdk2_err_password_empty_again;
                    wrong = passwordConfirmInput;
                } else if (!password.equals(passwordConfirm)) {
                    errId = R.string.com_zzsdk2_err_password_confirm;
                    wrong = passwordConfirmInput;
                }
            }
        }

        if (wrong != null) {
            showToastRes(errId);
            wrong.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Drops the view and input references and dismisses the dialog; called from onDestroy, after
     * which dialog is null.
     */
    private void clearState() {
        passwordConfirmInput = null;
        passwordInput = null;
        phoneInput = null;
        passwordConfirm = null;
        password = null;
        account = null;
        
        if(dialog!=null)
        {
        	dialog.dismiss();
        	dialog = null;
        }
    }

    private void initViews() {
        phoneInput = (EditTextWithDel) dialog.findViewById(R.id.jar_dialog_register_et_phone_number);
        //限制账号长度为20
        InputFilter[] fs={new InputFilter.LengthFilter(20)};
        // Typing stops at 20 characters, the same upper bound validateAccount2 enforces.
        phoneInput.setFilters(fs);
        passwordInput = (PasswordEditText) dialog.findViewById(R.id.jar_dialog_register_et_password);
        passwordConfirmInput = (PasswordEditText) dialog.findViewById(R.id.jar_dialog_register_et_password_confirm);
        observePasswordBox = (CheckBox) dialog.findViewById(R.id.jar_dialog_register_cb_observe_password);
        observePasswordConfirmBox = (CheckBox) dialog.findViewById(R.id.jar_dialog_register_cb_observe_password_confirm);
        agreementView = (TextView) dialog.findViewById(R.id.txt_select_agreement);
        // Each tap swaps the left compound drawable and flips agreementChecked; setBounds is
        // needed because setCompoundDrawables draws a drawable at its own bounds.
        agreementView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (agreementChecked) {
					Drawable drawable = getResources().getDrawable(R.drawable.zzsdk2_agree_custom_protocol_default);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					agreementView.setCompoundDrawables(drawable, null, null, null);
					agreementChecked = false;
				}
				else
				{
					Drawable drawable = getResources().getDrawable(R.drawable.zzsdk2_agree_custom_protocol);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					agreementView.setCompoundDrawables(drawable, null, null, null);
					agreementChecked = true;
				}
			}
		});
        observePasswordBox.setOnClickListener(clickListener);
        observePasswordConfirmBox.setOnClickListener(clickListener);
        phoneInput.requestFocus();
        
        // Both password fields start masked, and since the show-password boxes are hidden next,
        // they stay masked.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordConfirmInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        observePasswordBox.setVisibility(View.GONE);
        observePasswordConfirmBox.setVisibility(View.GONE);

        Button btn = (Button) dialog.findViewById(R.id.jar_dialog_register_agreement);
        btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        // "游戏规则" for Taiwan
        gameRuleButton = (Button) dialog.findViewById(R.id.jar_dialog_register_game_rule);
        // Only when ToastUtil.getLanguage returns "zh_TW" is the game-rule button shown and
        // underlined.
        if("zh_TW".equals(ToastUtil.getLanguage(this))){
        	gameRuleButton.setVisibility(View.VISIBLE);
        	gameRuleButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        } else {
        	gameRuleButton.setVisibility(View.GONE);
        }
        // All five ids go to the shared clickListener, which tells them apart by view id.
        dialog.findViewById(R.id.jar_dialog_register_agreement).setOnClickListener(clickListener);
        dialog.findViewById(R.id.jar_dialog_register_game_rule).setOnClickListener(clickListener);
        dialog.findViewById(R.id.jar_dialog_register_btn_confirm).setOnClickListener(clickListener);
        dialog.findViewById(R.id.jar_dialog_register_fl_return).setOnClickListener(clickListener);
        dialog.findViewById(R.id.jar_dialog_register_iv_return).setOnClickListener(clickListener);
    }

    private void createDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        // The no-title feature is requested before the content view is set, since window features
        // can't be requested after that.
        dialog.show();
        dialog.setContentView(R.layout.com_zzsdk2_dialog_register);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back doesn't dismiss this non-cancelable dialog by itself; the key listener finishes the
        // activity instead.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                }
                return false;
            }
        });

    }

    private void register() {
        if (!validateInput()) {
            return;
        }

        AsyncTask<Object, Void, RegisterResult2> task = new AsyncTask<Object, Void, RegisterResult2>() {

            @Override
            protected RegisterResult2 doInBackground(Object... params) {
                // Params 0 to 2 are the AccountApi instance, account and password, in the order
                // passed to execute below; the third register argument is always empty here.
                AccountApi api = (AccountApi) params[0];
                String account = (String) params[1];
                String password = (String) params[2];
                return api.register(account, password, "");
            }

            @Override
            protected void onPostExecute(RegisterResult2 result) {
                deliverResult(result);
            }

            /*package*/void deliverResult(RegisterResult2 result) {
                // handleResult runs only when releaseTask(this) returns true for this task.
                if (releaseTask(this))
                    handleResult(result);
            }
        };


        // The task starts before setTask records it, and the LoadingDialog's cancel callback calls
        // cancelPendingWork.
        task.execute(AccountApi.getInstance(getBaseContext()),account,password);
        setTask(task);

        LoadingDialog progressDlg = new LoadingDialog(this, getResources().getString(R.string.jar_in_register));
        progressDlg.setCancelCallback(new LoadingDialog.CancelCallback() {
            @Override
            public void onCancel() {
                cancelPendingWork();
            }
        });
        progressDlg.show();
        // Shown, then passed to showDialog; handleResult calls dismissDialog first thing once a
        // result is delivered.
        showDialog(progressDlg);
    }

    /**
     * 判断注册时的用户名输入是否正确
     * 由6至20位英文字母及数字组成
     * 且开头必须是英文字母，结尾和字符中间允许出现下划线
     * @param account 输入
     * @return 正确与否 + 错误提示
     */
    public Pair<Boolean, String> validateAccount2(String account) {
        if (account != null)
            account = account.trim();

        String tip = null;
        boolean ok = false;
        // Null or empty input gets the empty-account message. Otherwise the regex demands a letter
        // followed by 5 to 19 letters, digits or underscores, 6 to 20 characters in all, which the
        // length checks repeat: "a_1234" passes, while "abcde" and "1abcdef" get the register tip.
        // ok is true only when tip stays null.
        if (account == null || account.length() == 0) {
            tip = getResources().getString(R.string.com_zzsdk2_err_account_empty);
        } else if (account.length() < 6 ||
                account.length() > 20 ||
                !account.matches("[a-zA-Z][a-zA-Z0-9_]{5,19}")) {
            tip = getResources().getString(R.string.com_zzsdk2_register_tip);
        } else {
            ok = true;
        }
        return new Pair<Boolean, String>(ok, tip);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from FeedbackActivity, cancel included, finishes with RESULT_OK here as
        // long as a registration result was kept; account and password still hold the values
        // validated before the request.
        if (requestCode == 155) {
            if (registerResult != null) {
                Intent intent = new Intent();
                intent.putExtra("result", registerResult);
                intent.putExtra("account", account);
                intent.putExtra("password", password);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createDialog();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is hidden while the activity is paused, for example behind ProtocolActivity
        // or FeedbackActivity, and shown again in onResume.
        dialog.dismiss();

    }

    @Override
    protected void onResume() {
        super.onResume();
        dialog.show();
    }
    
    /**
     * Set only on the feedback path of handleResult and read when request 155 returns; otherwise
     * it stays null.
     */
    RegisterResult2 registerResult;
}
