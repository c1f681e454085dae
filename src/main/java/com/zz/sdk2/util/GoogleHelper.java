/*
 * Google sign-in with no behaviour: screens can call it unconditionally while the feature is
 * switched off. getInstance returns one shared instance, and isAvailable reflects
 * ZZSDKConfig.SUPPORT_LOGIN_GOOGLEPLUS. Every sign-in and lifecycle method does nothing, and both
 * serialized getters always return null.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zz.sdk2.ZZSDKConfig;

/**
 * Google sign-in. It is switched off (ZZSDKConfig.SUPPORT_LOGIN_GOOGLEPLUS is false and the
 * screens hide its button), so only the members the screens call exist, and they do nothing.
 */
public class GoogleHelper {
	private static GoogleHelper instance;

	/** The screens override nothing. */
	public abstract static class GoogleCallback {
	}

	private GoogleHelper() {
	}

	public static synchronized GoogleHelper getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleHelper();
		}
		return instance;
	}

	/**
	 * Reads only the build flag, so the result is the same for every context.
	 */
	public static boolean isAvailable(Context context) {
		return ZZSDKConfig.SUPPORT_LOGIN_GOOGLEPLUS;
	}

	public void init(Activity activity, Bundle savedInstanceState, GoogleCallback callback) {
	}

	public void signIn() {
	}

	/** No Google account is ever signed in, so there is nothing to serialize. */
	public String getSerializedToken() {
		return null;
	}

	/**
	 * Always null, like the token, because no sign-in ever happens.
	 */
	public String getSerializedAccount() {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
