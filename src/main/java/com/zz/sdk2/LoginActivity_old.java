/*
 * Signs a user in by account and password, quick login or Facebook, running each network call in
 * an AsyncTask behind a loading dialog whose cancel calls cancelPendingWork. Results pass through
 * handleResult or handleLoginResult. On success, onLoginSuccess builds an Intent with state 0,
 * code, token and, for Facebook, fbId. It sends that Intent to the registered listener through the
 * handler, sets RESULT_OK, stores the login type under prefKey and finishes. Any other exit goes
 * through finish, which reports state -1 once. The listener is found by id in ListenerRegistry and
 * re-registered on save, so a recreated activity finds it again.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zz.sdk2.result.AccountLoginResult;
import com.zz.sdk2.result.ApiResult;
import com.zz.sdk2.result.ApiResult2;
import com.zz.sdk2.result.RegisterResult2;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AutoLoginManager;
import com.zz.sdk2.util.DialogHelper;
import com.zz.sdk2.util.FacebookHelper;
import com.zz.sdk2.util.ListenerRegistry;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.LAutoCompleteTextView;
import com.zz.sdk2.widget.PermissionDialog;

/**
 * 此界面可以通过三种方式登陆：
 * <p>普通登陆，帐号密码。<p>Facebook登陆<p>自动登陆</p>
 */
public class LoginActivity_old extends BaseActivity implements
        View.OnClickListener {

    /**
     * Created in onCreate by initFacebook before initViews binds its button; lifecycle callbacks
     * forward to it, and clearFields nulls it in onDestroy.
     */
    FacebookHelper facebookLogin;

    /**
     * Created and initialised with the saved state in onCreate, bound to the inputs in initViews
     * and asked for the confirm dialog in autoLogin; released in onDestroy.
     */
    AutoLoginManager autoLoginManager;

    /**
     * Read from the launch Intent; when true, onCreate shows the permission dialog instead of auto
     * login, and the flag is forwarded to the register screen.
     */
    private boolean needPermit;
    private SDKConfig config;
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * 该Activity的结果状态：1 登录成功，-1 已取消返回，0 尚未结束。
     */
    private int resultState = 0;
    /**
     * NORMAL except while handleTypedResult runs, when it holds the third-party type so that
     * onLoginSuccess can add fbId and store that type.
     */
    private LoginType loginType = LoginType.NORMAL;
    private SDKManager.IBaseListener listener;

    /**
     * Filled with trimmed input text by validateInput, then passed by value to the login task.
     */
    private String account;
    private String password;
    private AsyncTask loginTask;

    /**
     * Built without a Looper argument, so it runs on the thread that constructs the activity;
     * listener callbacks arrive on a later turn of that thread's loop, not inside the calling
     * method.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only the result code posted by onLoginSuccess and finish is handled here; any other
            // message goes to the default handling.
            if (msg.what != 20131129) {
                super.handleMessage(msg);
                return;
            }
            // With no listener, because none was registered or clearFields has run, the result
            // Intent is dropped.
            if (listener != null) {
                listener.onResult((Intent) msg.obj);
            }
        }
    };


    /**
     * 初始界面的组分
     *
     * @param listener 要设置到各按钮上监听器
     */
    private void initViews(Context context, View.OnClickListener listener) {
        ((ImageView) findViewById(R.id.com_zzsdk2_login_background))
                .setImageDrawable(config.getLoginBackground(context));
        // Needs facebookLogin already set, which initFacebook does earlier in onCreate.
        facebookLogin.bindLoginButton(R.id.com_zzsdk2_bt_login_facebook);

        setViewClickListener(R.id.com_zzsdk2_bt_login, listener);
        setViewClickListener(R.id.com_zzsdk2_bt_register, listener);
        setViewClickListener(R.id.com_zzsdk2_tv_forget_password, listener);
        setViewClickListener(R.id.com_zzsdk2_tv_modify_password, listener);
        setViewClickListener(R.id.com_zzsdk2_bt_clean_input, listener);
        setViewClickListener(R.id.com_zzsdk2_bt_account_select, listener);
        setViewClickListener(R.id.com_zzsdk2_bt_quick_login, listener);
        // A null or empty homepage hides the whole panel; otherwise only the button gets the click
        // listener.
        CharSequence homepage = config.getHomePage(context);
        if (homepage == null || homepage.length() == 0) {
            this.setViewVisibility(R.id.com_zzsdk2_pannel_login_homepage,
                    View.GONE);
        } else {
            setViewClickListener(R.id.com_zzsdk2_bt_login_homepage, listener);
        }
        // The VK panel is always hidden, and its button gets no click listener here.
        this.setViewVisibility(R.id.com_zzsdk2_pannel_login_vk, View.GONE);

        accountInput = (EditText) findViewById(R.id.com_zzsdk2_et_account);
        passwordInput = (EditText) findViewById(R.id.com_zzsdk2_et_password);
        autoLoginManager.bindInputs(accountInput, passwordInput);

    }

    /**
     * 从启动Intent或者保存的Bundle中读取监听器
     */
    private void readListener(Intent intent, Bundle savedInstanceState) {
        // -1 means no id. The saved bundle wins over the Intent: with no "listener" key in the
        // bundle, an Intent extra of 42 is used instead. Only positive ids are looked up, and a
        // failed lookup keeps the previous listener.
        long listenerId = -1;
        if (savedInstanceState != null) {
            listenerId = savedInstanceState.getLong("listener", -1);
        }
        if (listenerId == -1 && intent != null) {
            listenerId = intent.getLongExtra("listener", -1);
        }
        if (listenerId > 0) {
            SDKManager.IBaseListener found = ListenerRegistry.get(listenerId,
                    SDKManager.IBaseListener.class);
            if (found != null) {
                listener = found;
            }
        }
    }

    private void initFacebook(Bundle savedInstanceState) {
        facebookLogin = FacebookHelper.getInstance(getBaseContext());
        facebookLogin.init(this, savedInstanceState, new FacebookHelper.FacebookCallback() {
            @Override
            public void onSuccess() {
                // The Facebook user id serves as the credential for the server login; a cancel
                // does nothing.
                startThirdPartyLogin(facebookLogin.getUserId(), LoginType.LOGIN_FACEBOOK);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Dismisses the loading dialog first. A success must be an AccountLoginResult, since it is
     * cast. A failure that was used and carries an error code shows its description; a used one
     * without a code shows the generic login error; an unused one shows the connection error. The
     * result must not be null.
     */
    private void handleResult(ApiResult result) {
        dismissDialog();
        if (result.isSuccess()) {
            onLoginSuccess((AccountLoginResult) result);

        } else {
            int toastId;
            if (result.isUsed()) {
                if (result.getErrCode() != null) {
                    showToast(getString(
                            R.string.com_zzsdk2_login_err_desc, result.getErrDesc()));
                    return;
                }
                toastId = R.string.com_zzsdk2_login_err;
            } else {
                toastId = R.string.com_zzsdk2_err_connect;
            }
            showToastRes(toastId);
        }
    }

    /**
     * onLoginSuccess calls finish synchronously, so the temporary type is seen when the type is
     * stored; afterwards NORMAL is restored for later results.
     */
    private void handleTypedResult(ApiResult result, LoginType type) {
        loginType = type;
        handleResult(result);
        loginType = LoginType.NORMAL;
    }

    /**
     * resultState is set to 1 before finish so that finish does not also post a cancel. setResult
     * runs before finish so the caller receives RESULT_OK.
     */
    private void onLoginSuccess(AccountLoginResult ret) {
        resultState = 1;
        Intent newIntent = new Intent();
        newIntent.putExtra("state", 0);
        newIntent.putExtra("code", ret.code);
        newIntent.putExtra("token", ret.token);
        if (loginType == LoginType.LOGIN_FACEBOOK) {
            String fbId = facebookLogin != null ? facebookLogin.getUserId() : null;
            if (fbId != null) {
                newIntent.putExtra("fbId", fbId);
            }
        }
        Message msg = handler.obtainMessage(20131129, newIntent);
        handler.sendMessage(msg);
        setResult(RESULT_OK, newIntent);
        // 登录成功之后执行同步帐号
        new Thread("sync-cache") {
            // The field initialiser runs on the calling thread, so the background run uses a
            // context captured before finish.
            Context context = getBaseContext();

            public void run() {
                AccountApi.getInstance(context).syncCache();
            }
        }.start();
        // Stores the ordinal as text, for example "1" for LOGIN_FACEBOOK; autoLogin and
        // tryStoredLogin read it on a later launch.
        ToastUtil.putString(this, prefKey, loginType.getCode());
        finish();
    }

    /**
     * 执行Facebook或者VK登陆的操作
     *
     * @param credential Facebook或者VK的凭据
     * @param type       LoginType.LOGIN_FACEBOOK 或者 LoginType.LOGIN_VK
     */
    private void startThirdPartyLogin(String credential, final LoginType type) {
        // Credential and type travel as execute params, so the background code reads no activity
        // fields. doInBackground records the type for deliverResult and returns null for any type
        // other than Facebook or VK.
        AsyncTask task = new AsyncTask() {

            private LoginType type;

            @Override
            protected ApiResult doInBackground(Object... params) {

                AccountApi api = (AccountApi) params[0];
                String credential = (String) params[1];
                this.type = (LoginType) params[2];
                if (this.type == LoginType.LOGIN_FACEBOOK) {
                    return api.loginFacebook(credential);
                } else {
                    if (this.type == LoginType.LOGIN_VK) {
                        return api.loginVk(credential);
                    }
                }
                return null;
            }

            protected void deliverResult(ApiResult result) {
                // The result is handled only when releaseTask accepts this task as the current
                // one.
                if (releaseTask(this)) {
                    handleTypedResult(result, type);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((ApiResult) result);
            }

        };
        // The task starts before setTask records it, and the loading dialog's cancel hands off to
        // cancelPendingWork.
        task.execute(AccountApi.getInstance(getBaseContext()), credential, type);
        setTask(task);
        Dialog dialog = DialogHelper
                .createLoadingDialog(this, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelPendingWork();
                    }
                });
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    private void onBundleRestored(Bundle savedInstanceState) {
    }

    /**
     * 处理登陆结果 2 密码错误 -1 用户不存在
     */
    private void handleLoginResult(AccountLoginResult result) {
        // Failure codes map as: 2 shows the password error, -1 shows the not-existing-user error,
        // anything else shows the unknown error. An unused result shows the connection error.
        dismissDialog();
        if (result.isSuccess()) {
            onLoginSuccess(result);
        } else {
            int errId;
            if (result.isUsed()) {
                int code = result.getCodeNumber();
                if (code == 2) {
                    errId = R.string.com_zzsdk2_login_err_password;
                } else if (code == -1) {
                    errId = R.string.com_zzsdk2_login_err_not_exit;
                } else {
                    errId = R.string.com_zzsdk2_err_unknown;
                }
            } else {
                errId = R.string.com_zzsdk2_err_connect;
            }
            showToastRes(errId);
        }
    }

    /**
     * 检查账号和密码是否正确输入，如果有误则给出提示
     */
    private boolean validateInput() {
        // The account is checked before the password; the first empty field gets the toast and the
        // focus, and the method returns false.
        account = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (account.length() == 0) {
            showToastRes(R.string.com_zzsdk2_err_account_empty);
            accountInput.requestFocus();
            return false;
        }
        if (password.length() == 0) {
            showToastRes(R.string.com_zzsdk2_err_password_empty);
            passwordInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Cancels any running login task with interruption, then drops view, credential, listener and
     * helper references.
     */
    private void clearFields() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        passwordInput = null;
        accountInput = null;
        password = null;
        account = null;
        listener = null;
        autoLoginManager = null;
        facebookLogin = null;
    }

    /**
     * A type's code is its ordinal, so the stored values depend on the order of these constants.
     */
    private static enum LoginType {
        NORMAL,
        LOGIN_FACEBOOK,
        LOGIN_VK;

        /**
         * Returns null for null, non-numeric or out-of-range text: "1" gives LOGIN_FACEBOOK, while
         * "3" and "x" give null.
         */
        public static LoginType fromCode(String code) {
            if (code != null) {
                try {
                    int index = Integer.parseInt(code);
                    if (index >= 0 && index < values().length) {
                        return values()[index];
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        public String getCode() {
            return String.valueOf(ordinal());
        }
    }

    private static String prefKey = "l.l.t";

    /**
     * Defaults to NORMAL's code "0" when nothing is stored. Facebook goes on only if
     * FacebookHelper reports a login; NORMAL runs login() on the current input fields; LOGIN_VK
     * does nothing. Exceptions are printed and swallowed.
     */
    private void tryStoredLogin() {
        LoginType storedType = null;
        try {
            storedType = LoginType.fromCode(ToastUtil.getString(this, prefKey, LoginType.NORMAL.getCode()));
            Logger.d("llt2=" + storedType);
            if (storedType == null)
                return;
            if (storedType == LoginType.LOGIN_FACEBOOK) {
                if (FacebookHelper.isLoggedIn()) {
                    onFacebookLogin();
                }
            }
            if (storedType == LoginType.NORMAL) {
                login();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the AccountApi is passed in. The result goes through handleResult, so a success must be
     * an AccountLoginResult.
     */
    private void quickLogin() {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                AccountApi api = (AccountApi) params[0];
                return api.quickLogin();
            }

            protected void deliverResult(ApiResult result) {
                if (releaseTask(this)) {
                    handleResult(result);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((ApiResult) result);
            }
        };
        task.execute(AccountApi.getInstance(getBaseContext()));
        setTask(task);
        Dialog dialog = DialogHelper
                .createLoadingDialog(this, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelPendingWork();
                    }
                });
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    private void login() {
        // Invalid input stops here; validateInput has already shown the toast and moved the focus.
        if (!validateInput()) {
            return;
        }

        // Account and password are handed over as execute params, fixed at the moment of the
        // click.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                AccountApi api = (AccountApi) params[0];
                String account = (String) params[1];
                String password = (String) params[2];

                return api.loginAccount(account, password);
            }

            protected void deliverResult(AccountLoginResult result) {
                if (releaseTask(this)) {
                    handleLoginResult(result);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                deliverResult((AccountLoginResult) result);
            }
        };
        task.execute(AccountApi.getInstance(getBaseContext()), account, password);
        setTask(task);
        Dialog dialog = DialogHelper
                .createLoadingDialog(this, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelPendingWork();
                    }
                });
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    private void onFacebookLogin() {
    }

    private void loginVk() {
    }

    /**
     * Reads with a null default, so with no stored type fromCode gives null and no dialog appears;
     * it also stops if the activity is finishing. Confirming the dialog runs tryStoredLogin.
     */
    private void autoLogin() {
        try {
            Logger.d("try al " + (autoLoginManager != null));
            String value = ToastUtil.getString(this, prefKey, null);
            Logger.d("llt=" + value);
            LoginType storedType = LoginType.fromCode(value);
            if (storedType == null || isFinishing())
                return;
            if (autoLoginManager != null) {
                AutoLoginManager.AutoLoginListener confirmListener = new AutoLoginManager.AutoLoginListener() {
                    @Override
                    public void onConfirm() {
                        tryStoredLogin();
                    }
                };
                Dialog dialog = autoLoginManager.createDialog(confirmListener);
                showDialog(dialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        if (resultState != 1 && resultState != -1) {
            resultState = -1;
            Intent newIntent = new Intent();
            newIntent.putExtra("state", -1);
            Message msg = handler.obtainMessage(20131129, newIntent);
            msg.sendToTarget();
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookLogin.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    // The registration result goes through handleResult, so a successful
                    // registration completes login through onLoginSuccess.
                    RegisterResult2 result = (RegisterResult2) data
                            .getSerializableExtra("result");
                    String account = data.getStringExtra("account");
                    String password = data.getStringExtra("password");
                    handleResult(result);
                    break;
                case 103:
                    ApiResult2 modifyResult = (ApiResult2) data
                            .getSerializableExtra("result");
                    String returnedAccount = data.getStringExtra("account");
                    String newPassword = data.getStringExtra("password");
                    // Fills the inputs with the account and new password returned by the modify
                    // screen.
                    accountInput.setText(returnedAccount);
                    passwordInput.setText(newPassword);
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (this.isDialogShowing()) {
            return;
        }
        if (isBusy()) {
            return;
        }
        int id = v.getId();
        Intent intent;
        int requestCode = 0;
        if (id == View.NO_ID) {
            return;
        } else if (id == R.id.com_zzsdk2_bt_login) {
            login();
            return;
        } else if (id == R.id.com_zzsdk2_bt_register) {
            intent = new Intent(getBaseContext(), RegisterActivity.class);
            // The extra is added only when true; the receiver then sees its own default otherwise.
            if (needPermit) {
                intent.putExtra("needPermit", needPermit);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            requestCode = 101;
        } else if (id == R.id.com_zzsdk2_bt_login_homepage) {
            try {
                CharSequence homepage = config
                        .getHomePage(getBaseContext());
                if (homepage != null) {
                    Uri uri = Uri.parse(String.valueOf(homepage));
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            uri));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } else if (id == R.id.com_zzsdk2_bt_quick_login) {
            quickLogin();
            return;
        } else if (id == R.id.com_zzsdk2_tv_forget_password) {
            intent = new Intent(getBaseContext(), FindActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            requestCode = 102;
        } else if (id == R.id.com_zzsdk2_tv_modify_password) {
            intent = new Intent(getBaseContext(), ModifyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Passes the current trimmed inputs to the modify screen, which returns them under
            // request code 103.
            intent.putExtra("account", accountInput.getText().toString().trim());
            intent.putExtra("password", passwordInput.getText().toString().trim());
            requestCode = 103;
        } else if (id == R.id.com_zzsdk2_bt_account_select) {
            if (accountInput instanceof LAutoCompleteTextView) {
                ((LAutoCompleteTextView) accountInput).showAllSuggestions();
            }
            return;
        } else if (id == R.id.com_zzsdk2_bt_clean_input) {
            accountInput.setText("");
            passwordInput.setText("");
            return;
        } else if (id == R.id.com_zzsdk2_bt_login_vk) {
            loginVk();
            return;
        } else {
            return;
        }

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = SDKManager.getInstance(getBaseContext())
                .getConfig();
        needPermit = getIntent().getBooleanExtra("needPermit", false);

        autoLoginManager = new AutoLoginManager();
        autoLoginManager.init(this, savedInstanceState);
        readListener(getIntent(), savedInstanceState);
        initFacebook(savedInstanceState);
        onBundleRestored(savedInstanceState);
        setContentView(R.layout.com_zzsdk2_login);
        initViews(this, this);

        if (needPermit) {
            PermissionDialog.show(this);
        } else if (getIntent().getBooleanExtra("autoLogin", false)) {
            Logger.d("handle try al");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    autoLogin();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        autoLoginManager.release();
        facebookLogin.onDestroy();
        clearFields();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readListener(intent, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookLogin.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        facebookLogin.onRestoreInstanceState(savedInstanceState);
        readListener(null, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebookLogin.onResume();
        facebookLogin.refreshLoginState();
        LoginType defaultType = LoginType.NORMAL;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookLogin.onSaveInstanceState(outState);
        if (listener != null) {
            outState.putLong("listener", ListenerRegistry.register(listener));
        }
    }
}
