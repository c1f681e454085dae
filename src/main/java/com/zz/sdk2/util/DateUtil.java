/*
 * Formats epoch milliseconds as a local date and time for display.
 */
package com.zz.sdk2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** "yyyy-MM-dd HH:mm:ss" in local time; "" for 0 or a negative time (not known). */
	public static String format(long ms) {
		if (ms <= 0) {
			return "";
		}
		// A new formatter each call, because SimpleDateFormat is not thread-safe; Locale.US keeps
		// ASCII digits whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}
}
