/*
 * Stand-in for the AIHelp customer-support SDK (the "Elva" chat bot and the FAQ screens), which
 * cannot be had here. It opens nothing: it keeps what was opened and for whom (the last call and
 * its values) and the values of the setters, for tests to read.
 */
package com.zz.sdk2.stubs;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public final class AIHelpStandIn {
	public static Activity initActivity;
	public static String deviceToken, language, gameName, userId, userName, serverId;
	/** Elva's player, as given to the last showElva. */
	public static String serverName, roleName, roleId;

	/** "elva", "faqs", "faq" or "faqSection" for the last screen opened. */
	public static String lastScreen;
	/** The faq id or section id of the last screen, null for the others. */
	public static String lastScreenId;
	public static Context lastContext;
	public static HashMap<String, String> lastParams;
	public static int openCount;

	private AIHelpStandIn() {
	}

	public static void init(Activity activity) {
		initActivity = activity;
	}

	public static void showElva(Context context, String serverName, String serverId, String roleName,
			String roleId, HashMap<String, String> params) {
		AIHelpStandIn.serverName = serverName;
		AIHelpStandIn.serverId = serverId;
		AIHelpStandIn.roleName = roleName;
		AIHelpStandIn.roleId = roleId;
		open("elva", null, context, params);
	}

	public static void showFAQs(Context context, HashMap<String, String> params) {
		open("faqs", null, context, params);
	}

	public static void showSingleFAQ(Context context, String faqId, HashMap<String, String> params) {
		open("faq", faqId, context, params);
	}

	public static void showFAQSection(Context context, String sectionId, HashMap<String, String> params) {
		open("faqSection", sectionId, context, params);
	}

	private static void open(String screen, String id, Context context, HashMap<String, String> params) {
		lastScreen = screen;
		lastScreenId = id;
		lastContext = context;
		lastParams = params;
		openCount++;
	}

	public static void registerDeviceToken(String token) {
		deviceToken = token;
	}

	public static void setSdkLanguage(String lang) {
		language = lang;
	}

	public static void setGameName(String game) {
		gameName = game;
	}

	public static void setUserId(String uid) {
		userId = uid;
	}

	public static void setUserName(String name) {
		userName = name;
	}

	public static void setServerId(String id) {
		serverId = id;
	}
}
