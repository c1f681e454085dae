/*
 * Runs the SDK login entry screen. A non-cancelable first dialog offers quick login, account
 * login, phone login and a Facebook button, and each of these is gated by an agreement checkbox.
 * onCreate may skip straight to the phone or account login activity by comparing stored login
 * times, and those child activities report back through onActivityResult with request codes 101
 * and 104. Quick and third-party logins run on an AsyncTask whose result goes through
 * handleLoginResult to onLoginSuccess. The registered listener receives a result Intent through
 * resultHandler: a success from onLoginSuccess, or state -1 from finish when no success was
 * recorded first.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk2.entity.AccountEntry;
import com.zz.sdk2.entity.LoginStore;
import com.zz.sdk2.aihelp.AIHelper;
import com.zz.sdk2.result.AccountLoginResult;
import com.zz.sdk2.result.ApiResult;
import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.AutoLoginManager;
import com.zz.sdk2.util.BindListenerHolder;
import com.zz.sdk2.util.DateUtil;
import com.zz.sdk2.util.FacebookHelper;
import com.zz.sdk2.util.GoogleHelper;
import com.zz.sdk2.util.ListenerRegistry;
import com.zz.sdk2.util.ToastUtil;
import com.zz.sdk2.widget.PermissionDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by launch and cleared by the first openCommonLogin or openPhoneLogin that actually
     * starts, so only that first child login screen is asked to auto-login. Being static, it is
     * shared by every instance.
     */
    private static boolean autoLoginFlag;
    private AsyncTask loginTask;
    private boolean needPermit;
    private Dialog firstDialog;
    FacebookHelper facebookHelper;
    GoogleHelper googleHelper;
    AutoLoginManager lifecycle;
    /**
     * Preference key holding the ordinal string of the last successful LoginMode; onLoginSuccess
     * writes it and onCreate reads it.
     */
    private static String modeKey = "l.l.t";
    /**
     * Prefix joined with the account name to form the per-account success counter key, e.g. "lc" +
     * "abc" gives "lcabc".
     */
    private static String countKeyPrefix = "lc";
    private SDKManager.IBaseListener listener;
    private SDKConfig config;
    private String password;
    /**
     * Agreement checkbox state, starting checked. The agreementText click toggles it, and onResume
     * passes the same object to the Facebook helper, so both see one value.
     */
    private AtomicBoolean agreed = new AtomicBoolean(true);
    private TextView agreementText;
    private TextView gameRuleText;
    /**
     * 0 until an outcome is sent, 1 after onLoginSuccess, -1 after finish reports cancellation.
     * finish only reports while the value is still 0.
     */
    private int resultState = 0;
    /**
     * Mode of the login being completed. onLoginSuccess reads it to pick extra Intent fields and
     * the stored mode key; handleLoginResultWithMode resets it to NORMAL afterwards.
     */
    private LoginMode loginMode = LoginMode.NORMAL;

    /**
     * Built during activity construction, so it runs on the UI thread's looper, and the listener
     * is called there after the posting callback returns.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message code shared by onLoginSuccess and finish; any other code goes to the default
            // Handler handling.
            if (msg.what == 20131129) {
                if (listener != null) {
                    listener.onResult((Intent) msg.obj);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * The listener is stored in ListenerRegistry and only its id travels in the Intent. Boolean
     * extras are added only when true, which reads the same as absent with a false default.
     * NEW_TASK allows starting from a non-Activity context.
     */
    static void launch(Context context, SDKManager.IBaseListener listener, boolean needPermit, boolean autoLogin) {
        autoLoginFlag = autoLogin;
        //通过startActivity的方式获取
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("listener", ListenerRegistry.register(listener));

        if (needPermit) {
            intent.putExtra("needPermit", needPermit);
        }

        if (autoLogin) {
            intent.putExtra("autoLogin", autoLogin);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The saved state takes priority over the intent. An id of -1 or 0, or one the registry no
     * longer resolves, leaves the current listener unchanged.
     */
    private void restoreListener(Intent intent, Bundle savedInstanceState) {

        long listenerId = -1L;
        if (savedInstanceState != null) {
            listenerId = savedInstanceState.getLong("listener", -1L);
        }

        if (listenerId == -1L && intent != null) {
            listenerId = intent.getLongExtra("listener", -1L);
        }
        if (listenerId > 0L) {
            SDKManager.IBaseListener callbackObj = ListenerRegistry.get(listenerId, SDKManager.IBaseListener.class);
            if (callbackObj != null) {
                listener = callbackObj;
            }
        }
    }

    /**
     * Gets the shared FacebookHelper and registers a callback whose success starts performLogin
     * with the Facebook user id as account info in LOGIN_FACEBOOK mode. Cancel does nothing, so
     * the first dialog stays. Runs in onCreate and again on every onResume.
     */
    private void initFacebook(Bundle savedInstanceState) {
        facebookHelper = FacebookHelper.getInstance(getBaseContext());

        facebookHelper.init(this, savedInstanceState, new FacebookHelper.FacebookCallback() {
            @Override
            public void onSuccess() {
                performLogin(facebookHelper.getUserId(), LoginMode.LOGIN_FACEBOOK);
            }

            @Override
            public void onCancel() {
                // 当用户取消Facebook登录时回调
            }
        });
    }

    /**
     * Wires the first dialog's buttons, so it must run after showFirstDialog has set firstDialog.
     * The FAQ icon is hidden when AIHelper is off, the other_gl entry is always hidden, and the
     * phone entry is visible only when the config enables the phone channel; its click listener is
     * set either way.
     */
    private void bindDialogClicks(View.OnClickListener clickListener){
        setDialogClickListener(firstDialog, R.id.jar_dialog_login_first_btn_fast, clickListener);
        setDialogClickListener(firstDialog, R.id.jar_dialog_login_first_btn_login, clickListener);
        if(AIHelper.isEnabled()) {
            setDialogClickListener(firstDialog, R.id.jar_dialog_login_faq_icon, clickListener);
        }else{
            firstDialog.findViewById(R.id.jar_dialog_login_faq_icon).setVisibility(View.GONE);
        }
        firstDialog.findViewById(R.id.jar_dialog_login_other_gl).setVisibility(View.GONE);
        if(!config.getPhoneChannel(getBaseContext())) {
            firstDialog.findViewById(R.id.jar_dialog_login_other_phone).setVisibility(View.GONE);
        }else{
            firstDialog.findViewById(R.id.jar_dialog_login_other_phone).setVisibility(View.VISIBLE);
        }
        setDialogClickListener(firstDialog, R.id.jar_dialog_login_other_phone, clickListener);
        setDialogClickListener(firstDialog, R.id.jar_dialog_login_first_agreement, clickListener);
        setDialogClickListener(firstDialog, R.id.jar_dialog_login_game_rule, clickListener);
    }

    /**
     * 登录
     */
    private void handleLoginResult(ApiResult result) {
        // Failures are reported by the first matching case in this order: IP ban (with its code
        // number), locked account, an unused result shown as a connection error, then a generic or
        // described login error. On success the email prompt comes first. Only when it was not
        // opened and the server asks for a phone bind does BindPhoneTipActivity start, and
        // onLoginSuccess runs on every success path.
        dismissDialog();

        if (!result.isSuccess()) {

            if (result.isIpForbid()) {
                showToast(getString(R.string.com_zzsdk2_ip_forbid, result.getCodeNumber()));
            } else if (result.isLock()) {
                showToastRes(R.string.com_zzsdk2_err_account_locked);
            } else if (!result.isUsed()) {
                showToastRes(R.string.com_zzsdk2_err_connect);
            } else {
                if (result.getErrCode() == null) {
                    showToastRes(R.string.com_zzsdk2_login_err);
                } else {
                    showToast(getString(R.string.com_zzsdk2_login_err_desc, result.getErrDesc()));
                }
            }
        } else {

            // The counter read inside shouldPromptPhoneBind is incremented only later in
            // onLoginSuccess, so it counts earlier logins only.
            if (!shouldPromptPhoneBind((AccountLoginResult) result)) {
                if (result.needBindPhone()) {
                    openBindPhone(result.code, result.account, result.token);
                }
            }
            onLoginSuccess((AccountLoginResult) result);
        }
    }

    /**
     * Sets loginMode for the duration of handleLoginResult so onLoginSuccess attaches the
     * mode-specific extras and stores the mode key. On success it also writes the current time to
     * "login_common_time", which onCreate compares with other login times, and saves a non-empty
     * account name in LoginStore.
     */
    private void handleLoginResultWithMode(ApiResult result, LoginMode mode){
        loginMode = mode;
        handleLoginResult(result);
        if(result.isSuccess()){
            ToastUtil.putString(LoginActivity.this, "login_common_time", System.currentTimeMillis()+"");
            if(!TextUtils.isEmpty(result.account)){
                LoginStore.getInstance(this).saveAccount(result.account);
            }
        }
        loginMode = LoginMode.NORMAL;
    }

    /**
     * Runs a third-party login off the UI thread. The params are passed as (AccountApi, token,
     * mode) and doInBackground casts them by position. While the task runs, a loading dialog is
     * shown, and cancelling that dialog calls cancelPendingWork.
     */
    private void performLogin(String token, final LoginMode loginMode){
        AsyncTask t = new AsyncTask() {

            private LoginMode mode;

            @Override
            protected ApiResult doInBackground(Object... params) {
                AccountApi api = (AccountApi) params[0];
                String accountInfo = (String) params[1];

                // Kept in a field so deliverResult hands the same mode to
                // handleLoginResultWithMode. AsyncTask makes fields written in doInBackground
                // visible in onPostExecute.
                mode = (LoginMode) params[2];

                if (mode == LoginMode.LOGIN_FACEBOOK) {
                    if (facebookHelper != null) {
                        return api.loginFacebook(accountInfo, facebookHelper.getAccessToken(), facebookHelper.getUserName());
                    } else {
                        return api.loginFacebook(accountInfo);
                    }
                } else if (mode == LoginMode.LOGIN_VK) {
                    return api.loginVk(accountInfo);
                } else if(mode == LoginMode.LOGIN_GOOGLEPLAY) {
                    // Google Play info is "first|second", split on a literal pipe; e.g. "a|b"
                    // gives "a" and "b". The value must contain a pipe for split[1] to exist.
                    String[] split = accountInfo.split("\\|");
                    return api.loginGooglePlay(split[0],split[1]);
                }
                return null;
            }

            protected void deliverResult(ApiResult result) {
                // The result is handled only when releaseTask returns true for this task.
                if (LoginActivity.this.releaseTask(this)) {
                    LoginActivity.this.handleLoginResultWithMode(result, mode);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                deliverResult((ApiResult) o);
            }
        };
        t.execute(AccountApi.getInstance(getBaseContext()), token, loginMode);

        setTask(t);

        String msg = getResources().getString(R.string.jar_in_login);
        LoadingDialog dialog = new LoadingDialog(LoginActivity.this, msg);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LoginActivity.this.cancelPendingWork();
            }
        });

        dialog.show();
        showDialog(dialog);
    }

    /**
     * Builds the success Intent (state 0, account fields and formatted times), posts it to the
     * listener, sets RESULT_OK, starts a background cache sync, stores the mode and per-account
     * counter, then finishes. Setting resultState to 1 first keeps finish from also sending a
     * cancellation.
     */
    private void onLoginSuccess(AccountLoginResult result) {
        firstDialog.dismiss();
        BindListenerHolder.notifyLogin(result);

        resultState = 1;
        Intent intent = new Intent();
        intent.putExtra("state_email", result.stateEmail);
        intent.putExtra("state_tel", result.stateTel);
        intent.putExtra("state", 0);
        intent.putExtra("code", result.code);
        intent.putExtra("token", result.token);

        intent.putExtra("login_type", result.loginType);
        // registerFlag 1 maps to true; any other value maps to false.
        intent.putExtra("is_register", result.registerFlag == 1);
        intent.putExtra("register_time", DateUtil.format(result.registerTime));
        intent.putExtra("last_login_time", DateUtil.format(result.lastLoginTime));
        //处理Facebook登录时的额外返回参数
        if (loginMode == LoginMode.LOGIN_FACEBOOK) {
            String fbId = facebookHelper != null ? facebookHelper.getUserId() : null;
            if (fbId != null) {
                intent.putExtra("fbId", fbId);
            }
        }else if(loginMode == LoginMode.LOGIN_GOOGLEPLAY){
            String serializeToken = googleHelper != null ? googleHelper.getSerializedToken() : null;
            if(serializeToken!= null){
                intent.putExtra("gpAccessTokenSerialize",serializeToken);
            }
            String serializeAccount = googleHelper != null ? googleHelper.getSerializedAccount() : null;
            if(serializeAccount != null){
                intent.putExtra("gpAccessAccount",serializeAccount);
            }
        }
        
        Message msg = resultHandler
                .obtainMessage(20131129, intent);
        resultHandler.sendMessage(msg);

        sendLoginEvent();

        setResult(Activity.RESULT_OK, intent);

        // Cache sync runs on a plain thread outside this activity's lifecycle. The context field
        // is captured when the thread object is built, before finish is called.
        new Thread("sync-cache"){
            final Context context = getBaseContext();
            @Override
            public void run()  {
                AccountApi.getInstance(context).syncCache();
            }
        }.start();

        ToastUtil.putString(this, modeKey, loginMode.getKey());

        // The per-account counter is stored as a string. When absent it becomes "1"; otherwise it
        // is parsed and incremented, e.g. "2" becomes "3". A stored value that is not a number
        // makes parseInt throw.
        String countStr = ToastUtil.getString(this, countKeyPrefix + result.account, null);
        if(countStr != null){
            int count = Integer.parseInt(countStr);
            count++;
            ToastUtil.putString(LoginActivity.this, countKeyPrefix + result.account, String.valueOf(count));
        }else{
            ToastUtil.putString(LoginActivity.this, countKeyPrefix + result.account, "1");
        }
        finish();
    }

    /**
     * Sends the LOGIN event with the current account's id and name, plus fbId for Facebook logins.
     * Nothing is sent when AccountApi has no current account.
     */
    private void sendLoginEvent() {
        AccountEntry current = AccountApi.getInstance(getBaseContext()).getCurrentAccount();
        if (current != null) {
            Intent intent = new Intent();
            intent.putExtra("sdk.userID", String.valueOf(current.userId));
            intent.putExtra("sdk.userName", current.userName);
            if (loginMode == LoginMode.LOGIN_FACEBOOK) {
                String fbId = facebookHelper != null ? facebookHelper.getUserId() : null;
                if (fbId != null) {
                    intent.putExtra("fbId", fbId);
                }
            }
            ThirdPlugin.sendSDKEvent(ThirdPlugin.SDKEvent.LOGIN, intent);
        }
    }

    /**
     * 登录次数达到3次且未填写邮箱时,跳转到邮箱输入界面
     *
     * @return 是否已跳转到邮箱输入界面
     */
    private boolean shouldPromptPhoneBind(AccountLoginResult accountEntry) {
        // Opens the email input and returns true only when the email-record config is on, the
        // stored counter is at least 3 and the account's email is empty. For example, "3" with an
        // empty email opens it, while "2", a missing counter or a filled email returns false.
        String countStr = ToastUtil.getString(this, countKeyPrefix + accountEntry.account, null);
        if (!config.getEmailRecord(getBaseContext())) {
            return false;
        }

        if (countStr != null) {
            int count = Integer.parseInt(countStr);
            if (count >= 3) {
                if(TextUtils.isEmpty(accountEntry.email))//如果邮箱为空
                {
                    openEmailInput(accountEntry.token);
                    return true;
                }else{
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Starts EmailAddressInputActivity with the token and type 2, without waiting for a result.
     */
    private void openEmailInput(String token){
        Intent i = new Intent(this, EmailAddressInputActivity.class);
        i.putExtra("token", token);
        i.putExtra("type", 2);
        startActivity(i);
    }

    /**
     * Returns without opening anything when a loaded config turns the phone channel off; with a
     * null config the tip screen still opens. The password sent is whatever onActivityResult last
     * captured.
     */
    private void openBindPhone(String code, String accountName, String token) {
        if(config != null) {
            if (!config.getPhoneChannel(this)) {
                return;
            }
        }
        Intent i = new Intent(this, BindPhoneTipActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("result_code", code);
        i.putExtra("account", accountName);
        i.putExtra("password", this.password);
        i.putExtra("result_code", token);
        startActivity(i);
    }
    /**
     * The Google callback is empty. Results reach the helper through the onActivityResult, onStart
     * and onStop forwarding below.
     */
    private void initGoogle(final Bundle savedInstanceState){
        googleHelper = GoogleHelper.getInstance(getBaseContext());
        googleHelper.init(this, savedInstanceState, new GoogleHelper.GoogleCallback(){

        });
    }

    private void initEmpty(Bundle savedInstanceState){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Order matters: config, listener and helpers are set up before the first dialog and
            // its clicks. Any exception ends the activity through finish, which reports
            // cancellation to the listener.
            config = SDKManager.getInstance(getBaseContext()).getConfig();
            needPermit = getIntent().getBooleanExtra("needPermit", false);
            lifecycle = new AutoLoginManager();
            lifecycle.init(this, savedInstanceState);

            restoreListener(getIntent(), savedInstanceState);
            initFacebook(savedInstanceState);
            initEmpty(savedInstanceState);
            initGoogle(savedInstanceState);
            showFirstDialog();
            bindDialogClicks(this);
            if(needPermit) {
                PermissionDialog.show(this);
            }
            // sTime takes the first saved account's login time only when that entry has both a
            // name and a password; otherwise it stays -1.
            String phoneAccount = null;
            long sTime = -1;
            List<AccountEntry> all = AccountApi.getSavedAccounts(LoginActivity.this);
            if (all != null && all.size() > 0) {
                AccountEntry accountEntry = all.get(0);
                if(!TextUtils.isEmpty(accountEntry.account) && !TextUtils.isEmpty(accountEntry.password)) {
                    sTime = accountEntry.loginTime;
                }
            }

            long cTime = Long.parseLong(ToastUtil.getString(LoginActivity.this, "login_common_time", "-1"));
            LoginMode lastMode = LoginMode.fromString(ToastUtil.getString(LoginActivity.this, modeKey, LoginMode.NORMAL.getKey()));
            // After a third-party login the saved account time may be older than
            // "login_common_time", so the later value is used, e.g. sTime 100 and cTime 300 give
            // 300. A stored mode key that fails to parse gives null, which also enters this
            // branch.
            if(lastMode != LoginMode.NORMAL){//上次为第三方登录
                if(sTime < cTime) {
                    sTime = cTime;//用游戏缓存
                }
            }

            phoneAccount = AccountSaver.getAccount();
            // This runs only when a phone account exists or there is no other login time. With
            // sTime 500, a phone time of 800 opens phone login, 500 also opens it, and 200 falls
            // through to the common screen. With both at -1, neither screen opens and only the
            // first dialog remains. openPhoneLogin itself does nothing when the phone channel is
            // off.
            if(!TextUtils.isEmpty(phoneAccount) || sTime <= 0){//存在手机账号或没有其他登录记录
                long ptime = AccountSaver.getPhoneLoginTime();
                if(ptime > sTime){
                    openPhoneLogin();
                    return;
                }else if (ptime >= sTime){
                    if(ptime == sTime && ptime > 0){
                        openPhoneLogin();
                    }
                    return;
                }
            }
            openCommonLogin();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Builds the title-less, non-cancelable first dialog. It is shown before setContentView, and a
     * layout failure is only printed, so the findViewById calls below depend on that call having
     * worked.
     */
    private void showFirstDialog(){

        firstDialog = new Dialog(this);
        firstDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        firstDialog.getWindow().setBackgroundDrawableResource(R.drawable.com_zz_sdk_dl_bg);

        firstDialog.show();
        try {
            firstDialog.setContentView(R.layout.com_zzsdk2_dialog_login_first);
        }catch (Throwable t){
            t.printStackTrace();
        }

        agreementText = (TextView) firstDialog.findViewById(R.id.txt_select_agreement);
        agreementText.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips agreed and swaps the left icon. setBounds is needed
                        // because setCompoundDrawables draws with the bounds as given.
                        if(agreed.get()){
                            Drawable icon = getResources().getDrawable(
                                    R.drawable.zzsdk2_agree_custom_protocol_default);
                            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                            agreementText.setCompoundDrawables(icon, null, null, null);
                            agreed.set(false);
                        }else{
                            Drawable icon = getResources().getDrawable(
                                    R.drawable.zzsdk2_agree_custom_protocol);
                            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                            agreementText.setCompoundDrawables(icon, null, null, null);
                            agreed.set(true);
                        }
                    }
                })
        ;

        TextView agreementLink = (TextView) firstDialog.findViewById(R.id.jar_dialog_login_first_agreement);
        agreementLink.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );
        gameRuleText = (TextView) firstDialog.findViewById(R.id.jar_dialog_login_game_rule);
        // The game rules link is shown, underlined, only when the language value is exactly
        // "zh_TW".
        if("zh_TW".equals(ToastUtil.getLanguage(LoginActivity.this))) {
            gameRuleText.setVisibility(View.VISIBLE);
            gameRuleText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }else{
            gameRuleText.setVisibility(View.GONE);
        }
        firstDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        firstDialog.setCancelable(false);
        // Because the dialog is not cancelable, back is handled here: a back key down finishes the
        // activity, and returning false leaves the event unconsumed.
        firstDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                    finish();
                }
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only the listener id is re-read from the new intent; its other extras are not applied.
        restoreListener(intent, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            facebookHelper.onRestoreInstanceState(savedInstanceState);
            restoreListener(null, savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // The listener is registered again and the new id saved, so a recreated instance can
            // find it through restoreListener.
            facebookHelper.onSaveInstanceState(outState);
            if (listener != null) {
                outState.putLong("listener",
                        ListenerRegistry.register(listener));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Both helpers see every result first. Only RESULT_OK from request 101 (phone login)
            // or 104 (common login) completes the login; other request codes return without
            // success. The password extra is kept for openBindPhone.
            facebookHelper.onActivityResult(requestCode, resultCode, data);

            googleHelper.onActivityResult(requestCode, resultCode, data);

            if (resultCode != Activity.RESULT_OK) {
                return;
            } else {
                AccountLoginResult result = null;
                password = data.getStringExtra("password");
                switch (requestCode) {
                    case 101:

                        result = (AccountLoginResult) data.getSerializableExtra("result");

                        if (!shouldPromptPhoneBind(result)) {
                            // Here phone binding also needs the phone channel and the phone-code
                            // config, which handleLoginResult does not check.
                            if (result.needBindPhone() && config.getPhoneChannel(getBaseContext())) {
                                if(config.getPhoneCode(getBaseContext())) {
                                    openBindPhone(result.code, result.account, result.token);
                                }
                            }
                        }
                        break;

                    case 104:
                        result = (AccountLoginResult) data.getSerializableExtra("result");
                        if (!shouldPromptPhoneBind(result)) {
                            if (result.needBindPhone() && config.getPhoneChannel(getBaseContext())) {
                                if(config.getPhoneCode(getBaseContext())) {
                                    openBindPhone(result.code, result.account, result.token);
                                }
                            }
                        }
                        // The child screen reports its mode as an ordinal string; a missing or
                        // unknown value falls back to NORMAL.
                        loginMode = LoginMode.fromString(data.getStringExtra("mode"));
                        if(loginMode==null)
                            loginMode=LoginMode.NORMAL;

                        break;

                    default:
                        return;
                }

                onLoginSuccess(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放异步线程，以及各Helper类
     */
    private void releaseResources() {
        // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no result is delivered.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        listener = null;
        lifecycle = null;
        facebookHelper = null;
        googleHelper = null;
    }

    @Override
    public void finish() {
        try{
            //无论用户是否登录成功，都触发登录回调
            if(resultState!=1 && resultState!=-1){
                resultState = -1;
                Intent intent=new Intent();
                intent.putExtra("state",-1);
                Message msg = resultHandler
                        .obtainMessage(20131129, intent);
                resultHandler.sendMessage(msg);
                setResult(Activity.RESULT_CANCELED);
            }
            super.finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The helpers are shut down before releaseResources clears the references used to
            // reach them.
            lifecycle.release();
            googleHelper.onDestroy();
            facebookHelper.onDestroy();
            releaseResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            googleHelper.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            googleHelper.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a dialog is showing or work is busy, so a second login cannot
        // start on top of the first.
        if(isDialogShowing())
            return;
        if(isBusy())
            return;
        Intent i;
        int id = v.getId();
        if (id == R.id.jar_dialog_login_first_btn_fast) {
            // The three login entries require the agreement to be checked; the protocol links open
            // regardless.
            if(agreed.get()){
                loginQuick();
            }else{
                Toast.makeText(LoginActivity.this, getString(R.string.zzsdk2_agree_ment_custom_protocol), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.jar_dialog_login_first_btn_login) {
            if(agreed.get())
                openCommonLogin();
            else{
                Toast.makeText(LoginActivity.this, getString(R.string.zzsdk2_agree_ment_custom_protocol), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.jar_dialog_login_faq_icon) {
            if(AIHelper.isEnabled()){
                AIHelper.showSingleFAQ(this, "10165", null);
            }
        } else if (id == R.id.jar_dialog_login_other_phone) {
            if(agreed.get())
                openPhoneLogin();
            else{
                Toast.makeText(LoginActivity.this, getString(R.string.zzsdk2_agree_ment_custom_protocol), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.jar_dialog_login_first_agreement) {
            // ProtocolActivity picks its page from argTag. CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance in the task instead of stacking another.
            i = new Intent(getBaseContext(),ProtocolActivity.class);
            i.putExtra("argTag", "agreement");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } else if (id == R.id.jar_dialog_login_game_rule) {
            i = new Intent(getBaseContext(), ProtocolActivity.class);
            i.putExtra("argTag", "gameRule");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            facebookHelper.onPause();
            // The dialog is dismissed on pause and shown again in onResume, so it disappears while
            // a child login screen is in front.
            firstDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            //FB
            firstDialog.show();
            // Every resume re-initialises the Facebook helper with an empty bundle and rebinds its
            // login button in the dialog with the shared agreed flag.
            initFacebook(new Bundle());
            facebookHelper.bindLoginButton(firstDialog, R.id.jar_dialog_login_other_fb_loginbutton, agreed);
            facebookHelper.onResume();
            facebookHelper.refreshLoginState();

            LoginMode mode = LoginMode.NORMAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Quick login needs only AccountApi. Its result goes straight to handleLoginResult, so
     * loginMode is left as it is and "login_common_time" is not written. Cancelling the loading
     * dialog's callback calls cancelPendingWork.
     */
    private void loginQuick(){
        AsyncTask t = new AsyncTask() {

            @Override
            protected ApiResult doInBackground(Object... params) {
                AccountApi api = (AccountApi) params[0];
                return api.quickLogin();
            }

            protected void deliverResult(ApiResult result)
            {
                if (LoginActivity.this.releaseTask(this)) {
                    LoginActivity.this.handleLoginResult(result);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                deliverResult((ApiResult) o);
            }
        };
        t.execute(AccountApi.getInstance(getBaseContext()));
        setTask(t);

        LoadingDialog dialog = new LoadingDialog(LoginActivity.this);
        dialog.setCancelCallback(new LoadingDialog.CancelCallback() {

            @Override
            public void onCancel() {
                LoginActivity.this.cancelPendingWork();
            }
        });

        dialog.show();
        showDialog(dialog);
    }

    private void  openCommonLogin(){
        // Passes autoLogin at most once before clearing the static flag; the result returns as
        // request 104.
        Intent intent = new Intent(getBaseContext(), LoginCommonActivity.class);
        if(autoLoginFlag){
            intent.putExtra("autoLogin",autoLoginFlag);
        }
        autoLoginFlag=false;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 104);
    }


    private void  openPhoneLogin(){
        // When the config disables the phone channel nothing opens and the auto-login flag stays
        // set for the next screen. Otherwise the result returns as request 101.
        if(config != null) {
            if (!config.getPhoneChannel(this)) {
                return;
            }
        }

        Intent i = new Intent(getBaseContext(), LoginPhoneActivity.class);
        if(autoLoginFlag){
            i.putExtra("autoLogin",autoLoginFlag);
        }
        autoLoginFlag=false;
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(i, 101);
    }
    /**
     * 登录方式，普通登录，Facebook登录，VK登录，Google Play登录
     */
    private static enum LoginMode {
        /**
         * Modes are stored as ordinal strings via getKey, so reordering or inserting constants
         * changes how saved keys are read back.
         */
        NORMAL, LOGIN_FACEBOOK, LOGIN_VK, LOGIN_GOOGLEPLAY;

        /**
         * Returns null for null, non-numeric or out-of-range input, e.g. "1" gives LOGIN_FACEBOOK
         * and "7" gives null.
         */
        public static LoginMode fromString(String modeStr) {
            try {
                if (modeStr != null) {
                    int index = Integer.parseInt(modeStr);
                    if (index >= 0 && index < LoginMode.values().length) {
                        return LoginMode.values()[index];
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        public String getKey() {
            return String.valueOf(ordinal());
        }
    }
}
