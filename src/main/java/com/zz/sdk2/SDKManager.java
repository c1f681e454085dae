/*
 * Gives game code one object and a set of static calls for login, account bind and unbind,
 * payment, help-center screens, Facebook sharing and third-party plugin setup, mostly by passing
 * each call to a helper class or by launching an activity. getInstance builds the single instance
 * on its first call. The constructor creates an empty SDKConfig and starts a background request,
 * and the request's result fills that config on the main thread, so getConfig returns defaults
 * until the request finishes. startLogin wraps the caller's listener to record the login token,
 * and the no-argument startBind and startUnbind reuse that token. The static setters pass app,
 * project, server and platform identifiers to ToastUtil, and they can run before any instance
 * exists.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.zz.sdk2.aihelp.AIHelper;
import com.zz.sdk2.listener.FBShareListener;
import com.zz.sdk2.result.InitResult;
import com.zz.sdk2.util.AccountSaver;
import com.zz.sdk2.util.AgreementTypes;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.util.BindListenerHolder;
import com.zz.sdk2.util.FacebookHelper;
import com.zz.sdk2.util.GooglePayHelper;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.PayOptions;
import com.zz.sdk2.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton entry point for the SDK. It keeps the Context from the first getInstance call, the
 * token from the last successful login made through startLogin, and a config
 * that a background request fills in.
 */
public class SDKManager {
	/**
	 * Created once by getInstance and never replaced, so every later caller shares the same
	 * context, token and config.
	 */
	private static SDKManager instance;
	/**
	 * Context from the first getInstance call; contexts passed to later calls are ignored. It is
	 * used for activity launches, toasts and helper lookups.
	 */
	private Context context;
	/**
	 * Written by the startLogin wrapper on every login result: the token when the state is success
	 * and the token is non-empty, otherwise null. It is null before any login.
	 */
	private String loginToken;
	/**
	 * Phone and email-record switches from the init request. getConfig hands out this same object,
	 * so callers see the values written after the request returns.
	 */
	private SDKConfig config;

	/**
	 * 启动AI帮助中心
	 */
	public void showAI_Elva(Context context, String server_name, String server_id, String role_name, String role_id, HashMap<String, String> params) {
		AIHelper.showElva(context, server_name, server_id, role_name, role_id, params);
	}

	/**
	 * 启动FAQs HashMap
	 */
	public static void showAI_FAQs(Context context, HashMap<String, String> params) {
		AIHelper.showFAQs(context, params);
	}

	/**
	 * 启动Single FAQ
	 */
	public static void showAI_SingleFAQ(Context context, final String faq_id, HashMap<String, String> params) {
		AIHelper.showSingleFAQ(context, faq_id, params);
	}

	/**
	 * 启动Section FAQ
	 */
	public static void showAI_FAQSection(Context context, final String section_publish_id, HashMap<String, String> params) {
		AIHelper.showFAQSection(context, section_publish_id, params);
	}
	
	/**
	 * AI注册Token
	 */
	public static void AI_RegisterDeviceToken(String token) {
		AIHelper.registerDeviceToken(token);
	}

	/**
	 * AI SDK语言
	 */
	public static void setAI_SDKLanguage(String lang) {
		AIHelper.setSdkLanguage(lang);
	}

	/**
	 * AI 游戏名
	 */
	public static void setAI_GameName(String game) {
		AIHelper.setGameName(game);
	}

	/**
	 * AI 用户ID
	 */
	public static void setAI_UserId(String uid) {
		AIHelper.setUserId(uid);
	}

	/**
	 * AI 用户昵称
	 */
	public static void setAI_UserName(String username) {
		AIHelper.setUserName(username);
	}

	/**
	 * AI 服务器ID
	 */
	public static void setAI_ServerId(String serverid) {
		AIHelper.setServerId(serverid);
	}
	
	@SuppressWarnings("rawtypes")
	public static void setFacebookReadPermissions(List list)
	{
		ToastUtil.setFacebookReadPermissions(list);
	}
	
	@SuppressWarnings("rawtypes")
	public static void setFacebookPublishPermissions(List list)
	{
		ToastUtil.setFacebookPublishPermissions(list);
	}
	
	public static void initAIHelper(Activity activity) {
		AIHelper.init(activity);
	}
	
	public static void initThirdPlugin(Activity activity) {
		initThirdPlugin(activity, null);
	}
	
	/**
	 * Initializes Logger before any plugin step. It then replaces ThirdPlugin's config only when
	 * config is non-null, so the one-argument form keeps the config ThirdPlugin already holds.
	 * initPlugins always runs before startPlugins.
	 */
	public static void initThirdPlugin(Activity activity, ThirdPlugin.CONFIG config) {
		Logger.init(activity);
		if(config!=null)
			ThirdPlugin.setConfig(config);
		
		ThirdPlugin.initPlugins(activity);
		ThirdPlugin.startPlugins(activity);
	}
	
	/**
	 * Synchronized so that two threads calling at the same moment cannot build two instances. The
	 * context argument matters only on the first call.
	 */
	public static synchronized SDKManager getInstance(Context context) {
		if (instance == null) {
			instance = new SDKManager(context);
		}
		return instance;
	}

	
	private SDKManager(final Context context) {
		this.context = context;
		// The config must exist before loadSdkConfig starts, because the task's onPostExecute
		// writes into it. Until then its fields keep SDKConfig's defaults.
		config = new SDKConfig();

		loadSdkConfig(context);
	}
	
	/**
	 * Passes iface to the promotion helper's requestPromPropId. startPay separately compares order
	 * numbers with getPromPropId on the same helper.
	 */
	public void getGooglePlayPromPropId( final IGooglePlayPromPropId iface ){
		Logger.e("SDKManager getGooglePlayPromPropId()");
		GooglePlayPromHelper.getInstance(context).requestPromPropId(iface);
	}

	/**
	 * Logs all three ids but hands only zoneId to the promotion helper.
	 */
	public void onGameStart(String zoneId, String serverId, String roleId){
		Logger.e("SDKManager onGameStart() loginName: " + zoneId + " gameServerId: " + serverId + " gameRoleId: " + roleId);
		GooglePlayPromHelper.getInstance(context).onGameStart(zoneId);
	}
	
	public void onPause()
	{
		Logger.e("SDKManager onPause()");	
	}
	
	public void onResume()
	{
		Logger.e("SDKManager onResume()");
	}
	
	/**
	 * Releases the promotion helper. onPause and onResume above only log.
	 */
	public void onDestroy()
	{
		Logger.e("SDKManager onDestroy()");
		GooglePlayPromHelper.getInstance(context).release();
	}
	
	/**
	 * Logger and AccountSaver are initialized synchronously on the calling thread. Only
	 * loadInitConfig runs off the main thread, inside the AsyncTask.
	 */
	private void loadSdkConfig(final Context context) {
		Logger.init(context);
		AccountSaver.init(context);
		AsyncTask<Object, Object, InitResult> async = new AsyncTask<Object, Object, InitResult>() {
			@Override
			protected InitResult doInBackground(Object... params) {
				return ApiClient.getInstance(context).loadInitConfig();
			}
			
			// Runs on the main thread, called from onPostExecute. Only a result reporting
			// isNewSuccess updates config; otherwise every field keeps its previous value. The
			// email-record switch turns on only when the server value is exactly 1, so 0, 2 or -1
			// all turn it off.
			protected void handleInitResult(InitResult result) {
				super.onPostExecute(result);
				if (result.isNewSuccess()) {
					config.PHONE_ENABLE = result.getPhoneEnable();
					config.PHONE_CODE_ENABLE = result.getPhoneCodeEnable();
					config.setEmailRecord(result.getEmailRecord() == 1);
				}
			}

			@Override
			protected void onPostExecute(InitResult result) {
				handleInitResult(result);
			}
		};
		// execute returns at once, so the constructor and getInstance finish before the config
		// arrives.
		async.execute();
	}

	/**
	 * Private base interface. Code outside SDKManager reaches it only through IPayConfGooglePlay,
	 * which setPayConfigGooglePlay hands to GooglePayHelper.
	 */
	private interface IPayConfig
	{
		String getAppKey();
		boolean isValid();
	}

	public static void setPayGoogleOnly( boolean googleOnly ){
		PayOptions.setGoogleOnly(googleOnly);
	}
	
	public interface IPayConfGooglePlay extends IPayConfig
	{
		@Override
		boolean isValid();
	}
	
	public static void setPayConfigGooglePlay( IPayConfGooglePlay conf ){
		GooglePayHelper.setConfig(conf);
	}
	
	/**
	 * Single-method callback whose results travel as Intent extras under the K_ keys; K_STATE
	 * carries one of the V_STATE_ values.
	 */
	public interface IBaseListener {
		public static final String K_STATE = "state";
		public static final int V_STATE_SUCCESS = 0;
		public static final int V_STATE_CANCEL = -1;
		public static final int V_STATE_FAILED = -2;

		public static final String K_STATE_TEL = "state_tel";
		public static final String K_STATE_EMAIL = "state_email";

		public static final String K_RESULT_CODE = "code";
		public static final String K_RESULT_TOKEN = "token";
		public static final String K_ACCOUNT = "account";

		public static final String K_IS_REGISTER = "is_register";
		public static final String K_FACEBOOK_ID = "fbId";
		public static final String K_VK_ID = "vkId";
		
		public static final String K_LOGIN_TYPE = "login_type";
		
		public static final String K_REGISTER_TIME = "register_time";
		public static final String K_LAST_LOGIN_TIME = "last_login_time";

		public static final String K_VK_ACCESS_TOKEN_SERIALIZE = "vkAccessTokenSerialize";
		public static final String K_GP_ACCESS_TOKEN_SERIALIZE = "gpAccessTokenSerialize";
		
		public static final String K_GP_ACCESS_ACCOUNT = "gpAccessAccount";
		
		public static final int V_STATE_PENDING = 1;
		/**
		 * Default used when an Intent has no K_STATE extra, so a missing state never reads as
		 * success (0).
		 */
		public static final int V_STATE_INVALID = Integer.MIN_VALUE;

		void onResult(Intent data);
	}

	/**
	 * Routes a purchase either to the Google Play promotion flow or to RechargeActivity. On the
	 * promotion path, listener, serverName and autoBack are not passed to the helper.
	 */
	public void startPay(IBaseListener listener,
			String serverName, String partnerCallbackInfo,
			String totalPrice, String productName,String gameOrderNumber, boolean autoBack) {
		// Only an order number equal to a known promotion id (so never null) takes the promotion path.
		if( gameOrderNumber != null && TextUtils.equals( gameOrderNumber, GooglePlayPromHelper.getInstance( context ).getPromPropId() ) ){
			GooglePlayPromHelper.getInstance( context ).startPromPay( productName, totalPrice, partnerCallbackInfo );
		}
		else{
			RechargeActivity.launch(context, listener,
					serverName, partnerCallbackInfo, totalPrice, productName, gameOrderNumber, autoBack);
		}
	}

	public static String getAppKey(Context context) {
		return ToastUtil.getAppKey();
	}
	
	public static String getServerId(Context context) {
		return ToastUtil.getServerId(context);
	}

	public static void setAppKey(String appKey) {
		ToastUtil.setAppKey(appKey);
	}
	
	public static void setProjectId(String projectId) {
		ToastUtil.setProjectId(projectId);
	}
	
	public static void setServerId(String serverId) {
		ToastUtil.setServerId(serverId);
	}
	
	public static void setProductId(String productId) {
		ToastUtil.setProductId(productId);
	}
	
	public static void setVKAppId(String vkAppId) {
		ToastUtil.setVKAppId(vkAppId);
	}
	
	public static void setFacebookAppId(String fbAppId) {
		ToastUtil.setFacebookAppId(fbAppId);
	}
	
	/**
	 * Forwards the host's activity result to the Facebook helper instance for this context.
	 */
	public static void onFBActivityResult(Context context, int requestCode,	int resultCode, Intent data) {
		FacebookHelper.getInstance(context).onActivityResult(requestCode, resultCode, data);
	}
	
	public static void openFBShareLink(Activity activity, String contentTitle, String contentDescription, String contentUrl, String imageUrl, FBShareListener listener) {
		FacebookHelper.getInstance(activity).shareLink(activity, contentTitle, contentDescription, contentUrl, imageUrl, listener);
	}
	
	public static void openFBSharePhoto(Activity activity, Bitmap photo, FBShareListener listener) {
		FacebookHelper.getInstance(activity).sharePhoto(activity, photo, listener);
	}
	
	public static void openFBShareVideo(Activity activity, Uri videoUrl, FBShareListener listener) {
		FacebookHelper.getInstance(activity).shareVideo(activity, videoUrl, listener);
	}
	
	public static String getProjectId(Context context) {
		return ToastUtil.getProjectId(context);
	}
	
	public static String getProductId(Context context) {
		return ToastUtil.getProductId(context);
	}
	
	public static boolean setServer(String[] urls) {
		return AgreementTypes.setServerUrls(urls);

	}
	
	public static void setRegisterFeedback(boolean supportRegisterFeedback) {
		ToastUtil.setRegisterFeedback(supportRegisterFeedback);
	}
	
	/**
	 * 判断账户是否绑定成功失败
	 */
	public void setOnBindStateListener(IBaseListener listener) {
		// Stores the listener through the static BindListenerHolder, not on this instance.
		BindListenerHolder.setListener(listener);
	}
	
	/**
	 * 登录的"绑定账户"调用
	 */
	public void  startBind(){
		// Uses the token saved by startLogin. If no login has succeeded, or the latest one failed,
		// null is passed on.
		startBind(loginToken);
	}
	
	/**
	 * When ZZSDKConfig's third-party login flag is set, this only shows a toast and opens no
	 * screen. Otherwise it starts LoadUserInfoActivity with mode 0; startUnbind passes 1 instead.
	 */
	public void  startBind(String token){
		if(ZZSDKConfig.getLoginTypeThrid()){
			Toast.makeText(context, context.getResources().getString(R.string.jar_the_account_not_bind), Toast.LENGTH_SHORT).show();
		}else{
		LoadUserInfoActivity.start(context, token,
				0);
		}
	}

	/**
	 * 登录的"解绑"调用
	 */
	public void startUnbind() {
			// Same token rule as the no-argument startBind.
			startUnbind(loginToken);
		}

	/**
	 * 登录的"解绑"调用
	 */
	public void startUnbind(String token) {
		if(ZZSDKConfig.getLoginTypeThrid()){
			Toast.makeText(context, context.getResources().getString(R.string.jar_the_account_not_unbind), Toast.LENGTH_SHORT).show();
		}else{
			LoadUserInfoActivity.start(context, token,
					1);
		}

	}

	/**
	 * Runs ApiClient's call on the caller's thread and returns its JSONObject. Unlike
	 * loadSdkConfig, no AsyncTask is involved here.
	 */
	public JSONObject getAccessToken(String appKey, String token, String channel) {
		return ApiClient.getInstance(context).getAccessToken(appKey, token, channel);
	}

	public JSONObject getUserInfo(String userId, String accessToken) {
		return ApiClient.getInstance(context).getUserInfo(userId, accessToken);
	}

	/**
	 * Launches LoginActivity with a wrapper listener that records the token and then forwards the
	 * same Intent to callback. needPermit and canHideLoginActivity go straight to LoginActivity.
	 */
	public void startLogin(final IBaseListener callback, boolean needPermit,
			boolean canHideLoginActivity) {
		LoginActivity.launch(context, new IBaseListener() {
			@Override
			public void onResult(Intent data) {
				int state = data.getIntExtra(K_STATE, IBaseListener.V_STATE_INVALID);
				String token = data.getStringExtra(K_RESULT_TOKEN);
				// Any non-success state or empty token clears the saved token. For example, a
				// cancel (state -1) after an earlier successful login leaves loginToken null, and
				// the no-argument startBind then passes null.
				loginToken = (state == IBaseListener.V_STATE_SUCCESS && !TextUtils
						.isEmpty(token)) ? token : null;
				// A null callback is allowed; the token is still recorded.
				if (callback != null) {
					callback.onResult(data);
				}
			}
		}, needPermit, canHideLoginActivity);
	}

	public static int getVersionCode() {
		return ZZSDKConfig.VERSION_CODE;
	}

	/**
	 * With VERSION_CODE 1, VERSION_NAME "1.0" and the login flags as set in ZZSDKConfig, the
	 * result is "Ver: 1-1.0-", then VERSION_DATE, then ",facebook,vk{}". No separator is added
	 * before CONFIG_DESC; its own leading comma follows the date directly.
	 */
	public static String getVersionDesc(){
		return "Ver: " + ZZSDKConfig.VERSION_CODE + "-" + ZZSDKConfig.VERSION_NAME + "-" + ZZSDKConfig.VERSION_DATE + ZZSDKConfig.CONFIG_DESC;
	}
	
	public void startLogin(final IBaseListener callback) {
		startLogin(callback, false, false);
	}

	public void startLogin(final IBaseListener callback, boolean needPermit) {
		startLogin(callback, needPermit, false);
	}
	
	/**
	 * Returns the live config, not a copy, so its fields may change after the init request
	 * finishes.
	 */
	public SDKConfig getConfig() {
		return config;
	}

}
