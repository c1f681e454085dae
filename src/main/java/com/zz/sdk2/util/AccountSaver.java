/*
 * Keeps one phone-login record in static fields mirrored to a private preferences file. init must
 * run first, since the getters read only the static fields. Every region save goes through write,
 * which updates the fields at once and the file asynchronously. The region getters fall back to
 * built-in defaults while both country and region are null; account and password have no default.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zz.sdk2.R;

/**
 * The phone-login record: the chosen region (country, flag, dial code, phone regex) and the
 * phone account last logged in with. Loaded once by init, kept in memory and in preferences.
 */
public class AccountSaver {
	private static final String PREFS = "com_zzsdk2_phone_record";
	private static final String K_COUNTRY = "country";
	private static final String K_FLAG = "flag";
	private static final String K_REGION = "region";
	private static final String K_MATCHER = "phoneMatcher";
	private static final String K_ACCOUNT = "account";
	private static final String K_PASSWORD = "password";
	private static final String K_TIME = "phoneLoginTime";

	private static final String DEFAULT_COUNTRY = "CN";
	private static final String DEFAULT_REGION = "+86";
	private static final String DEFAULT_MATCHER = "^1[0-9]{10}$";

	private static String country;
	private static int flag;
	private static String region;
	private static String phoneMatcher;
	private static String account;
	private static String password;
	/**
	 * -1 means no phone login yet, the same value init uses when the key is missing.
	 */
	private static long phoneLoginTime = -1;

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Loads the saved record. The flag is kept by resource name, as ids change between builds. */
	public static synchronized void init(Context ctx) {
		SharedPreferences p = prefs(ctx);
		country = p.getString(K_COUNTRY, null);
		String flagName = p.getString(K_FLAG, null);
		// getIdentifier gives 0 when the saved name no longer resolves, and getFlag then uses the
		// default flag.
		flag = flagName == null ? 0 : ctx.getResources().getIdentifier(flagName, null, null);
		region = p.getString(K_REGION, null);
		phoneMatcher = p.getString(K_MATCHER, null);
		account = p.getString(K_ACCOUNT, null);
		password = p.getString(K_PASSWORD, null);
		phoneLoginTime = p.getLong(K_TIME, -1);
	}

	/**
	 * After a phone login: the whole record, stamped with the current time. userName is not kept:
	 * nothing reads it back.
	 */
	public static void save(Context ctx, String country, int flagRes, String regionCode, String phoneMatcher,
			String account, String userName, String password) {
		// stamp true: the login time becomes now, both in memory and in the file.
		write(ctx, country, flagRes, regionCode, phoneMatcher, account, password, true);
	}

	/** A region pick: the account slots are "" and keep their current values. */
	public static void saveRegion(Context ctx, String country, int flag, String region, String phoneMatcher,
			String account, String userName, String password) {
		// stamp false keeps the last login time, so picking a region never counts as a login.
		write(ctx, country, flag, region, phoneMatcher, account, password, false);
	}

	/** New credentials: replaces the saved password when the account is the saved phone account. */
	public static synchronized void save(Context ctx, String account, String password) {
		// Only the saved phone account is updated. An empty or different account changes nothing,
		// and the region fields are never touched.
		if (!TextUtils.isEmpty(account) && account.equals(AccountSaver.account)) {
			AccountSaver.password = password;
			prefs(ctx).edit().putString(K_PASSWORD, password).apply();
		}
	}

	/**
	 * Region fields are always overwritten, null included; a null country and region together make
	 * the getters return the defaults again.
	 */
	private static synchronized void write(Context ctx, String country, int flag, String region,
			String phoneMatcher, String account, String password, boolean stamp) {
		SharedPreferences.Editor e = prefs(ctx).edit();
		AccountSaver.country = country;
		// Non-positive ids are stored as 0, and getFlag then gives the default flag.
		AccountSaver.flag = flag > 0 ? flag : 0;
		AccountSaver.region = region;
		AccountSaver.phoneMatcher = phoneMatcher;
		e.putString(K_COUNTRY, country);
		// The flag is written by resource name, which init resolves back; putString with null
		// removes the key.
		e.putString(K_FLAG, flag > 0 ? ctx.getResources().getResourceName(flag) : null);
		e.putString(K_REGION, region);
		e.putString(K_MATCHER, phoneMatcher);
		// An empty string keeps the saved value, while null is written through and clears it.
		if (!"".equals(account)) {
			AccountSaver.account = account;
			e.putString(K_ACCOUNT, account);
		}
		if (!"".equals(password)) {
			AccountSaver.password = password;
			e.putString(K_PASSWORD, password);
		}
		if (stamp) {
			phoneLoginTime = System.currentTimeMillis();
			e.putLong(K_TIME, phoneLoginTime);
		}
		// apply writes in the background, but the static fields already hold the new values, so
		// the getters see them at once.
		e.apply();
	}

	/** True when no region was ever saved: the region getters then give the defaults. */
	private static boolean noRegion() {
		// Both must be null. A saved country with a null region makes getRegion return null, not
		// the default.
		return country == null && region == null;
	}

	public static String getCountry() {
		return noRegion() ? DEFAULT_COUNTRY : country;
	}

	/** Always a usable drawable: the default flag when none is saved. */
	public static int getFlag() {
		return flag > 0 ? flag : getDefaultFlag();
	}

	public static String getRegion() {
		return noRegion() ? DEFAULT_REGION : region;
	}

	public static String getPhoneMatcher() {
		return noRegion() ? DEFAULT_MATCHER : phoneMatcher;
	}

	public static String getAccount() {
		return account;
	}

	public static String getPassword() {
		return password;
	}

	/** Time of the last phone login in ms, -1 when there was none. */
	public static long getPhoneLoginTime() {
		return phoneLoginTime;
	}

	public static int getDefaultFlag() {
		return R.drawable.com_zz_sdk_flag_cn;
	}

	public static String getDefaultCountry() {
		return DEFAULT_COUNTRY;
	}

	public static String getDefaultRegion() {
		return DEFAULT_REGION;
	}
}
