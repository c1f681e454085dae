/*
 * Holds a replaceable set of third-party plugin settings and runs a fixed sequence of tracker
 * setup and lifecycle steps against it. SDKManager.initThirdPlugin can swap in a CONFIG through
 * setConfig, then calls initPlugins followed by startPlugins. Both of those log a line and return
 * at once when no config is set. sendSDKEvent hands login and register events to the config's
 * onSDKEvent hook.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cn.valrerex.trackingcode.android.ValreRexTrackingCodeListener;
import com.zz.sdk2.util.Logger;

public class ThirdPlugin {
	/**
	 * Event kinds that sendSDKEvent hands to CONFIG.onSDKEvent.
	 */
	public static enum SDKEvent{
		LOGIN,REGISTER;
		public static final String K_USERNAME = "sdk.userName";
		public static final String K_USERID = "sdk.userID";
	}
	
	/**
	 * Starts as PluginDefaults.config and changes only through setConfig. A null value makes
	 * initPlugins and startPlugins return early and makes sendSDKEvent do nothing.
	 */
	private static CONFIG config = PluginDefaults.config;
	
	/**
	 * Per-provider keys and ids that a host subclass supplies. onSDKEvent is the only non-abstract
	 * member, and it does nothing unless overridden.
	 */
	public static abstract class CONFIG{
		public abstract String getAarki_appId();
		public abstract String getAarki_clientSecurityKey();
		public abstract String getAppsFlyer_DevKey();
		public abstract String getAppsFlyer_AppUserId();
		public abstract String getAppsFlyer_PurName();
		public abstract String getAppsFlyer_Price();
		public abstract String getAppsFlyer_CurCode();
		public abstract String getAppsFlyer_RegiName();
		public abstract String getChartBoost_AppId();
		public abstract String getChartBoost_AppSignature();
		public abstract String getMadhouse_AppId();
		public abstract ValreRexTrackingCodeListener getMadhouse_listener();
		public abstract String getInmobi_key();
		public abstract String getMobPartner_cid();
		public abstract String getMobPartner_caid();
		public abstract String getNeverBlue_accountName();
		public abstract String getNeverBlue_secret();
		public abstract int getPartyTrack_appId();
		public abstract String getPartyTrack_appKey();
		public abstract String getTapjoy_appID();
		public abstract String getTapjoy_secretKey();
		public abstract String getMobVista_AppId();
		public abstract String getMyfone_appId();
		
		public void onSDKEvent(SDKEvent event, android.content.Intent intent){}
	}
	
	
	/**
	 * Runs the Context-level steps in a fixed order: four tracker inits, pause then start, two
	 * more tracker inits, then resume.
	 */
	static void initPlugins(Context context){
		if(config == null){
			Logger.d("not found plugin config");
			return;
		}
		Logger.d("init 3rd...");
		
		initInstallTracker(context);
		initEventTracker(context);
		initOfferTracker(context);
		initAdTracker(context);
		
		pausePlugin(context);
		startPlugin(context);
		
		initConversionTracker(context);
		initAnalyticsTracker(context);
		
		resumePlugin(context);
	}
	
	/**
	 * Activity-level counterpart, which SDKManager.initThirdPlugin runs after initPlugins. The
	 * order is: activity start and resume, start, session tracker, then activity pause.
	 */
	static void startPlugins(Activity activity) {
		if(config == null){
			Logger.d("not found plugin config");
			return;
		}
		Logger.d("start 3rd...");
		
		startActivityPlugin(activity);
		resumeActivityPlugin(activity);
		
		startPlugin(activity);
		initSessionTracker(activity);
		pauseActivityPlugin(activity);
	}

	private static void startActivityPlugin(Activity activity) {
	}
	private static void resumeActivityPlugin(Activity activity) {
	}
	private static void pauseActivityPlugin(Activity activity) {
	}
	
	private static void pausePlugin(Context context) {
	}
	private static void resumePlugin(Context context) {
	}

	private static void startPlugin(Context context) {
	}

	protected static void setConfig(CONFIG config) {
		ThirdPlugin.config = config;
	}

	public static void startIgWork(Context context) {
	}

	public static void endIgWork(Context context) {
	}

	/**
	 * Exceptions thrown by the config's hook are caught and printed, so a failing handler never
	 * reaches the caller.
	 */
	public static void sendSDKEvent(SDKEvent event, android.content.Intent intent) {
		if(config != null){
			try {
				config.onSDKEvent(event, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private static void initInstallTracker(Context context) {

	}
	private static void initConversionTracker(Context context) {

		}

	private static void initAdTracker(Context context) {

		}
	private static void initAnalyticsTracker(Context context) {

		}
	private static void initOfferTracker(Context context) {

		}
	private static void initEventTracker(Context context) {

		}

	private static void initSessionTracker(Context context) {

		
	}


}
