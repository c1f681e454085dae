/*
 * Forwards AIHelp support calls straight to AIHelpStandIn. A flag set by init, combined with the
 * ZZSDKConfig switch, decides isEnabled. The other methods forward whether or not init has run.
 */
package com.zz.sdk2.aihelp;

import android.app.Activity;
import android.content.Context;

import com.zz.sdk2.ZZSDKConfig;
import com.zz.sdk2.stubs.AIHelpStandIn;

import java.util.HashMap;

/**
 * AIHelp customer support (chat bot and FAQs). Every call goes to the AIHelp SDK, which is
 * AIHelpStandIn (stubs/). The SDK's own FAQ entry is offered only while isEnabled().
 */
public class AIHelper {
	/**
	 * Set once by init and never reset.
	 */
	private static boolean initialised;

	/**
	 * Static methods only; no instances are made.
	 */
	private AIHelper() {
	}

	public static void init(Activity activity) {
		AIHelpStandIn.init(activity);
		initialised = true;
	}

	/** AIHelp is switched on in ZZSDKConfig and init was called. */
	public static boolean isEnabled() {
		return ZZSDKConfig.SUPPORT_AIHELP && initialised;
	}

	public static void showElva(Context context, String serverName, String serverId, String roleName, String roleId,
			HashMap<String, String> params) {
		AIHelpStandIn.showElva(context, serverName, serverId, roleName, roleId, params);
	}

	public static void showFAQs(Context context, HashMap<String, String> params) {
		AIHelpStandIn.showFAQs(context, params);
	}

	public static void showSingleFAQ(Context context, String faqId, HashMap<String, String> params) {
		AIHelpStandIn.showSingleFAQ(context, faqId, params);
	}

	public static void showFAQSection(Context context, String sectionPublishId, HashMap<String, String> params) {
		AIHelpStandIn.showFAQSection(context, sectionPublishId, params);
	}

	public static void registerDeviceToken(String token) {
		AIHelpStandIn.registerDeviceToken(token);
	}

	public static void setSdkLanguage(String lang) {
		AIHelpStandIn.setSdkLanguage(lang);
	}

	public static void setGameName(String game) {
		AIHelpStandIn.setGameName(game);
	}

	public static void setUserId(String uid) {
		AIHelpStandIn.setUserId(uid);
	}

	public static void setUserName(String userName) {
		AIHelpStandIn.setUserName(userName);
	}

	public static void setServerId(String serverId) {
		AIHelpStandIn.setServerId(serverId);
	}
}
