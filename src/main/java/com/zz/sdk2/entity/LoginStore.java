/*
 * Saves the last third-party login's account name in private SharedPreferences through a single
 * process-wide instance.
 */
package com.zz.sdk2.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the name of the last account logged in through a third-party login.
 */
public class LoginStore {
	private static final String PREFS = "zzsdk2_login_store";
	private static final String KEY_ACCOUNT = "account";
	private static LoginStore instance;

	private final SharedPreferences prefs;

	private LoginStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized LoginStore getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so whichever caller comes first, no Activity is held.
			instance = new LoginStore(context.getApplicationContext());
		}
		return instance;
	}

	public void saveAccount(String account) {
		// Overwrites any earlier name and writes in the background through apply.
		prefs.edit().putString(KEY_ACCOUNT, account).apply();
	}
}
