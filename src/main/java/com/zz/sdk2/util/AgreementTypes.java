/*
 * Holds the server URL list in a volatile static array. Its first entry gives the base for every
 * backend call in ApiClient and for the agreement page URLs built from the enum paths.
 */
package com.zz.sdk2.util;

/**
 * Keeps the backend server URLs given by SDKManager.setServer and the agreement pages served there.
 */
public class AgreementTypes {
	private static volatile String[] serverUrls;

	public enum Agreement {
		USER_AGREEMENT("agreement"), GAME_RULE("gameRule");

		private final String path;

		Agreement(String path) {
			this.path = path;
		}

		/** URL of this page, or null while no server is set. */
		public String getUrl() {
			String base = getBaseUrl();
			return base == null ? null : base + path;
		}
	}

	/** Stores the URLs; false (and nothing stored) when there is no usable first URL. */
	public static boolean setServerUrls(String[] urls) {
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].trim().length() == 0) {
			return false;
		}
		// Cloned so later changes to the caller's array can't alter the stored URLs; the volatile
		// write publishes the new array as a whole.
		serverUrls = urls.clone();
		return true;
	}

	/** The first server URL ending with "/", or null while none is set. */
	public static String getBaseUrl() {
		String[] urls = serverUrls;
		if (urls == null) {
			return null;
		}
		// A missing trailing slash is added, so getUrl and ApiClient can append a path or op name
		// directly. Only the first URL is ever read.
		String base = urls[0].trim();
		return base.endsWith("/") ? base : base + "/";
	}
}
