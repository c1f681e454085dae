/*
 * Adds a tag prefix to log text.
 */
package com.zz.sdk2.util;

public class LogFormatter {

	/**
	 * Puts "[tag] " before the text. Leading line breaks (the blank lines that separate sessions)
	 * stay in front.
	 */
	public static String formatMessage(String message, String tag) {
		int i = 0;
		while (i < message.length() && message.charAt(i) == '\n') {
			i++;
		}
		// For "\n\nstart" with tag "sdk" this gives "\n\n[sdk] start"; a message of only line
		// breaks ends with "[sdk] ".
		return message.substring(0, i) + "[" + tag + "] " + message.substring(i);
	}
}
