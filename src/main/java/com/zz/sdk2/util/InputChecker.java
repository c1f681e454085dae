/*
 * Validates phone numbers and SMS codes, and sends SMS-code requests for registration, password
 * reset, binding and unbinding. Each sender except unbind checks the phone first, then calls
 * request. request disables the button and calls ApiClient.sendCode in a background AsyncTask.
 * Back on the main thread, it either starts a 60-second countdown on the button or restores the
 * button and shows an error toast. The button's earlier enabled state is carried through, so it
 * ends where it began.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.zz.sdk2.R;
import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.widget.fancybuttons.FancyButton;

/**
 * Checks of the phone and SMS-code inputs (each shows its own toast on failure), and the requests
 * that send an SMS code, with a countdown on the button that asked for it.
 */
public class InputChecker {
	/** Used when the region gives no phone rule. */
	private static final String DEFAULT_PHONE_RULE = "^[0-9]{6,15}$";
	private static final long COUNTDOWN_MS = 60 * 1000L;

	public static boolean checkPhone(Context ctx, String country, String phone, String phoneMatcher) {
		// An empty phone and a badly formatted one get different toasts.
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showToast(ctx, R.string.jar_null_phone_number);
			return false;
		}
		String rule = TextUtils.isEmpty(phoneMatcher) ? DEFAULT_PHONE_RULE : phoneMatcher;
		// String.matches needs the whole string to match, so "12345" fails the default rule of 6
		// to 15 digits while "0123456789" passes.
		if (!phone.matches(rule)) {
			ToastUtil.showToast(ctx, R.string.com_zzsdk2_err_phone_format);
			return false;
		}
		return true;
	}

	public static boolean checkCode(Context ctx, String code) {
		if (TextUtils.isEmpty(code)) {
			ToastUtil.showToast(ctx, R.string.jar_hint_please_input_verification_code);
			return false;
		}
		// Any digit character passes and the length is not checked, so the server decides whether
		// the code is right.
		if (!TextUtils.isDigitsOnly(code)) {
			ToastUtil.showToast(ctx, R.string.jar_verify_verification_code_error);
			return false;
		}
		return true;
	}

	/** Sends a register code. */
	public static void sendVerifyCode(Activity activity, FancyButton button, String region, String country,
			String phone, String phoneMatcher) {
		if (checkPhone(activity, country, phone, phoneMatcher)) {
			request(activity, button, "register", region, phone, null, null);
		}
	}

	/** Sends a reset-password code. */
	public static void sendCode(Activity activity, FancyButton button, String region, String country,
			String phone, String phoneMatcher) {
		if (checkPhone(activity, country, phone, phoneMatcher)) {
			request(activity, button, "reset", region, phone, null, null);
		}
	}

	/** Sends a bind-phone code; token is the login token of the account to bind. */
	public static void sendCode(Activity activity, FancyButton button, String region, String country,
			String phone, String phoneMatcher, String token) {
		if (checkPhone(activity, country, phone, phoneMatcher)) {
			request(activity, button, "bind", region, phone, token, null);
		}
	}

	/**
	 * Sends an unbind code to the phone bound to loginName. The project, device and server ids go
	 * with every request anyway (ApiClient adds them).
	 */
	public static void sendUnbindCode(Activity activity, FancyButton button, String projectId, String deviceId,
			String phone, String serverId, String loginName) {
		// Unlike the other senders, no phone check runs before this request.
		request(activity, button, "unbind", null, phone, null, loginName);
	}

	private static void request(Activity activity, final FancyButton button, final String type,
			final String region, final String phone, final String token, final String loginName) {
		// The application context is used for the request and the toast, so neither holds on to
		// the activity.
		final Context ctx = activity.getApplicationContext();
		final boolean wasEnabled = button.isEnabled();
		// Disabled at once so a second tap cannot send another request.
		button.setEnabled(false);
		// doInBackground runs off the main thread; onPostExecute runs back on it, where the button
		// can be changed.
		new AsyncTask<Void, Void, BaseResult>() {
			@Override
			protected BaseResult doInBackground(Void... params) {
				return ApiClient.getInstance(ctx).sendCode(type, region, phone, token, loginName);
			}

			@Override
			protected void onPostExecute(BaseResult result) {
				// Success needs a result that is used and successful; anything else restores the
				// button and shows the errorText message.
				if (result != null && result.isUsed() && result.isSuccess()) {
					startCountdown(button, wasEnabled);
					return;
				}
				button.setEnabled(wasEnabled);
				ToastUtil.showToast(ctx, errorText(result));
			}
		}.execute();
	}

	private static int errorText(BaseResult result) {
		// A null or unused result counts as a connection error; otherwise the server's code number
		// picks the text, and any code not listed gets a generic error.
		if (result == null || !result.isUsed()) {
			return R.string.com_zzsdk2_err_connect;
		}
		switch (result.getCodeNumber()) {
			case 1:
				return R.string.jar_send_verification_code_used_phone_number;
			case 2:
				return R.string.jar_get_code_phone_already_bind;
			case 3:
				return R.string.jar_user_no_exist;
			case 4:
				return R.string.jar_frequently_request;
			default:
				return R.string.com_zzsdk2_err_unknown;
		}
	}

	/** The button shows the seconds left, then gets its text and enabled state back. */
	private static void startCountdown(final FancyButton button, final boolean wasEnabled) {
		// Captured before the first tick overwrites it, so onFinish can put the original label
		// back.
		final CharSequence text = button.getText();
		new CountDownTimer(COUNTDOWN_MS, 1000) {
			@Override
			public void onTick(long left) {
				// (left + 999) / 1000 rounds up, so 59400 ms left shows "60s" and 400 ms shows
				// "1s" rather than "0s".
				button.setText((left + 999) / 1000 + "s");
			}

			@Override
			public void onFinish() {
				button.setText(text);
				button.setEnabled(wasEnabled);
			}
		}.start();
	}
}
