/*
 * Process-wide singleton that runs Facebook login and sharing through FacebookStandIn and keeps
 * the signed-in user's id, name and token. init records the current screen and callback, and bind
 * copies them into each button's click listener. A click stores that pair as the pending login,
 * then calls FacebookStandIn.logIn. The result comes back through resultTarget, or through a
 * screen forwarding onActivityResult, into loginCallback. loginCallback stores the user and hands
 * the outcome to the pending callback exactly once. onDestroy drops a pending login only when it
 * belongs to the screen being destroyed. The save and restore methods carry the user across
 * recreation.
 */
package com.zz.sdk2.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zz.sdk2.R;
import com.zz.sdk2.listener.FBShareListener;
import com.zz.sdk2.stubs.FacebookStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facebook login and share. One instance serves every login screen: each init replaces the
 * callback and the activity, and a login button answers the callback it was bound with. The
 * Facebook SDK itself is FacebookStandIn (stubs/); its login result comes back through
 * onActivityResult. App id and permissions come from ToastUtil (set through SDKManager).
 */
public class FacebookHelper {
	/**
	 * Bundle keys; the presence of KEY_ID marks a saved user on restore.
	 */
	private static final String KEY_ID = "fb_user_id";
	private static final String KEY_NAME = "fb_user_name";
	private static final String KEY_TOKEN = "fb_access_token";

	private static FacebookHelper instance;

	private Activity activity;
	private FacebookCallback callback;
	/** The screen and callback of the login under way. */
	private Activity pendingHost;
	private FacebookCallback pendingCallback;

	private String userId;
	private String userName;
	private String accessToken;

	/** Told the outcome of a login started by a bound button. */
	public abstract static class FacebookCallback {
		public void onSuccess() {
		}

		public void onCancel() {
		}
	}

	/**
	 * Passed to FacebookStandIn.logIn, so results it delivers take the same path as a result
	 * forwarded by a screen.
	 */
	private final FacebookStandIn.ResultTarget resultTarget = new FacebookStandIn.ResultTarget() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			FacebookHelper.this.onActivityResult(requestCode, resultCode, data);
		}
	};

	private final FacebookStandIn.LoginCallback loginCallback = new FacebookStandIn.LoginCallback() {
		@Override
		public void onSuccess(String id, String name, String token) {
			// The user is stored even when no callback is pending, for example after the screen
			// that started the login was destroyed.
			userId = id;
			userName = name;
			accessToken = token;
			// takePending clears the pending pair, so a second result for the same login reaches
			// no callback.
			FacebookCallback cb = takePending();
			if (cb != null) {
				cb.onSuccess();
			}
		}

		@Override
		public void onCancel() {
			FacebookCallback cb = takePending();
			if (cb != null) {
				cb.onCancel();
			}
		}
	};

	private FacebookHelper() {
	}

	/**
	 * Created lazily under the class lock; every caller shares this one instance.
	 */
	public static synchronized FacebookHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FacebookHelper();
		}
		return instance;
	}

	/** Safe to call again: the last activity and callback win; a saved user is taken from the bundle. */
	public void init(Activity activity, Bundle savedInstanceState, FacebookCallback callback) {
		this.activity = activity;
		this.callback = callback;
		// A null bundle, or one without KEY_ID, leaves the stored user fields as they were.
		onRestoreInstanceState(savedInstanceState);
	}

	/** The button starts the login while agreed is null or true, else asks for the agreement. */
	public void bindLoginButton(Dialog dialog, int viewId, AtomicBoolean agreed) {
		bind(dialog.findViewById(viewId), agreed);
	}

	public void bindLoginButton(Dialog dialog, int viewId) {
		bindLoginButton(dialog, viewId, null);
	}

	/** A button in the layout of the activity given to init. */
	public void bindLoginButton(int viewId) {
		// Needs init first: activity is null before init and after onDestroy.
		bind(activity.findViewById(viewId), null);
	}

	private void bind(View button, final AtomicBoolean agreed) {
		// host and cb are captured when the button is bound, so a later init for another screen
		// does not change what this button answers.
		final Activity host = activity;
		final FacebookCallback cb = callback;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null agreed means no agreement is needed.
				if (agreed == null || agreed.get()) {
					// Recorded before logIn so the result handler finds this button's callback; a
					// later tap on any bound button replaces the pair.
					pendingHost = host;
					pendingCallback = cb;
					FacebookStandIn.logIn(host, ToastUtil.getFacebookAppId(),
							ToastUtil.getFacebookReadPermissions(), resultTarget);
				} else {
					Toast.makeText(host, host.getString(R.string.zzsdk2_agree_ment_custom_protocol),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns the pending callback and clears both pending fields, so each login outcome is
	 * delivered at most once.
	 */
	private FacebookCallback takePending() {
		FacebookCallback cb = pendingCallback;
		pendingHost = null;
		pendingCallback = null;
		return cb;
	}

	/** Hands every result to the SDK; a login result ends in the callback's onSuccess/onCancel. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookStandIn.onActivityResult(requestCode, resultCode, data, loginCallback);
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** True while a Facebook user is signed in. */
	public static boolean isLoggedIn() {
		// Asks FacebookStandIn directly, independently of the stored id, name and token fields.
		return FacebookStandIn.currentUser() != null;
	}

	/** Takes the user from the SDK's current session (none when signed out). */
	public void refreshLoginState() {
		FacebookStandIn.User user = FacebookStandIn.currentUser();
		userId = user != null ? user.id : null;
		userName = user != null ? user.name : null;
		accessToken = user != null ? user.token : null;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Drops the screen given to init, and its login under way. */
	public void onDestroy() {
		// A pending login started from another screen is left alone.
		if (pendingHost != null && pendingHost == activity) {
			takePending();
		}
		// The stored user fields are kept, so getUserId and getAccessToken still answer after the
		// screen is gone.
		activity = null;
		callback = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		// Null values are written too, which still adds KEY_ID, so a later restore sets the fields
		// back to null.
		outState.putString(KEY_ID, userId);
		outState.putString(KEY_NAME, userName);
		outState.putString(KEY_TOKEN, accessToken);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ID)) {
			userId = savedInstanceState.getString(KEY_ID);
			userName = savedInstanceState.getString(KEY_NAME);
			accessToken = savedInstanceState.getString(KEY_TOKEN);
		}
	}

	public void shareLink(Activity activity, String title, String description, String contentUrl, String imageUrl,
			FBShareListener listener) {
		FacebookStandIn.Share content = new FacebookStandIn.Share("link");
		content.title = title;
		content.description = description;
		content.url = contentUrl;
		content.imageUrl = imageUrl;
		share(activity, content, listener);
	}

	public void sharePhoto(Activity activity, Bitmap photo, FBShareListener listener) {
		FacebookStandIn.Share content = new FacebookStandIn.Share("photo");
		content.photo = photo;
		share(activity, content, listener);
	}

	public void shareVideo(Activity activity, Uri video, FBShareListener listener) {
		FacebookStandIn.Share content = new FacebookStandIn.Share("video");
		content.video = video;
		share(activity, content, listener);
	}

	private void share(Activity activity, FacebookStandIn.Share content, FBShareListener listener) {
		// Every share asks for the publish permissions from ToastUtil; the listener is told the
		// outcome.
		FacebookStandIn.share(activity, content, ToastUtil.getFacebookPublishPermissions(), listener);
	}
}
