/*
 * Loads the account details for a login token on a background task while a loading dialog is
 * shown, then closes itself and either opens the bind-method chooser or shows the server's error
 * text. The token and choice type arrive as intent extras set by start.
 */
package com.zz.sdk2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zz.sdk2.result.UserInfo;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.util.BindListenerHolder;

public class LoadUserInfoActivity extends BaseActivity {
    private String token;
    private int chooseType;

    public static void start(Context context, String token,int chooseType) {
        Intent intent = new Intent(context, LoadUserInfoActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("choose_type", chooseType);
        // Needed because start may be given an application or service context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        token=intent.getStringExtra("token");
        // A missing or empty token ends the activity before any dialog or network call.
        if(TextUtils.isEmpty(token)){
            showToastRes(R.string.jar_need_login);
            finish();
            return;
        }
        // Defaults to 0 when the extra is absent.
        chooseType= intent.getIntExtra("choose_type",0);
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        showDialog(loadingDialog);
        new AsyncTask<String,Void,UserInfo>(){

            @Override
            protected UserInfo doInBackground(String... params) {
                // params[0] is the token passed to execute below.
                return ApiClient.getInstance(getBaseContext()).loadUserInfo(params[0]);
            }

            @Override
            protected void onPostExecute(UserInfo userInfo) {
                handleResult(userInfo);
            }

            protected void handleResult(UserInfo userInfo) {
                dismissDialog();
                // The activity is finished before the result is checked, so a null result closes
                // it without any message.
                finish();
                if(userInfo==null)return;
                if(userInfo.isNewSuccess()){
                    // Puts the token back on the result so the chooser receives it together with
                    // the user info.
                    userInfo.token=token;
                    // Each flag is 1 when the field is non-empty, else 0; e.g. a set password and
                    // an empty phone give setBindState(1, 0).
                    int pw=TextUtils.isEmpty(userInfo.password)?0:1;
                    int mobile=TextUtils.isEmpty(userInfo.phone)?0:1;
                    BindListenerHolder.setBindState(pw,mobile);
                    ChooseBindWayActivity.launch(getBaseContext(),chooseType,userInfo);
                }else{
                    Toast.makeText(getBaseContext(),userInfo.getErrDesc(),Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(token);
    }
}
