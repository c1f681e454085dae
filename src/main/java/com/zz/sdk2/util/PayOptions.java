/*
 * Holds the pay screen's options. A process-wide google-only flag narrows which pay types count as
 * valid, and the icon lookup finds a drawable by name through reflection. The server's simple-mode
 * flag is kept in a preferences file of its own.
 */
package com.zz.sdk2.util;

import android.content.Context;

import com.zz.sdk2.R;
import com.zz.sdk2.entity.PayType;

import java.util.Locale;

/**
 * Options of the pay screen: the game may restrict it to Google Play, and the server may switch
 * it to a simple mode.
 */
public class PayOptions {
	private static final String PREFS = "com_zzsdk2_pay_options";
	private static final String K_SIMPLE_MODE = "simple_mode";

	/**
	 * Volatile, so a value set on one thread is seen by isValidType on any other; it stays false
	 * until setGoogleOnly(true).
	 */
	private static volatile boolean sGoogleOnly;

	public static void setGoogleOnly(boolean googleOnly) {
		sGoogleOnly = googleOnly;
	}

	/** A known type that the options allow (only GOOGLE_PLAY while google-only is set). */
	public static boolean isValidType(PayType t) {
		return t != null && t.isValid() && (!sGoogleOnly || t == PayType.GOOGLE_PLAY);
	}

	/**
	 * The icon drawable of a type, named com_zz_sdk_pay_icon_&lt;type in lower case&gt;, or 0 when
	 * there is none (the caller then shows the SDK logo).
	 */
	public static int getIconRes(PayType t) {
		if (t == null) {
			return 0;
		}
		try {
			// Reflection on the generated R.drawable class: GOOGLE_PLAY, for example, looks up the
			// field com_zz_sdk_pay_icon_google_play. Locale.US keeps the lowering the same on
			// every device locale, and a missing field throws, so the result is 0.
			return R.drawable.class.getField("com_zz_sdk_pay_icon_" + t.name().toLowerCase(Locale.US)).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Keeps the server's simple-mode flag of the last pay list. */
	public static void setSimpleMode(Context ctx, boolean simple) {
		// commit writes at once, so the flag is on disk before this returns.
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(K_SIMPLE_MODE, simple).commit();
	}
}
