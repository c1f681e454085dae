/*
 * Static helpers. Toasts are shown on the application context, and string values live in one
 * private preferences file. Process-wide settings sit in static fields that are not persisted, so
 * each process must set them before use; until then the getters return null or false. The device
 * id is cached after its first lookup. There are also locale and unit helpers, money formatting,
 * and a rate limiter over timestamp arrays the caller owns.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Toasts, the SDK's string preferences, its identity (app key, project, server, product, Facebook
 * settings), dp conversion, money format, locale and a click throttle.
 */
public class ToastUtil {
	private static final String PREFS = "com_zzsdk2_prefs";
	private static final String K_DEVICE_ID = "com_zzsdk2_device_id";

	private static String appKey;
	private static String projectId;
	private static String serverId;
	private static String productId;
	private static String deviceId;
	private static String vkAppId;
	private static String facebookAppId;
	private static List<String> facebookReadPermissions;
	private static List<String> facebookPublishPermissions;
	private static boolean registerFeedback;

	public static void showToast(Context ctx, String text) {
		// Using the application context lets the toast outlive an Activity that is finishing.
		Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, int resId) {
		showToast(ctx, ctx.getString(resId));
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void putString(Context ctx, String key, String value) {
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// an immediate getString already sees the value.
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static String getString(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	public static void removeValue(Context ctx, String key) {
		prefs(ctx).edit().remove(key).apply();
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static void setProjectId(String id) {
		projectId = id;
	}

	public static String getProjectId(Context ctx) {
		return projectId;
	}

	public static void setServerId(String id) {
		serverId = id;
	}

	public static String getServerId(Context ctx) {
		return serverId;
	}

	public static void setProductId(String id) {
		productId = id;
	}

	public static String getProductId(Context ctx) {
		return productId;
	}

	/**
	 * The platform's ANDROID_ID, or else a random UUID kept in the preferences so it stays the same
	 * across restarts.
	 */
	public static synchronized String getDeviceId(Context ctx) {
		// Cached for the process after the first call. The method is synchronized, so two
		// concurrent first calls cannot create and store two different UUIDs.
		if (deviceId == null) {
			String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null or empty ANDROID_ID falls back to the stored id. Only when that is also
			// absent is a new UUID made and stored.
			if (TextUtils.isEmpty(id)) {
				id = getString(ctx, K_DEVICE_ID, null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					putString(ctx, K_DEVICE_ID, id);
				}
			}
			deviceId = id;
		}
		return deviceId;
	}

	public static void setVKAppId(String id) {
		vkAppId = id;
	}

	public static void setFacebookAppId(String id) {
		facebookAppId = id;
	}

	public static String getFacebookAppId() {
		return facebookAppId;
	}

	public static void setFacebookReadPermissions(List<String> list) {
		facebookReadPermissions = list;
	}

	public static List<String> getFacebookReadPermissions() {
		return facebookReadPermissions;
	}

	public static void setFacebookPublishPermissions(List<String> list) {
		facebookPublishPermissions = list;
	}

	public static List<String> getFacebookPublishPermissions() {
		return facebookPublishPermissions;
	}

	public static void setRegisterFeedback(boolean on) {
		registerFeedback = on;
	}

	public static boolean isRegisterFeedback() {
		return registerFeedback;
	}

	/**
	 * language_COUNTRY of the context's configuration, e.g. "zh_TW" (just the language when there
	 * is no country). A script such as Hant is left out.
	 */
	@SuppressWarnings("deprecation")
	public static String getLanguage(Context ctx) {
		Locale l = ctx.getResources().getConfiguration().locale;
		if (l == null) {
			l = Locale.getDefault();
		}
		String country = l.getCountry();
		// A locale with language en and country US gives "en_US"; language fr with no country
		// gives "fr".
		return TextUtils.isEmpty(country) ? l.getLanguage() : l.getLanguage() + "_" + country;
	}

	public static int dip2px(Context ctx, int dp) {
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
		// is 5.0, giving 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** At most two decimals, no trailing zeros: 12.0 gives "12", 1.5 gives "1.5". */
	public static String formatAmount(double amount) {
		// Locale.US symbols keep the decimal separator a dot on every device. HALF_UP turns 0.125
		// into "0.13" where the default half-even would give "0.12", and 1.999 becomes "2".
		DecimalFormat f = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f.format(amount);
	}

	/**
	 * stamps holds the times of the last accepted calls, newest first; intervalsMs[i] is the least
	 * time that must have passed since stamps[i]. The first n intervals are checked (as far as both
	 * arrays reach). Returns true and records now when every check passes, false when too soon.
	 */
	public static synchronized boolean checkInterval(long[] stamps, long[] intervalsMs, int n) {
		long now = System.currentTimeMillis();
		// count is capped by both array lengths, so a large n cannot index past either; with n of
		// 0 every call passes and is recorded. The class lock keeps the check and the shift of a
		// shared stamps array together.
		int count = Math.min(n, Math.min(stamps.length, intervalsMs.length));
		// With stamps {1000, 0} and intervals {500, 3000} at now 2000: 2000-1000 is 1000, which is
		// at least 500, so that check passes; 2000-0 is 2000, under 3000, so the call returns
		// false and the stamps stay unchanged.
		for (int i = 0; i < count; i++) {
			if (now - stamps[i] < intervalsMs[i]) {
				return false;
			}
		}
		if (stamps.length > 0) {
			// Shifts each stamp one slot older and drops the oldest, so the array always holds the
			// newest accepted times. A refused call records nothing.
			System.arraycopy(stamps, 0, stamps, 1, stamps.length - 1);
			stamps[0] = now;
		}
		return true;
	}
}
