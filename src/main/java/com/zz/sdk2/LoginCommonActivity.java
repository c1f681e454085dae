/*
 * Shows a login dialog over the activity and signs a user in with an account and password, with a
 * Facebook or Google Play token, or through phone, register and password-change screens that it
 * starts for a result. Input from the dialog is checked by validateInput and sent through
 * AccountApi in an AsyncTask. The task is handed to setTask, and its result is handled only when
 * releaseTask accepts it, while a LoadingDialog covers the wait. Success puts the result in an
 * Intent, sets it as the activity result and finishes; failure shows the dialog again with a
 * toast. loginMode is shared state that each path sets before the result handlers read it, and its
 * ordinal code is saved so a later launch with the autoLogin extra can replay the mode.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;
import android.widget.TextView;

import com.zz.sdk2.entity.AccountEntry;
import com.zz.sdk2.entity.LoginStore;
import com.zz.sdk2.result.AccountLoginResult;
import com.zz.sdk2.result.ApiResult;
import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.AutoLoginManager;
import com.zz.sdk2.util.DateUtil;
import com.zz.sdk2.util.FacebookHelper;
import com.zz.sdk2.util.GoogleHelper;
import com.zz.sdk2.util.ListenerRegistry;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.PasswordEditText;
import com.zz.sdk2.widget.PermissionDialog;

import java.util.List;

public class LoginCommonActivity extends BaseActivity implements OnClickListener {
    
    /**
     * Key under which handleTokenResult saves the login mode's ordinal code and from which
     * autoLogin reads it back; changing it makes codes saved under the old key unreachable.
     */
    private static String LOGIN_MODE_KEY = "l.l.t";
    
    /**
     * 0：初始，1：成功，-1：取消
     */
    private int loginState = 0;

    /**
     * Read once in onCreate; decides whether the phone login entry is shown and which register
     * screen opens.
     */
    private SDKConfig sdkConfig;

    private MultiAutoCompleteTextView accountInput;

    /**
     * Taken from the launching intent; when true, onCreate shows PermissionDialog instead of
     * trying auto login, and the flag is passed on to the phone and register screens.
     */
    private boolean needPermit;

    private PasswordEditText passwordInput;

    private View userDeleteButton;

    private Dialog loginDialog;

    /**
     * Selects the result handler and the loading dialog variant; the login button, activity
     * results, the receiver and handleResultForMode all put it back to NORMAL.
     */
    private LoginMode loginMode = LoginMode.NORMAL;

    private CheckBox observePasswordBox;

    /**
     * Trimmed values last read by validateInput; they become the account task's parameters, and
     * the password is returned in the success intent.
     */
    private String account;
    private String password;

    /**
     * Built by each performLogin call, but executed only after validateInput passes, either at
     * once or after the auto-login delay.
     */
    private AsyncTask loginTask;

    /**
     * Cancelled with interruption and cleared by releaseResources during onDestroy.
     */
    private AsyncTask pendingTask;

    /**
     * Resolved from ListenerRegistry by id; receives the result intent of token logins through
     * resultHandler.
     */
    private SDKManager.IBaseListener loginListener;

    private ImageView logoView;

    /**
     * Timing state for the hidden logo gesture handled in onClick; together with logoClickCount it
     * counts rapid taps.
     */
    private long lastLogoClickTime;
    private int logoClickCount = 0;

    /**
     * Exists only when saved accounts were found; it backs the account dropdown and returns the
     * account and password for a picked row.
     */
    AccountAdapter accountAdapter;
    /**
     * Built on loginDialog in onCreate; autoLogin does nothing while this is null, and onDestroy
     * releases it and then clears it.
     */
    AutoLoginManager autoLoginManager;

    FacebookHelper facebookHelper;
    GoogleHelper googlePlayHelper;
    /**
     * Registered first in onCreate and unregistered in onDestroy when it was created.
     */
    private Receiver accountReceiver;

    /**
     * Looks up the listener id in the saved bundle first and falls back to the intent extra only
     * when the bundle gives -1. Example: a bundle without the key and an intent holding 7 make the
     * id 7, which is then fetched from ListenerRegistry.
     */
    private void loadListener(Intent intent, Bundle bundle) {
        long listenerId = -1;

        if (null != bundle) {
            listenerId = bundle.getLong("listener", -1);
        }
        if (-1 == listenerId && null != intent) {
            listenerId = intent.getLongExtra("listener", -1);
        }

        // Ids of zero or less are ignored, and an id the registry cannot resolve leaves the
        // current listener in place.
        if (listenerId > 0) {
            SDKManager.IBaseListener listener = ListenerRegistry.get(listenerId, SDKManager.IBaseListener.class);
            if (null != listener) {
                this.loginListener = listener;
            }
        }
    }

    /**
     * Must run before bindClicks, which binds the Facebook button through facebookHelper. A cancel
     * shows the dialog's root layout again; a success starts a token login with the Facebook user
     * id in LOGIN_FACEBOOK mode.
     */
    private void initFacebook(Bundle bundle) {
        facebookHelper = FacebookHelper.getInstance(getBaseContext());
        facebookHelper.init(this, bundle, new FacebookHelper.FacebookCallback() {

            @Override
            public void onCancel() {
                loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                startLogin(facebookHelper.getUserId(), LoginMode.LOGIN_FACEBOOK);
            }
        });
    }

    /**
     * The callback overrides no methods; googlePlayHelper is driven afterwards by the lifecycle
     * methods and by signIn from the auto-login timeout.
     */
    private void initGooglePlay(Bundle bundle) {
        googlePlayHelper = GoogleHelper.getInstance(getBaseContext());
        googlePlayHelper.init(this, bundle, new GoogleHelper.GoogleCallback() {
        });
    }

    /**
     * Needs the dialog content from createDialog and the Facebook helper; it also caches
     * accountInput, passwordInput, userDeleteButton and observePasswordBox, so it must run before
     * bindInputListeners, which uses them.
     */
    private void bindClicks(OnClickListener listener) {

        setDialogClickListener(loginDialog, R.id.jar_dialog_login_cb_observe_password, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_btn_login, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_fl_select, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_iv_user_delete, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_btn_forget_password, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_btn_register, listener);
        setDialogClickListener(loginDialog, R.id.jar_dialog_login_btn_modify_password, listener);

        // Only the visibility depends on the phone channel setting; the phone entry's click
        // listener is bound further down in either case.
        if (sdkConfig.getPhoneChannel(getBaseContext())) {
            loginDialog.findViewById(R.id.jar_dialog_login_other_phone).setVisibility(View.VISIBLE);
        } else {
            loginDialog.findViewById(R.id.jar_dialog_login_other_phone).setVisibility(View.GONE);
        }

        facebookHelper.bindLoginButton(loginDialog, R.id.jar_dialog_login_other_fb_loginbutton);

        // The Google entry is always hidden.
        loginDialog.findViewById(R.id.jar_dialog_login_other_gl).setVisibility(View.GONE);

        setDialogClickListener(loginDialog, R.id.jar_dialog_login_other_phone, listener);
        // The return button and the logo are bound to this activity itself rather than to the
        // passed listener.
        loginDialog.findViewById(R.id.jar_dialog_login_fl_return).setOnClickListener(this);
        observePasswordBox = (CheckBox) loginDialog.findViewById(R.id.jar_dialog_login_cb_observe_password);
        logoView = (ImageView) loginDialog.findViewById(R.id.jar_dialog_login_iv_logo);
        logoView.setOnClickListener(this);
        observePasswordBox.setVisibility(View.GONE); // 强制密码
        userDeleteButton = loginDialog.findViewById(R.id.jar_dialog_login_iv_user_delete);
        accountInput = (MultiAutoCompleteTextView) loginDialog.findViewById(R.id.jar_dialog_login_et_user);
        passwordInput = (PasswordEditText) loginDialog.findViewById(R.id.jar_dialog_login_et_password);
        // Starts masked; only a checked observe box in onClick would switch it to plain text.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Drops an inserted chunk only when it is exactly one space or one newline: typing a space
        // is removed, but pasting "a b" arrives as one source string and is kept. Returning ""
        // discards the chunk, and null keeps it unchanged.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        };

        passwordInput.setFilters(new InputFilter[] { inputFilter });
    }

    /**
     * 回调登录结果
     */
    private Handler resultHandler = new Handler() {
        // Runs on the main thread; it passes token login intents to loginListener, and onCreate
        // and the auto-login timeout also use this handler for post and postDelayed.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // Any other message code goes to the default Handler handling.
            case CALL_LOGIN_RESULT:
                if (null != loginListener) {
                    loginListener.onResult((Intent) msg.obj);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * The only message code handleMessage acts on; handleTokenResult sends it.
     */
    private static final int CALL_LOGIN_RESULT = 20131129;

    /**
     * Handles social-token results routed here by handleResultForMode, so result is never the null
     * that doInBackground gives for NORMAL. Success stores the result and mode code as the
     * activity result, records the login time under "login_common_time", remembers a non-empty
     * account in LoginStore and finishes. Failure shows the root layout again and picks one toast.
     */
    private void handleLoginResult(ApiResult result) {
        dismissDialog();
        if (result.isSuccess()) {
            loginState = 1;
            Intent intent = new Intent();
            intent.putExtra("result", result);
            intent.putExtra("mode", loginMode.toCode());
            setResult(RESULT_OK, intent);
            ToastUtil.putString(this, "login_common_time", System.currentTimeMillis() + "");
            if (!TextUtils.isEmpty(result.account)) {
                LoginStore store = LoginStore.getInstance(this);
                store.saveAccount(result.account);
            }
            finish();
        } else {
            loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);

            // Toast order: IP block with its code number first, then a connection error when
            // isUsed is false, then a generic error when there is no error code, else the server's
            // error description.
            if (result.isIpForbid()) {
                showToast(getString(R.string.com_zzsdk2_ip_forbid, result.getCodeNumber()));
            } else if (!result.isUsed()) {
                showToastRes(R.string.com_zzsdk2_err_connect);
            } else if (result.getErrCode() == null) {
                showToastRes(R.string.com_zzsdk2_login_err);
            } else {
                showToast(getString(R.string.com_zzsdk2_login_err_desc, result.getErrDesc()));
            }

        }
    }

    /**
     * Runs the token login in the background with AccountApi, the token and the mode as
     * parameters, registers the task with setTask and covers it with a loading dialog whose cancel
     * calls cancelPendingWork. The mode travels as a task parameter, so the result is handled in
     * the mode the task started with even if loginMode changed meanwhile.
     */
    private void startLogin(final String token, final LoginMode mode) {
        final AsyncTask task = new AsyncTask() {
            // Set in doInBackground and read in onResult on the main thread after the background
            // step has finished.
            private LoginMode taskMode;

            protected ApiResult doInBackground(Object[] params) {
                AccountApi api = (AccountApi) params[0];
                String token = (String) params[1];
                taskMode = (LoginMode) params[2];
                ApiResult result = null;
                if (taskMode == LoginMode.LOGIN_FACEBOOK) {
                    if (null != facebookHelper) {
                        result = api.loginFacebook(token, facebookHelper.getAccessToken(), facebookHelper.getUserName());
                    } else {
                        result = api.loginFacebook(token);
                    }
                } else if (taskMode == LoginMode.LOGIN_VK) {
                    result = api.loginVk(token);
                } else if (taskMode == LoginMode.LOGIN_GOOGLEPLAY) {
                    // Expects a token of the form "a|b"; the pipe is escaped because split takes a
                    // regular expression, so "id|tok" gives "id" and "tok". A token without a pipe
                    // leaves only one element.
                    String[] args = token.split("\\|");
                    result = api.loginGooglePlay(args[0], args[1]);
                }
                return result;
            }

            protected void onResult(ApiResult result) {
                // The result is handled only when releaseTask accepts this task.
                if (releaseTask(this)) {
                    handleResultForMode(result, taskMode);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((ApiResult) result);
            }
        };
        task.execute(AccountApi.getInstance(getBaseContext()), token, mode);

        setTask(task);

        String msg = getResources().getString(R.string.jar_in_login);
        LoadingDialog dialog = new LoadingDialog(this, msg);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                cancelPendingWork();
            }
        });
        dialog.show();
        showDialog(dialog);
    }

    /**
     * Sets loginMode for the duration of handleLoginResult so the success intent carries the
     * task's mode code, then goes back to NORMAL. NORMAL results are skipped because
     * doInBackground returns null for that mode.
     */
    private void handleResultForMode(ApiResult result, LoginMode mode) {
        loginMode = mode;
        if (mode != LoginMode.NORMAL) {
            handleLoginResult(result);
        }

        loginMode = LoginMode.NORMAL;
    }

    /**
     * Cleared when the user cancels the loading dialog; the delayed auto-login step then does
     * nothing. Nothing in this class sets it back to true, so later auto-login timeouts in the
     * same activity are skipped too.
     */
    private boolean waitingForResult = true;

    /**
     * Builds the account-password task and chooses a loading dialog variant. A manual login runs
     * the task at once; an auto login waits for the dialog's timeout and 3000 ms more before
     * deciding which kind of login to start.
     */
    private void performLogin(final boolean autoLogin) {

        // && binds tighter than ||, so a non-null social mode skips validation here, and NORMAL or
        // null modes go on only when validateInput passes.
        if (loginMode != null && loginMode != LoginMode.NORMAL || validateInput()) {

        } else {
            return;
        }

        loginTask = new AsyncTask() {
            protected AccountLoginResult doInBackground(Object[] params) {
                return ((AccountApi) params[0]).loginAccount((String) params[1], (String) params[2]);
            }

            protected void onResult(AccountLoginResult result) {
                if (releaseTask(this)) {
                    handleAccountResult(result);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((AccountLoginResult) result);
            }
        };

        String msg = null;
        LoadingDialog dialog = null;

        // msg stays null for manual logins and holds the cancel label only for auto login.
        if (autoLogin) {
            msg = getResources().getString(R.string.jar_cancel);
        }

        // Variant 1 is used for a logged-in Facebook session and variant 2 when Google is
        // available; otherwise a text dialog shows the account being auto-logged in, or the "in
        // login" text for a manual login.
        if (loginMode == LoginMode.LOGIN_FACEBOOK && FacebookHelper.isLoggedIn()) {
            dialog = new LoadingDialog(LoginCommonActivity.this, msg, 1);
        } else if (loginMode == LoginMode.LOGIN_GOOGLEPLAY && GoogleHelper.isAvailable(LoginCommonActivity.this)) {
            dialog = new LoadingDialog(LoginCommonActivity.this, msg, 2);
        } else {
            String text = autoLogin ? account : getResources().getString(R.string.jar_in_login);
            dialog = new LoadingDialog(LoginCommonActivity.this, text, msg);
        }

        // The cancel listener shows the root layout again, which auto login hides, while the
        // cancel callback below stops the pending work and drops the task.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
            }
        });

        dialog.setCancelCallback(new LoadingDialog.CancelCallback() {
            @Override
            public void onCancel() {
                waitingForResult = false;
                cancelPendingWork();
                loginTask = null;
            }
        });
        // Example: a saved code "0" gives NORMAL; when the dialog times out, 3000 ms later the
        // fields filled from the first saved account are validated and the task runs. The saved
        // mode key is removed only after the Facebook and VK branches, because the Google and
        // account branches return first.
        if (autoLogin) {
            dialog.setOnTimeoutListener(new LoadingDialog.OnTimeoutListener() {

                @Override
                public void onTimeout() {
                    resultHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (waitingForResult) {
                                if (loginMode == LoginMode.LOGIN_FACEBOOK && FacebookHelper.isLoggedIn()) {

                                    dismissDialog();
                                    loginDialog.findViewById(R.id.jar_dialog_login_other_fb_loginbutton).performClick();

                                } else if (loginMode == LoginMode.LOGIN_VK && GoogleHelper.isAvailable(LoginCommonActivity.this)) {
                                    if (googlePlayHelper != null) {
                                        googlePlayHelper.signIn();
                                    }
                                } else if (loginMode == LoginMode.LOGIN_GOOGLEPLAY && GoogleHelper.isAvailable(LoginCommonActivity.this)) {
                                    dismissDialog();
                                    if (googlePlayHelper != null) {
                                        googlePlayHelper.signIn();
                                    }
                                    return;
                                } else {
                                    if (validateInput()) {
                                        // An AsyncTask can be executed only once; performLogin
                                        // builds a new loginTask on each call, so this does not
                                        // reuse a started task.
                                        loginTask.execute(AccountApi.getInstance(getBaseContext()), account, password);
                                        setTask(loginTask);
                                    }
                                    return;
                                }
                                ToastUtil.removeValue(LoginCommonActivity.this, LOGIN_MODE_KEY);
                            }

                        }
                    }, 3000);
                }
            });
        } else {
            // Reads the fields into account and password again just before they are passed to the
            // task.
            if (validateInput()) {
                loginTask.execute(AccountApi.getInstance(getBaseContext()), account, password);
                setTask(loginTask);
            }
        }
        // Hides the login layout during auto login so only the loading dialog shows; a cancel or a
        // failed result makes it visible again.
        if (autoLogin) {
            loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);
        }
        dialog.show();

        showDialog(dialog);
    }

    /**
     * Handles the account-password task's result. Success returns the result, the entered password
     * and the token as the activity result and finishes; unlike handleTokenResult it neither
     * notifies loginListener nor saves the login mode.
     */
    private void handleAccountResult(AccountLoginResult result) {
        dismissDialog();

        if (result.isSuccess()) {
            loginState = 1;
            Intent intent = new Intent();
            intent.putExtra("result", result);
            intent.putExtra("password", password);
            intent.putExtra("access_token",result.token);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            loginDialog.findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);

            // Error codes map to toasts: 1 is an unknown user, 2 a wrong password, 3 a blacklisted
            // user, and anything else an unknown error. For example code 2 shows
            // jar_password_error and logs "error code: 2".
            if (result.isIpForbid()) {
                showToast(getString(R.string.com_zzsdk2_ip_forbid, result.getCodeNumber()));
            } else {
                int resId = -1;
                if (result.isUsed()) {
                    int code = result.getCodeNumber();
                    switch (code) {
                    case 1:
                        resId = R.string.jar_user_no_exist;
                        break;
                    case 2:
                        resId = R.string.jar_password_error;
                        break;
                    case 3:
                        resId = R.string.jar_user_in_black;
                        break;
                    default:
                        resId = R.string.com_zzsdk2_err_unknown;
                        break;
                    }
                    Logger.e("LoginCommonActivity, error code: " + code);
                } else {
                    resId = R.string.com_zzsdk2_err_connect;
                }
                showToastRes(resId);
            }
        }
    }

    /**
     * Reads the saved mode code, defaulting to NORMAL's "0". parse returns null for unreadable
     * codes, which stops the attempt, as does a finishing activity or a missing autoLoginManager.
     * Exceptions are printed and swallowed.
     */
    private void autoLogin() {
        // 当前状况不合适自动登录，则不登录
        try {
            String savedCode = ToastUtil.getString(this, LOGIN_MODE_KEY, LoginMode.NORMAL.toCode());
            // The result of this first parse is discarded; the mode is taken from the second call.
            LoginMode.parse(savedCode);
            Logger.d("llt=" + savedCode);
            this.loginMode = LoginMode.parse(savedCode);
            if (null != loginMode && !isFinishing() && null != autoLoginManager) {
                performLogin(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes without setting a new result; the back key on the login dialog does the same
     * through its key listener.
     */
    public void onBackPressed() {
        finish();
    }

    public void onClick(View view) {

        // Clicks are ignored while a dialog is showing or work is busy, so a login cannot be
        // started twice.
        if (isDialogShowing() || isBusy()) {
            return;
        }

        int id = view.getId();
        
        if (id == R.id.jar_dialog_login_iv_logo) {
            // Taps under 500 ms apart are counted: taps at 0, 200, 400, 600 and 800 ms reach five,
            // show the version text and reset. A gap of 500 ms or more, or the first tap, restarts
            // the count at 1.
            long now = System.currentTimeMillis();
            if (0 == lastLogoClickTime || now - lastLogoClickTime >= 500) {
                logoClickCount = 1;
            } else {
                logoClickCount += 1;
            }
            lastLogoClickTime = now;

            if (5 == logoClickCount) {
                ToastUtil.showToast(this, SDKManager.getVersionDesc());
                logoClickCount = 0;
                lastLogoClickTime = 0;
            }
        } else if (id == R.id.jar_dialog_login_fl_return) {
            finish();
        } else if (id == R.id.jar_dialog_login_cb_observe_password) {
            passwordInput.setInputType(observePasswordBox.isChecked() ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (id == R.id.jar_dialog_login_btn_login) {
            // Forcing NORMAL means performLogin cannot skip validateInput through a social mode
            // left from earlier.
            loginMode = LoginMode.NORMAL;
            if (accountInput.getText().toString().trim() != null && !"".equals(accountInput.getText().toString().trim())) {
                if (passwordInput.getText().toString().trim() != null && !"".equals(passwordInput.getText().toString().trim())) {
                    performLogin(false);
                } else {
                    showToast(getResources().getString(R.string.com_zzsdk2_err_password_empty));
                }
            } else {
                showToast(getResources().getString(R.string.com_zzsdk2_err_account_empty));
            }
        } else if (id == R.id.jar_dialog_login_fl_select) {
            accountInput.showDropDown();
        } else if (id == R.id.jar_dialog_login_iv_user_delete) {
            accountInput.setText("");
            passwordInput.setText("");
        } else if (id == R.id.jar_dialog_login_other_phone) {
            // Request codes: 301 register, 302 forget password, 303 modify password, 304 phone
            // login. onActivityResult handles 301, 303 and 304 itself; 302 results reach only the
            // helpers.
            Intent phoneIntent = new Intent(getBaseContext(), LoginPhoneActivity.class);
            if (needPermit) {
                phoneIntent.putExtra("needPermit", needPermit);
            }
            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(phoneIntent, 304);
        } else if (id == R.id.jar_dialog_login_btn_forget_password) {
            Intent forgetIntent = new Intent(getBaseContext(), ResetToInputAccountActivity.class);
            forgetIntent.putExtra("choose_type", 2);
            forgetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            forgetIntent.putExtra("account", accountInput.getText().toString().trim());
            startActivityForResult(forgetIntent, 302);
        } else if (id == R.id.jar_dialog_login_btn_register) {
            Intent registerIntent = null;
            // The phone register screen is used only when both the phone channel and phone code
            // settings are on.
            if (sdkConfig.getPhoneChannel(getBaseContext()) && sdkConfig.getPhoneCode(getBaseContext())) {
                registerIntent = new Intent(getBaseContext(), RegisterPhoneActivity.class);
            } else {
                registerIntent = new Intent(getBaseContext(), RegisterActivity.class);
            }
            if (needPermit) {
                registerIntent.putExtra("needPermit", needPermit);
            }
            registerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(registerIntent, 301);
        } else if (id == R.id.jar_dialog_login_btn_modify_password) {
            Intent modifyIntent = new Intent(getBaseContext(), ModifyActivity.class);
            modifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            modifyIntent.putExtra("account", accountInput.getText().toString().trim());
            modifyIntent.putExtra("password", passwordInput.getText().toString().trim());
            startActivityForResult(modifyIntent, 303);
        }

    }

    /**
     * Every result goes to the Facebook and Google helpers first, whatever its code. For
     * RESULT_OK, 301 and 304 carry a finished login and go through handleTokenResult in NORMAL
     * mode, while 303 fills in the changed credentials and saves them. Failures such as null data
     * are printed and swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            facebookHelper.onActivityResult(requestCode, resultCode, data);
            googlePlayHelper.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                String account;
                String password;
                switch (requestCode) {
                case 301:
                    RegisterResult2 result = (RegisterResult2) data.getSerializableExtra("result");

                    loginMode = LoginMode.NORMAL;
                    handleTokenResult(result);
                    break;
                case 304:
                    AccountLoginResult loginResult = (AccountLoginResult) data.getSerializableExtra("result");
                    loginMode = LoginMode.NORMAL;
                    handleTokenResult(loginResult);
                    break;
                case 303:
                    loginMode = LoginMode.NORMAL;
                    account = data.getStringExtra("account");
                    password = data.getStringExtra("password");
                    accountInput.setText(account);
                    passwordInput.setText(password);
                    // Saves the new pair so it can be offered again later.
                    AccountSaver.save(this, account, password);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full result intent: state 0, code, token, login type, is_register true only when
     * registerFlag is 1, formatted register and last-login times, and fbId only in Facebook mode
     * when an id exists. It then notifies the listener, sets the activity result, syncs the cache,
     * saves the mode code for the next auto login and finishes.
     */
    private void handleTokenResult(AccountLoginResult result) {
        loginState = 1;
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("state", 0);
        intent.putExtra("code", result.code);
        intent.putExtra("token", result.token);
        intent.putExtra("login_type", result.loginType);
        intent.putExtra("is_register", result.registerFlag == 1 ? true : false);
        intent.putExtra("register_time", DateUtil.format(result.registerTime));
        intent.putExtra("last_login_time", DateUtil.format(result.lastLoginTime));
        if (loginMode == LoginMode.LOGIN_FACEBOOK) {
            String fbId = null;
            if (null != facebookHelper) {
                fbId = facebookHelper.getUserId();
            }
            if (null != fbId) {
                intent.putExtra("fbId", fbId);
            }
        }

        // Sent as a message so the listener is called from the handler's queue on the main thread
        // after this method returns.
        Message message = resultHandler.obtainMessage(CALL_LOGIN_RESULT, intent);
        resultHandler.sendMessage(message);

        setResult(RESULT_OK, intent);
        // The context is taken when the thread is created so the sync does not need the activity
        // after finish.
        new Thread("sync-cache") {
            final Context context = LoginCommonActivity.this.getBaseContext();

            public void run() {
                AccountApi.getInstance(context).syncCache();
            };
        }.start();
        // The callers shown set NORMAL first, so the saved code is "0" on these paths.
        ToastUtil.putString(this, LOGIN_MODE_KEY, loginMode.toCode());
        finish();
    }

    /**
     * The order matters: facebookHelper must exist before bindClicks, loginDialog before
     * AutoLoginManager and bindClicks, and bindClicks before bindInputListeners. Any exception
     * during setup finishes the activity.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            registerAccountReceiver();
            sdkConfig = SDKManager.getInstance(getBaseContext()).getConfig();
            needPermit = getIntent().getBooleanExtra("needPermit", false);
            loadListener(getIntent(), savedInstanceState);
            initFacebook(savedInstanceState);
            onInitExtras(savedInstanceState);
            
            initGooglePlay(savedInstanceState);
            createDialog();
            autoLoginManager = new AutoLoginManager(loginDialog);
            autoLoginManager.init(this, savedInstanceState);
            bindClicks(this);
            bindInputListeners();
            if (needPermit) {
                PermissionDialog.show(this);
            } else if (getIntent().getBooleanExtra("autoLogin", false)) {
                Logger.d("handle try al");
                // Posting defers autoLogin until after onCreate returns, once the views and saved
                // accounts are in place.
                resultHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        autoLogin();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }


    }

    /**
     * Called between the Facebook and Google setup in onCreate.
     */
    private void onInitExtras(Bundle savedInstanceState) {
        // do nothing
    }

    /**
     * Stops the helpers, then releaseResources clears the fields; every step sits in one try, so
     * an exception skips the steps after it.
     */
    public void onDestroy() {

        try {
            super.onDestroy();
            autoLoginManager.release();
            facebookHelper.onDestroy();
            googlePlayHelper.onDestroy();
            releaseResources();
            if (null != accountReceiver) {
                unregisterReceiver(accountReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the listener is read from the new intent; extras such as autoLogin or needPermit are
     * not processed again.
     */
    protected void onNewIntent(Intent intent) {
        loadListener(intent, null);
    }

    public void onPause() {
        super.onPause();
        try {
            facebookHelper.onPause();
            // The login dialog is dismissed on pause and shown again by onResume.
            loginDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recovers the listener id that onSaveInstanceState stored in the bundle.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            facebookHelper.onRestoreInstanceState(savedInstanceState);
            loadListener(null, savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();

        try {
            loginDialog.show();
            facebookHelper.onResume();
            facebookHelper.refreshLoginState();
            LoginMode mode = LoginMode.NORMAL;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers the listener and stores its id so loadListener can recover it after the activity
     * is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            facebookHelper.onSaveInstanceState(outState);
            if (null != loginListener) {
                outState.putLong("listener", ListenerRegistry.register(loginListener));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the Google helper's start and stop in step with the activity.
     */
    protected void onStart() {
        super.onStart();
        try {
            googlePlayHelper.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onStop() {

        try {
            super.onStop();
            googlePlayHelper.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending task and drops references to views, credentials, the listener and the
     * helpers; it runs after those helpers are stopped in onDestroy.
     */
    private void releaseResources() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        accountInput = null;
        passwordInput = null;
        password = null;
        account = null;
        loginListener = null;
        autoLoginManager = null;
        facebookHelper = null;
        googlePlayHelper = null;
    }

    /**
     * Stores the trimmed fields, then checks in order: an empty account only takes focus with no
     * toast; then an empty password, validateAccount, and validatePassword with 45. The first
     * non-zero resource id is shown and focuses its field. Example: account "abc" with password ""
     * shows the empty-password toast and focuses the password.
     */
    private boolean validateInput() {
        account = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (account.length() == 0) {
            accountInput.requestFocus();
            return false;
        }

        int err = 0;
        View focusView = null;

        if (password.length() == 0) {
            err = R.string.com_zzsdk2_err_password_empty;
            focusView = passwordInput;
        } else if ((err = validateAccount(account)) != 0) {
            focusView = accountInput;
        } else if ((err = validatePassword(password, 45)) != 0) {
            focusView = passwordInput;
        } else {
            return true;
        }

        showToastRes(err);
        focusView.requestFocus();
        return false;
    }

    /**
     * Sets up the account field. The delete key clears the password, focus and non-empty text show
     * the delete button, GO is consumed, the space filter is applied, and saved accounts fill the
     * dropdown and the first entry.
     */
    private void bindInputListeners() {
        accountInput.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any delete press in the account field clears the password, so a saved password
                // never stays with an edited account.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && passwordInput != null) {
                    passwordInput.setText("");
                }
                return false;
            }
        });

        accountInput.setSingleLine(true);
        accountInput.setAutoLinkMask(Linkify.WEB_URLS);
        accountInput.requestFocus();
        accountInput.clearListSelection();
        accountInput.setTokenizer(new CommaTokenizer());
        accountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for GO only consumes the action; it does not start a login.
                return actionId == EditorInfo.IME_ACTION_GO;
            }

        });
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                userDeleteButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                if (hasFocus) {
                    // Each time the account gains focus the observe box is hidden again.
                    observePasswordBox.setVisibility(View.GONE);
                }
            }
        });

        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.toString().equals(" ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        };

        accountInput.setFilters(new InputFilter[] { inputFilter });
        accountInput.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(accountInput.getText().toString().trim())) {
                    setViewVisibility(R.id.jar_dialog_login_iv_user_delete, View.VISIBLE);
                } else {
                    setViewVisibility(R.id.jar_dialog_login_iv_user_delete, View.GONE);
                }
            }
        });

        // Nothing is set up when the list is null or empty, and accountAdapter then stays null.
        List<AccountEntry> accounts = AccountApi.getSavedAccounts(this);
        if ((null != accounts) && (accounts.size() > 0)) {
            accountAdapter = new AccountAdapter(this, accounts);
            accountInput.setAdapter(accountAdapter);
            accountInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView arg0, View view, int position, long arg3) {
                    String acc = accountAdapter.getAccount(position);
                    String pwd = accountAdapter.getPassword(position);
                    accountInput.requestFocus();
                    if (!TextUtils.isEmpty(acc)) {
                        accountInput.setText(acc);
                    }
                    if (!TextUtils.isEmpty(pwd)) {
                        passwordInput.setText(pwd);
                    }
                }
            });

            // Prefills the first saved entry; this is what the NORMAL auto-login path validates.
            AccountEntry entry = accounts.get(0);
            if (!TextUtils.isEmpty(entry.account)) {
                accountInput.setText(entry.account);
            }
            if (!TextUtils.isEmpty(entry.password)) {
                passwordInput.setText(entry.password);
            }

        }
    }

    /**
     * Listens for the "com.zz.sdk2.FindActivity" action, which the Receiver handles.
     */
    private void registerAccountReceiver() {
        accountReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zz.sdk2.FindActivity");
        // From Android 13 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(accountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders that hold the app's own signature permission reach it.
            registerReceiver(accountReceiver, filter, getPackageName() + ".permission.ZZSDK2_RECEIVER", null);
        }
    }

    /**
     * The dialog is shown before its content is set; if setting the content fails, the later
     * findViewById calls in bindClicks fail and onCreate's catch finishes the activity.
     */
    private void createDialog() {
        loginDialog = new Dialog(this);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);
        loginDialog.show();
        try {
            loginDialog.setContentView(R.layout.com_zzsdk2_dialog_login);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Clearing this flag lets the soft keyboard show for the dialog's input fields.
        loginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Not cancelable, so back is handled only by the key listener below, which finishes the
        // activity; returning false leaves the key to default handling.
        loginDialog.setCancelable(false);
        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });

    }

    /**
     * Codes are ordinals: NORMAL "0", LOGIN_FACEBOOK "1", LOGIN_VK "2", LOGIN_GOOGLEPLAY "3";
     * reordering the constants changes what saved codes mean.
     */
    private enum LoginMode {
        NORMAL, LOGIN_FACEBOOK, LOGIN_VK, LOGIN_GOOGLEPLAY;
        public String toCode() {
            return String.valueOf(ordinal());
        }

        /**
         * Returns null for null, non-numeric or out-of-range input: "x" and "7" both give null,
         * while "3" gives LOGIN_GOOGLEPLAY.
         */
        public static LoginMode parse(String value) {
            if (null != value) {
                try {
                    int index = Integer.parseInt(value);
                    if (index >= 0 && index < LoginMode.values().length) {
                        return LoginMode.values()[index];
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }
    }

    /**
     * Fills both fields from the broadcast's extras, sets loginMode to NORMAL so a later login
     * validates them, and saves the pair on a background thread.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reset the login type
            loginMode = LoginMode.NORMAL;
            String account = intent.getStringExtra("account");
            String password = intent.getStringExtra("password");
            accountInput.setText(account);
            passwordInput.setText(password);
            // Values are read back from the widgets after setText so they are trimmed the same way
            // validateInput reads them.
            LoginCommonActivity.this.password = passwordInput.getText().toString().trim();
            final AccountEntry entry = new AccountEntry();
            entry.account = accountInput.getText().toString().trim();
            entry.password = passwordInput.getText().toString().trim();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; the entry was built before the thread started, so
                    // later edits to the fields do not change what is saved.
                    AccountApi.getInstance(getBaseContext()).saveAccount(entry);
                }
            }).start();
        }
    }

}
