/*
 * Shows a phone-number-and-password login dialog over this activity, pre-filled from AccountSaver,
 * and reports the outcome through setResult. Some paths also send an Intent to a registered
 * SDKManager.IBaseListener through the handler. Phone login runs on an AsyncTask calling
 * AccountApi.loginPhone, and Facebook or VK logins go through startThirdPartyLogin. Registration,
 * password reset and region picking are child activities whose results return through
 * onActivityResult under request codes 201, 202 and 204. The mode of the last successful login is
 * stored under loginModeKey as its ordinal and read back when the launching intent asks for
 * autoLogin. resultState makes finish send a cancel notice only when no success was recorded.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk2.entity.LoginStore;
import com.zz.sdk2.result.ApiResult;
import com.zz.sdk2.result.AccountLoginResult;
import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.AutoLoginManager;
import com.zz.sdk2.util.DateUtil;
import com.zz.sdk2.util.DialogHelper;
import com.zz.sdk2.util.FacebookHelper;
import com.zz.sdk2.util.InputChecker;
import com.zz.sdk2.util.ListenerRegistry;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.EditTextWithDel;
import com.zz.sdk2.widget.PasswordEditText;
import com.zz.sdk2.widget.PermissionDialog;

public class LoginPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key under which the ordinal code of the last successful LoginMode is written with
     * ToastUtil.putString and read back with ToastUtil.getString.
     */
    private static String loginModeKey;

    static {
        LoginPhoneActivity.loginModeKey = "l.l.t";
    }

    /**
     * 0 while undecided, 1 once a successful result has been set, -1 once finish has reported a
     * cancel. finish checks it so the cancel notice goes out at most once and never after a
     * success.
     */
    private int resultState;
    private SDKManager.IBaseListener listener;
    private String regionCountry;
    private String regionCode;
    private String account;
    private String password;
    private EditTextWithDel phoneInput;
    private PasswordEditText passwordInput;
    /**
     * Cancelled and cleared in releaseResources when the activity is destroyed.
     */
    private AsyncTask pendingTask;
    private Dialog loginDialog;
    private CheckBox observePasswordBox;
    private SDKConfig sdkConfig;
    /**
     * Taken from the launching intent. When true, onCreate shows PermissionDialog instead of
     * trying auto-login, and the flag is forwarded to RegisterActivity.
     */
    private boolean needPermit;
    AutoLoginManager autoLoginManager;
    /**
     * The mode whose code is stored on success. It is normally NORMAL and is swapped only for the
     * duration of handleAccountResultInMode.
     */
    private LoginMode loginMode;
    /**
     * Delivers the result Intent carried in message code 20131129 to listener. Other codes fall
     * through to default Handler handling.
     */
    private Handler handler;
    FacebookHelper facebookLogin;
    /**
     * Built fresh by each startPhoneLogin call. For auto-login it runs later from a delayed
     * runnable, so it must stay assigned until then. The loading dialog's cancel callback sets it
     * to null.
     */
    private AsyncTask loginTask;
    private ImageView regionFlagView;
    /**
     * -1 means no flag drawable is known, and fillFields and the region result then leave the flag
     * view's background untouched.
     */
    private int regionFlagRes;
    private TextView regionFlagTextView;
    /**
     * Region-specific matcher string from AccountSaver or RegionActivity. It is passed to
     * InputChecker.checkPhone and saved again with the account after a successful login.
     */
    private String phoneMatcher;
    /**
     * Cleared when the user cancels the auto-login loading dialog, so the delayed runnable that
     * would start the login returns without doing anything.
     */
    private boolean allowRetry;

    public LoginPhoneActivity() {
        super();
        this.resultState = 0;
        this.loginMode = LoginMode.NORMAL;
        // The no-argument Handler binds to the looper of the thread constructing the activity, so
        // listener callbacks run on that same thread.
        this.handler = new Handler() {
            public void handleMessage(final Message message) {
                if (message.what != 20131129) {
                    super.handleMessage(message);
                    return;
                }
                if (LoginPhoneActivity.this.listener != null) {
                    LoginPhoneActivity.this.listener.onResult((Intent)message.obj);
                }
            }
        };
        this.regionFlagRes = -1;
        this.allowRetry = true;
    }

    /**
     * The listener travels as a long id, not as an object, and is resolved through
     * ListenerRegistry. A saved-state id takes priority over the intent extra, and only ids above
     * 0 are looked up. If the lookup fails, the current listener is kept, so onNewIntent without
     * an id does not clear it.
     */
    private void readListener(final Intent intent, final Bundle bundle) {
        long listenerId = -1L;
        SDKManager.IBaseListener baseListener = null;
        if (bundle != null) {
            listenerId = bundle.getLong("listener", -1L);
        }
        if (listenerId == -1L) {
            if (intent != null) {
                listenerId = intent.getLongExtra("listener", -1L);
            }
        }
        if (listenerId > 0L) {
            baseListener = ListenerRegistry.get(listenerId, SDKManager.IBaseListener.class);
            if (baseListener != null) {
                this.listener = baseListener;
            }
        }
    }

    /**
     * A Facebook success immediately starts a backend login with the Facebook user id in
     * LOGIN_FACEBOOK mode. A cancel leaves the dialog as it is.
     */
    private void initFacebookLogin(final Bundle bundle) {
        this.facebookLogin = FacebookHelper.getInstance(this.getBaseContext());
        this.facebookLogin.init(this, bundle, new FacebookHelper.FacebookCallback() {
            @Override
            public void onSuccess() {
                LoginPhoneActivity.this.startThirdPartyLogin(LoginPhoneActivity.this.facebookLogin.getUserId(), LoginMode.LOGIN_FACEBOOK);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Must run after showLoginDialog has set the content view, because every lookup here reads
     * from loginDialog. The return button and region views always get this activity as listener,
     * not the passed one. It caches the input and region views and ends by writing the saved
     * values into them.
     */
    private void bindClickListeners(final View.OnClickListener onClickListener) {
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_cb_observe_password, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_btn_login, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_fl_select, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_iv_user_delete, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_btn_forget_password, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_btn_register, onClickListener);
        this.setDialogClickListener(this.loginDialog, R.id.jar_dialog_login_btn_modify_password, onClickListener);
        this.loginDialog.findViewById(R.id.jar_dialog_login_fl_return).setOnClickListener(this);
        this.loginDialog.findViewById(R.id.jar_dialog_region_flag_more_iv).setOnClickListener(this);
        this.regionFlagView = (ImageView)this.loginDialog.findViewById(R.id.jar_dialog_region_flag_more);
        this.regionFlagTextView = (TextView)this.loginDialog.findViewById(R.id.jar_dialog_region_flag_more_tv);
        this.regionFlagView.setOnClickListener(this);
        this.regionFlagTextView.setOnClickListener(this);
        (this.observePasswordBox = (CheckBox)this.loginDialog.findViewById(R.id.jar_dialog_login_cb_observe_password)).setVisibility(View.GONE);
        this.phoneInput = (EditTextWithDel)this.loginDialog.findViewById(R.id.jar_dialog_et_phone_number);
        this.passwordInput = (PasswordEditText)this.loginDialog.findViewById(R.id.jar_dialog_login_et_password);
        this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.fillFields();
    }

    /**
     * Handles Facebook and VK logins. A failure shows one toast, chosen in this order: IP block
     * with its code, then a connection error when the result is not used, then a generic error
     * when there is no error code, and otherwise the server's description. On success it sets
     * RESULT_OK with the result, remembers the account in LoginStore, stores the mode code and
     * finishes. Because resultState is already 1, finish then skips the cancel notice.
     */
    private void handleAccountResult(final ApiResult apiResult) {
        this.dismissDialog();
        if (!apiResult.isSuccess()) {
            if (apiResult.isIpForbid()) {
                this.showToast(this.getString(R.string.com_zzsdk2_ip_forbid, new Object[] { apiResult.getCodeNumber() }));
                return;
            }
            if (!apiResult.isUsed()) {
                this.showToastRes(R.string.com_zzsdk2_err_connect);
                return;
            }
            if (apiResult.getErrCode() == null) {
                this.showToastRes(R.string.com_zzsdk2_login_err);
                return;
            }
            this.showToast(this.getString(R.string.com_zzsdk2_login_err_desc, new Object[] { apiResult.getErrDesc() }));
        } else {
            this.resultState = 1;
            final Intent intent = new Intent();
            intent.putExtra("result", apiResult);
            this.setResult(Activity.RESULT_OK, intent);
            if (!TextUtils.isEmpty(apiResult.account)) {
                LoginStore.getInstance(this).saveAccount(apiResult.account);
            }
            ToastUtil.putString(this, LoginPhoneActivity.loginModeKey, this.loginMode.getCode());
            this.finish();
        }
    }

    /**
     * handleAccountResult finishes synchronously and stores loginMode's code, so the temporary
     * swap makes Facebook or VK the remembered mode. loginMode is restored to NORMAL afterwards.
     */
    private void handleAccountResultInMode(final ApiResult apiResult, final LoginMode loginMode) {
        this.loginMode = loginMode;
        this.handleAccountResult(apiResult);
        this.loginMode = LoginMode.NORMAL;
    }

    /**
     * On failure it first re-shows the dialog root that auto-login hides, so the user can correct
     * the input.
     */
    private void handlePhoneLoginResult(final AccountLoginResult accountLoginResult) {
        this.dismissDialog();
        if (!accountLoginResult.isSuccess()) {
            this.loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
            if (accountLoginResult.isIpForbid()) {
                this.showToast(this.getString(R.string.com_zzsdk2_ip_forbid, new Object[] { accountLoginResult.getCodeNumber() }));
                return;
            }
            if (!accountLoginResult.isUsed()) {
                this.showToastRes(R.string.com_zzsdk2_err_connect);
                return;
            }
            int messageRes = R.string.com_zzsdk2_err_unknown;
            // Maps server codes to messages, with any other code falling back to err_unknown. For
            // example, code 2 shows jar_password_error and logs "error code: 2".
            switch (accountLoginResult.getCodeNumber()) {
                case -1: {
                    messageRes = R.string.com_zzsdk2_login_err_not_exit;
                    break;
                }
                case 1: {
                    messageRes = R.string.jar_user_no_exist;
                    break;
                }
                case 2: {
                    messageRes = R.string.jar_password_error;
                    break;
                }
                case 3: {
                    messageRes = R.string.jar_user_in_black;
                    break;
                }
            }
            this.showToastRes(messageRes);
            Logger.e("LoginPhoneActivity, error code: " + accountLoginResult.getCodeNumber());
        } else {
            // Saves the region, flag, matcher, typed account, server userName and password so
            // onCreate can pre-fill them next time.
            AccountSaver.save(this, this.regionCountry, this.regionFlagRes, this.regionCode, this.phoneMatcher, this.account, accountLoginResult.userName, this.password);
            this.resultState = 1;
            final Intent intent = new Intent();
            intent.putExtra("result", accountLoginResult);
            this.setResult(Activity.RESULT_OK, intent);
            ToastUtil.putString(this, LoginPhoneActivity.loginModeKey, this.loginMode.getCode());
            this.finish();
        }
    }

    /**
     * Used after a successful registration (request 201). Unlike the other success paths, it
     * builds a full result Intent and both sends it to listener through the handler and sets it as
     * the activity result. is_register is true only when registerFlag equals 1. fbId is added only
     * in Facebook mode and only when the helper holds a user id.
     */
    private void onLoginSucceeded(final AccountLoginResult accountLoginResult, final String loginPassword) {
        this.resultState = 1;
        final Intent intent = new Intent();
        intent.putExtra("result", accountLoginResult);
        intent.putExtra("password", loginPassword);
        intent.putExtra("state", 0);
        intent.putExtra("code", accountLoginResult.code);
        intent.putExtra("token", accountLoginResult.token);
        intent.putExtra("login_type", accountLoginResult.loginType);
        intent.putExtra("is_register", accountLoginResult.registerFlag == 1);
        intent.putExtra("register_time", DateUtil.format(accountLoginResult.registerTime));
        intent.putExtra("last_login_time", DateUtil.format(accountLoginResult.lastLoginTime));
        if (this.loginMode == LoginMode.LOGIN_FACEBOOK) {
            String fbId = null;
            if (this.facebookLogin != null) {
                fbId = this.facebookLogin.getUserId();
            }
            if (fbId != null) {
                intent.putExtra("fbId", fbId);
            }
        }
        final Message message = this.handler.obtainMessage(20131129, intent);
        this.handler.sendMessage(message);
        this.setResult(Activity.RESULT_OK, intent);
        // Cache sync runs on its own thread so finish is not held up. The context is captured in a
        // field initializer before finish runs.
        new Thread("sync-cache") {
            final Context context = LoginPhoneActivity.this.getBaseContext();

            @Override
            public void run() {
                AccountApi.getInstance(this.context).syncCache();
            }
        }.start();
        ToastUtil.putString(this, LoginPhoneActivity.loginModeKey, this.loginMode.getCode());
        this.finish();
    }

    private void restoreState(final Bundle bundle) {
    }

    /**
     * Fails fast when validateInput rejects the fields, which also loads account and password from
     * the inputs. Auto mode shows a cancellable dialog labelled with the account and hides the
     * login root. Its task runs only after the dialog times out plus 3000 ms. Manual mode shows an
     * in-login dialog with no cancel text and runs the task at once.
     */
    private void startPhoneLogin(final boolean isAuto) {
        if (!this.validateInput()) {
            return;
        }
        this.loginTask = new AsyncTask() {
            protected AccountLoginResult doInBackground(final Object... array) {
                // Arguments arrive by position: AccountApi, region code, account, password. This
                // order must match both execute calls below.
                return ((AccountApi)array[0]).loginPhone((String)array[1], (String)array[2], (String)array[3]);
            }

            protected void handleResult(final AccountLoginResult accountLoginResult) {
                // The result is handled only when releaseTask accepts this task.
                if (LoginPhoneActivity.this.releaseTask(this)) {
                    LoginPhoneActivity.this.handlePhoneLoginResult(accountLoginResult);
                }
            }

            protected void onPostExecute(final Object o) {
                this.handleResult((AccountLoginResult)o);
            }
        };
        String cancelText;
        if (isAuto) {
            cancelText = this.getResources().getString(R.string.jar_cancel);
        }
        else {
            cancelText = null;
        }
        String message;
        if (isAuto) {
            message = this.account;
        }
        else {
            message = this.getResources().getString(R.string.jar_in_login);
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this, message, cancelText);
        // Re-shows the login root that auto mode hid when the loading dialog is cancelled.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                LoginPhoneActivity.this.loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
            }
        });
        loadingDialog.setCancelCallback(new LoadingDialog.CancelCallback() {
            @Override
            public void onCancel() {
                // Clearing allowRetry is what stops the delayed auto-login runnable once the user
                // has cancelled.
                LoginPhoneActivity.this.allowRetry = false;
                LoginPhoneActivity.this.cancelPendingWork();
                LoginPhoneActivity.this.loginTask = null;
            }
        });
        if (isAuto) {
            loadingDialog.setOnTimeoutListener(new LoadingDialog.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    // automatic login starts after a short delay unless the user cancelled
                    LoginPhoneActivity.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checks both the flag and isFinishing, because the user may cancel or
                            // the activity may close during the 3 s wait.
                            if (!LoginPhoneActivity.this.allowRetry || LoginPhoneActivity.this.isFinishing()) {
                                return;
                            }
                            LoginPhoneActivity.this.loginTask.execute(new Object[] { AccountApi.getInstance(LoginPhoneActivity.this.getBaseContext()), LoginPhoneActivity.this.regionCode, LoginPhoneActivity.this.account, LoginPhoneActivity.this.password });
                            LoginPhoneActivity.this.setTask(LoginPhoneActivity.this.loginTask);
                        }
                    }, 3000L);
                }
            });
        }
        else {
            this.loginTask.execute(new Object[] { AccountApi.getInstance(this.getBaseContext()), this.regionCode, this.account, this.password });
            this.setTask(this.loginTask);
        }
        // Only auto mode hides the login form, leaving the loading dialog alone on screen.
        if (isAuto) {
            this.loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);
        }
        loadingDialog.show();
        this.showDialog(loadingDialog);
    }

    private void startThirdPartyLogin(final String userId, final LoginMode loginMode) {
        // The mode is passed as the third argument and kept in the task, so onPostExecute can hand
        // it back to handleAccountResultInMode.
        final AsyncTask task = new AsyncTask() {
            private LoginMode mode;

            protected ApiResult doInBackground(final Object[] array) {
                final AccountApi accountApi = (AccountApi)array[0];
                final String userId = (String)array[1];
                this.mode = (LoginMode)array[2];
                if (this.mode == LoginMode.LOGIN_FACEBOOK) {
                    return accountApi.loginFacebook(userId);
                }
                if (this.mode == LoginMode.LOGIN_VK) {
                    return accountApi.loginVk(userId);
                }
                return null;
            }

            protected void handleResult(final ApiResult apiResult) {
                if (LoginPhoneActivity.this.releaseTask(this)) {
                    LoginPhoneActivity.this.handleAccountResultInMode(apiResult, this.mode);
                }
            }

            protected void onPostExecute(final Object o) {
                this.handleResult((ApiResult)o);
            }
        };
        task.execute(new Object[] { AccountApi.getInstance(this.getBaseContext()), userId, loginMode });
        this.setTask(task);
        // DialogHelper may return no dialog, in which case the task runs with nothing shown.
        // Cancelling the dialog cancels the pending work.
        final Dialog loadingDialog = DialogHelper.createLoadingDialog(this, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                LoginPhoneActivity.this.cancelPendingWork();
            }
        });
        if (loadingDialog != null) {
            this.showDialog(loadingDialog);
        }
    }

    /**
     * Stores the trimmed inputs in account and password as a side effect, and startPhoneLogin then
     * sends those values. An empty account only moves focus, with no toast. Other checks run in
     * order: empty password, validateAccount, validatePassword, then InputChecker.checkPhone. A
     * nonzero result from the validators is a string resource shown as a toast.
     */
    private boolean validateInput() {
        this.account = this.phoneInput.getText().toString().trim();
        this.password = this.passwordInput.getText().toString().trim();
        View view = null;
        if (this.account.length() == 0) {
            this.phoneInput.requestFocus();
            return false;
        }
        int errorRes;
        if (this.password.length() == 0) {
            errorRes = R.string.com_zzsdk2_err_password_empty;
            view = this.passwordInput;
        }
        else if ((errorRes = validateAccount(this.account)) != 0) {
            view = this.phoneInput;
        }
        else if ((errorRes = validatePassword(this.password)) != 0) {
            view = this.passwordInput;
        }
        else {
            // A rejected phone number returns false here without a toast from this method.
            if (!InputChecker.checkPhone(this, this.regionCountry, this.account, this.phoneMatcher)) {
                return false;
            }
            errorRes = 0;
        }
        // For example, a phone number with an empty password sets err_password_empty and focuses
        // the password field.
        if (view != null) {
            this.showToastRes(errorRes);
            view.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Called from onDestroy. It cancels any outstanding task and drops references, including the
     * password and the listener.
     */
    private void releaseResources() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.phoneInput = null;
        this.passwordInput = null;
        this.password = null;
        this.account = null;
        this.listener = null;
        this.autoLoginManager = null;
        this.facebookLogin = null;
    }

    /**
     * Writes only values that are present, so views keep their current content when a value is
     * empty or the flag is -1.
     */
    private void fillFields() {
        if (!TextUtils.isEmpty(this.regionCode)) {
            this.regionFlagTextView.setText(this.regionCode);
        }
        if (this.regionFlagRes != -1) {
            this.regionFlagView.setBackgroundResource(this.regionFlagRes);
        }
        if (!TextUtils.isEmpty(this.account)) {
            this.phoneInput.setText(this.account);
        }
        if (!TextUtils.isEmpty(this.password)) {
            this.passwordInput.setText(this.password);
        }
    }

    private void showLoginDialog() {
        (this.loginDialog = new Dialog(this)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.loginDialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        this.loginDialog.show();
        this.loginDialog.setContentView(R.layout.com_zzsdk2_dialog_login_phone);
        this.loginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The dialog cannot be cancelled. A back-key press finishes the whole activity, and
        // returning false still lets the dialog see the event.
        this.loginDialog.setCancelable(false);
        this.loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    LoginPhoneActivity.this.finish();
                }
                return false;
            }
        });
    }

    /**
     * Opened under request 202. It passes the typed phone number, password and region, and on
     * return onActivityResult reloads every field from AccountSaver.
     */
    private void openForgetPassword() {
        final Intent intent = new Intent(this.getBaseContext(), ForgetPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("phone_number", this.phoneInput.getText().toString().trim());
        intent.putExtra("region_code", this.regionCode);
        intent.putExtra("region_flag", this.regionFlagRes);
        if (this.passwordInput.getText().toString().trim() != null || !"".equals(this.passwordInput.getText().toString().trim())) {
            intent.putExtra("password", this.passwordInput.getText().toString().trim());
        }
        intent.putExtra("region_country", this.regionCountry);
        this.startActivityForResult(intent, 202);
    }

    /**
     * Reads the stored mode, defaulting to NORMAL's code. Facebook falls back to NORMAL when
     * FacebookHelper reports no session, and VK always falls back. NORMAL then starts an automatic
     * phone login with the pre-filled fields. Any exception is printed and swallowed, leaving the
     * dialog for manual login.
     */
    private void tryLoginFromCache() {
        try {
            LoginMode loginMode = LoginMode.parse(ToastUtil.getString(this, LoginPhoneActivity.loginModeKey, LoginMode.NORMAL.getCode()));
            Logger.d("llt2=" + loginMode);
            if (loginMode == null) {
                return;
            }
            if (loginMode == LoginMode.LOGIN_FACEBOOK) {
                if (!FacebookHelper.isLoggedIn()) {
                    loginMode = LoginMode.NORMAL;
                }
                else {
                    this.onFacebookReady();
                }
            }
            else if (loginMode == LoginMode.LOGIN_VK) {
                loginMode = LoginMode.NORMAL;
            }
            if (loginMode == LoginMode.NORMAL) {
                this.startPhoneLogin(true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onFacebookReady() {

    }

    /**
     * With no stored mode, parse returns null and nothing happens. The activity must still be
     * alive and autoLoginManager set. For example, a stored "1" parses to LOGIN_FACEBOOK and
     * returns without logging in, while "0" leads to startPhoneLogin(true).
     */
    private void tryAutoLogin() {
        try {
            Logger.d("try al " + (this.autoLoginManager != null));
            String savedMode = ToastUtil.getString(this, loginModeKey, null);
            Logger.d("llt=" + savedMode);
            LoginMode loginMode = LoginMode.parse(savedMode);
            if (loginMode != null && !isFinishing() && autoLoginManager != null) {
                if (loginMode != LoginMode.NORMAL) {
                    return;
                }
                this.tryLoginFromCache();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Runs on every finish path without a recorded success. It sends a state of -1 to the
        // listener and sets RESULT_CANCELED, and the guard keeps repeated finish calls from
        // notifying twice.
        if (this.resultState != 1 && this.resultState != -1) {
            this.resultState = -1;
            final Intent intent = new Intent();
            intent.putExtra("state", -1);
            this.handler.obtainMessage(20131129, intent).sendToTarget();
            this.setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded to the Facebook helper first, whatever its code, before non-OK
        // results are ignored.
        this.facebookLogin.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 201: {
                // A registration result counts as a completed login and is passed on together with
                // the password returned by the register screen.
                final RegisterResult2 registerResult2 = (RegisterResult2)intent.getSerializableExtra("result");
                intent.getStringExtra("account");
                this.onLoginSucceeded(registerResult2, intent.getStringExtra("password"));
                break;
            }
            case 202: {
                // The reset screen is expected to have updated AccountSaver, so every field is
                // reloaded from there and redrawn.
                this.regionCountry = AccountSaver.getCountry();
                this.regionFlagRes = AccountSaver.getFlag();
                this.regionCode = AccountSaver.getRegion();
                this.account = AccountSaver.getAccount();
                this.password = AccountSaver.getPassword();
                this.fillFields();
                break;
            }
            case 204: {
                // phoneMatcher is replaced even when the extra is absent. The flag and code views
                // update only when values are present.
                this.regionFlagRes = intent.getIntExtra("flag", -1);
                this.regionCode = intent.getStringExtra("region");
                this.regionCountry = intent.getStringExtra("country");
                this.phoneMatcher = intent.getStringExtra("phoneMatcher");
                if (this.regionFlagRes != -1) {
                    this.regionFlagView.setBackgroundResource(this.regionFlagRes);
                }
                if (!TextUtils.isEmpty(this.regionCode)) {
                    this.regionFlagTextView.setText(this.regionCode);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void onBackPressed() {
        this.finish();
    }

    public void onClick(final View view) {
        // Clicks are ignored while a dialog is showing or the activity is busy, which keeps a
        // second login or screen from starting during a request.
        if (this.isDialogShowing() || this.isBusy()) {
            return;
        }
        final int id = view.getId();
        if (id == -1) {
            return;
        }
        if (id == R.id.jar_dialog_login_cb_observe_password) {
            int inputType;
            if (this.observePasswordBox.isChecked()) {
                inputType = InputType.TYPE_CLASS_TEXT;
            }
            else {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            this.passwordInput.setInputType(inputType);
            return;
        }

        Intent intent = null;
        int requestCode = -1;
        if (id != R.id.jar_dialog_region_flag_more_tv && id != R.id.jar_dialog_region_flag_more_iv && id != R.id.jar_dialog_region_flag_more) {
            if (id == R.id.jar_dialog_login_btn_login) {
                // Checks emptiness with its own toasts before startPhoneLogin runs the full
                // validation.
                if (this.phoneInput.getText().toString().trim() != null && !"".equals(this.phoneInput.getText().toString().trim())) {
                    if (this.passwordInput.getText().toString().trim() == null || "".equals(this.passwordInput.getText().toString().trim())) {
                        this.showToast(this.getResources().getString(R.string.jar_null_password));
                        return;
                    }
                } else {
                    this.showToast(this.getResources().getString(R.string.jar_null_phone_number));
                    return;
                }
                this.startPhoneLogin(false);
                return;
            }
            if (id == R.id.jar_dialog_login_btn_forget_password) {
                // The same phone-code config picks both the reset screen here and the register
                // screen below.
                if (this.sdkConfig.getPhoneCode(getBaseContext())) {
                    openForgetPassword();
                    return;
                }
                // Without phone-code mode, reset goes through ResetToInputAccountActivity with
                // choose_type 2. It also uses request 202, so its result is handled like
                // openForgetPassword's.
                intent = new Intent(this.getBaseContext(), ResetToInputAccountActivity.class);
                intent.putExtra("choose_type", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("account", this.phoneInput.getText().toString().trim());
                requestCode = 202;
            }
            else if (id == R.id.jar_dialog_login_fl_return) {
                this.finish();
                return;
            }
            else if (id == R.id.jar_dialog_login_btn_register) {
                requestCode = 201;
                if (!this.sdkConfig.getPhoneCode(getBaseContext())) {
                    intent = new Intent(this.getBaseContext(), RegisterActivity.class);
                    if (this.needPermit) {
                        intent.putExtra("needPermit", this.needPermit);
                    }
                }
                else {
                    intent = new Intent(this.getBaseContext(), RegisterPhoneActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            else {
                // Ids not handled above are ignored.
                if (id != R.id.jar_dialog_login_btn_modify_password) {
                    return;
                }
                openForgetPassword();
                return;
            }
        }
        else {
            // Region views open RegionActivity under request 204, whose result updates the flag,
            // code, country and matcher.
            this.phoneInput.requestFocus();
            intent = new Intent(this.getBaseContext(), RegionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            requestCode = 204;
        }
        // Every branch reaching this call has set both intent and requestCode.
        this.startActivityForResult(intent, requestCode);
    }

    /**
     * The order matters. Saved values load before bindClickListeners fills the fields, and
     * showLoginDialog must come before AutoLoginManager and bindClickListeners, which both use the
     * dialog. The permission prompt takes precedence over auto-login, which is posted so it runs
     * after onCreate returns.
     */
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.regionCountry = AccountSaver.getCountry();
        this.regionFlagRes = AccountSaver.getFlag();
        this.regionCode = AccountSaver.getRegion();
        this.phoneMatcher = AccountSaver.getPhoneMatcher();
        this.account = AccountSaver.getAccount();
        this.password = AccountSaver.getPassword();
        this.sdkConfig = SDKManager.getInstance(this.getBaseContext()).getConfig();
        this.needPermit = this.getIntent().getBooleanExtra("needPermit", false);
        this.readListener(this.getIntent(), bundle);
        this.initFacebookLogin(bundle);
        this.restoreState(bundle);
        this.showLoginDialog();
        (this.autoLoginManager = new AutoLoginManager(this.loginDialog)).init(this, bundle);
        this.bindClickListeners(this);
        if (this.needPermit) {
            PermissionDialog.show(this);
        }
        else if (this.getIntent().getBooleanExtra("autoLogin", false)) {
            Logger.d("handle try al");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginPhoneActivity.this.tryAutoLogin();
                }
            });
        }
    }

    /**
     * Both managers are released before releaseResources nulls their references.
     */
    public void onDestroy() {
        super.onDestroy();
        this.autoLoginManager.release();
        this.facebookLogin.onDestroy();
        this.releaseResources();
    }

    protected void onNewIntent(final Intent intent) {
        this.readListener(intent, null);
    }

    /**
     * The dialog is dismissed on pause and shown again in onResume.
     */
    public void onPause() {
        super.onPause();
        this.facebookLogin.onPause();
        this.loginDialog.dismiss();
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.facebookLogin.onRestoreInstanceState(bundle);
        this.readListener(null, bundle);
    }

    protected void onResume() {
        super.onResume();
        this.loginDialog.show();
        this.facebookLogin.onResume();
        this.facebookLogin.refreshLoginState();
        final LoginMode normal = LoginMode.NORMAL;
    }

    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.facebookLogin.onSaveInstanceState(bundle);
        // The listener is registered again to get an id that readListener can resolve after the
        // activity is recreated.
        if (this.listener != null) {
            bundle.putLong("listener", ListenerRegistry.register(this.listener));
        }
    }

    /**
     * Modes are stored as ordinal strings, so reordering the constants would change the meaning of
     * saved values.
     */
    private enum LoginMode
    {
        NORMAL,
        LOGIN_FACEBOOK,
        LOGIN_VK;
        
        /**
         * Returns null for null, non-numeric or out-of-range input. For example, "2" gives
         * LOGIN_VK and "5" gives null.
         */
        public static LoginMode parse(final String s) {
            if (s != null) {
                try {
                    final int index = Integer.parseInt(s);
                    if (index >= 0 && index < values().length) {
                        return values()[index];
                    }
                }
                catch (Exception ex) {
                    // not a stored ordinal
                }
            }
            return null;
        }
        
        public String getCode() {
            return String.valueOf(this.ordinal());
        }
    }
}
