/*
 * Holds SDK-wide settings: one mutable flag, set at runtime, that marks a third-party login, plus
 * compile-time constants for version details and feature switches. SDKManager reads the flag to
 * refuse bind and unbind. It also builds its version string from VERSION_CODE, VERSION_NAME,
 * VERSION_DATE and CONFIG_DESC.
 */
package com.zz.sdk2;

public final class ZZSDKConfig{
	
	/**
	 * Changed at runtime through setLoginTypeThrid and false by default. While it is true,
	 * SDKManager.startBind and startUnbind show a refusal toast instead of opening a screen.
	 */
	public static boolean login_type_thrid;

	public static boolean getLoginTypeThrid() {
		return login_type_thrid;
	}

	public static void setLoginTypeThrid(boolean login_type_thrid) {
		ZZSDKConfig.login_type_thrid = login_type_thrid;
	}

	public static final String DEFAULT_TAG = "osSdk";

	/**
	 * getVersionDesc and SDKManager.getVersionCode read this value.
	 */
	public static final int VERSION_CODE = 1;// SDK版本号
	public static final String VERSION_NAME = "1.0";
	public static final String VERSION_DATE = "20130726";

	/**
	 * Built once at class load from the login flags below. Those flags are compile-time constants,
	 * so this forward reference reads their real values. With Facebook and VK on and Google+ off,
	 * the value is ",facebook,vk{}".
	 */
	public static final String CONFIG_DESC = ""
			+ (ZZSDKConfig.SUPPORT_LOGIN_FACEBOOK ? ",facebook" : "") 
			+ (ZZSDKConfig.SUPPORT_LOGIN_VK ? ",vk" : "") 
			+ (ZZSDKConfig.SUPPORT_LOGIN_GOOGLEPLUS ? ",googleplus" : "") 
			+ "{}";

	/**
	 * These static final primitives are compile-time constants, inlined where they are used, so
	 * code that reads them sees a change only after it is recompiled.
	 */
	public static final boolean DEBUG = false;// 是否DEBUG模式打印日志
	public static final boolean DEBUG_URL = false;// 是否DEBUG模式打印日志

	public static final boolean SUPPORT_REGISTER_FEEDBACK = true;
	public static final boolean SUPPORT_PAY_GooglePlay = true;
	public static final boolean SUPPORT_DEMO = false; // 是否支持demo
	public static final boolean SUPPORT_AIHELP = false; // 是否支持AI

	public static final boolean SUPPORT_MARKET_Igwork = false;
	public static final boolean SUPPORT_MARKET_AppsFlyer = false;
	public static final boolean SUPPORT_MARKET_MobPartner = false;
	public static final boolean SUPPORT_MARKET_NeverBlue = false;
	public static final boolean SUPPORT_MARKET_GoogleConversionTracker= false;
	public static final boolean SUPPORT_MARKET_Araki= false;
	public static final boolean SUPPORT_MARKET_Madhouse= false;
	public static final boolean SUPPORT_MARKET_Inmobi= false;
	public static final boolean SUPPORT_MARKET_Tapjoy= false;
	public static final boolean SUPPORT_MARKET_ChartBoost= false;
	public static final boolean SUPPORT_MARKET_FaceBook= false;
	public static final boolean SUPPORT_MARKET_MobVista = false;
	public static final boolean SUPPORT_MARKET_PartyTrack = false;
	public static final boolean SUPPORT_MARKET_Myfone = false;

	public static final boolean SUPPORT_LOGIN_FACEBOOK = true;
	public static final boolean SUPPORT_LOGIN_VK = true;

	public static final boolean SUPPORT_LOGIN_GOOGLEPLUS = false;
	public static final boolean SUPPORT_LOGIN_AUTO_BACKUP = false;

	public static final boolean SUPPORT_LOGIN_FB_PERMIT = true; // 支持FB权限

	
	public static final boolean SUPPORT_LOGIN_PLAY_AS_GUEST = true; // 支持游客模式
	public static final boolean SUPPORT_LOGIN_HIDE_EX_ACCOUNT = true;

	
	public static final boolean SUPPORT_LOGIN_NO_SDCACHE = false;

	public static final boolean SUPPORT_SET_SERVER = true; // 是否支持切换服务器

	public static final boolean SUPPORT_PACK_DATA = false;

	public static final boolean ENCRYPT_PASSWORD = true;

}
