/*
 * Turns a currency code into text for the user, falling back to the code itself when
 * java.util.Currency does not know it.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.os.Build;

import java.util.Currency;
import java.util.Locale;

public class CurrencyUtil {
	/**
	 * Display name of an ISO 4217 code in the context's locale ("US Dollar"); the code itself when
	 * it is not a known currency, "" for null. Before API 19 the symbol is used instead.
	 */
	public static String getDisplayName(Context ctx, String code) {
		if (code == null) {
			return "";
		}
		try {
			Currency c = Currency.getInstance(code);
			Locale locale = ctx.getResources().getConfiguration().locale;
			// Currency.getDisplayName(Locale) exists only from API 19, so older devices get the
			// symbol.
			if (Build.VERSION.SDK_INT >= 19) {
				return c.getDisplayName(locale);
			}
			return c.getSymbol(locale);
		} catch (IllegalArgumentException e) {
			return code;
		}
	}
}
