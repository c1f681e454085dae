/*
 * Stand-in for the Facebook SDK (Facebook Login and Facebook Share), which cannot be had here.
 * Sign-in answers through the activity-result path with the user that a test or the example set
 * (setUser), else with a cancel. A share reports its outcome to the FBShareListener: a post id
 * while a user is signed in and the content is valid, else an error, and a cancel only when a
 * test asked for one. Every sign-in, share and activity result it sees is recorded for tests.
 */
package com.zz.sdk2.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zz.sdk2.listener.FBShareListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all state in static fields that persist across calls and tests: logIn only posts a result,
 * so currentUser stays null until the host hands that result back through onActivityResult, and
 * share succeeds only after that round trip.
 */
public final class FacebookStandIn {
	/** Request code of the login activity's result (the one the real SDK uses). */
	public static final int LOGIN_REQUEST_CODE = 64206;
	private static final String EXTRA_ID = "fb.id", EXTRA_NAME = "fb.name", EXTRA_TOKEN = "fb.token";

	/** Where the result of the login activity goes (the host activity's onActivityResult). */
	public interface ResultTarget {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/** Outcome of a login result, as the real LoginManager reports it. */
	public interface LoginCallback {
		void onSuccess(String id, String name, String token);

		void onCancel();
	}

	public static final class User {
		public final String id, name, token;

		User(String id, String name, String token) {
			this.id = id;
			this.name = name;
			this.token = token;
		}
	}

	/** A sign-in request. */
	public static final class Login {
		public final Activity activity;
		public final String appId;
		public final List<?> permissions;

		Login(Activity activity, String appId, List<?> permissions) {
			this.activity = activity;
			this.appId = appId;
			this.permissions = permissions;
		}
	}

	/** A share request: kind is "link", "photo" or "video"; outcome is filled in when it is reported. */
	public static final class Share {
		public final String kind;
		public String title, description, url, imageUrl;
		public Bitmap photo;
		public Uri video;
		public Activity activity;
		public List<?> permissions;
		/** "success:" + post id, "cancel" or "error:" + message. */
		public String outcome;

		public Share(String kind) {
			this.kind = kind;
		}
	}

	/** An activity result handed to onActivityResult. */
	public static final class Result {
		public final int requestCode, resultCode;
		public final Intent data;

		Result(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	public static final List<Login> logins = new ArrayList<Login>();
	public static final List<Share> shares = new ArrayList<Share>();
	public static final List<Result> results = new ArrayList<Result>();

	/** The Facebook account that the login dialog answers with. */
	private static User account;
	/** The signed-in user (the current access token), set by a successful login result. */
	private static User session;
	private static boolean nextShareCancelled;

	private FacebookStandIn() {
	}

	public static void setUser(String id, String name, String token) {
		account = new User(id, name, token);
	}

	/** No account at Facebook any more, and nobody signed in. */
	public static void clearUser() {
		account = null;
		session = null;
	}

	public static void setNextShareCancelled(boolean cancelled) {
		nextShareCancelled = cancelled;
	}

	public static User currentUser() {
		return session;
	}

	/** Opens the login "activity"; its result is handed to the target on the main thread. */
	public static void logIn(Activity activity, String appId, List<?> permissions, final ResultTarget target) {
		logins.add(new Login(activity, appId, permissions));
		final Intent data;
		final int resultCode;
		if (account != null) {
			data = new Intent();
			data.putExtra(EXTRA_ID, account.id);
			data.putExtra(EXTRA_NAME, account.name);
			data.putExtra(EXTRA_TOKEN, account.token);
			resultCode = Activity.RESULT_OK;
		} else {
			data = null;
			resultCode = Activity.RESULT_CANCELED;
		}
		post(new Runnable() {
			@Override
			public void run() {
				target.onActivityResult(LOGIN_REQUEST_CODE, resultCode, data);
			}
		});
	}

	/** Records the result; a login result signs the user in and goes to the callback. */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, LoginCallback callback) {
		results.add(new Result(requestCode, resultCode, data));
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		// Every result that is not a usable success becomes a cancel, because this stub's callback
		// has no error path, unlike the SDK's FacebookCallback, which also reports failures
		// through onError.
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
			session = new User(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME),
					data.getStringExtra(EXTRA_TOKEN));
			callback.onSuccess(session.id, session.name, session.token);
		} else {
			callback.onCancel();
		}
		return true;
	}

	/** Shares the content and reports the outcome to the listener on the main thread. */
	public static void share(Activity activity, Share content, List<?> permissions, final FBShareListener listener) {
		content.activity = activity;
		content.permissions = permissions;
		shares.add(content);
		if (nextShareCancelled) {
			nextShareCancelled = false;
			content.outcome = "cancel";
		} else if (session == null) {
			content.outcome = "error:not signed in to Facebook";
		} else if (!isValid(content)) {
			content.outcome = "error:no " + content.kind + " to share";
		} else {
			// The post id is made up here from the signed-in id and the count of recorded shares,
			// so the third share by user "42" gives "42_3", whereas the real SDK returns the id
			// that Facebook assigned.
			content.outcome = "success:" + session.id + "_" + shares.size();
		}
		if (listener == null) {
			return;
		}
		final String outcome = content.outcome;
		post(new Runnable() {
			@Override
			public void run() {
				if (outcome.startsWith("success:")) {
					listener.onSuccess(outcome.substring("success:".length()));
				} else if (outcome.startsWith("error:")) {
					listener.onError(outcome.substring("error:".length()));
				} else {
					listener.onCancel();
				}
			}
		});
	}

	private static boolean isValid(Share content) {
		if ("link".equals(content.kind)) {
			return !TextUtils.isEmpty(content.url);
		} else if ("photo".equals(content.kind)) {
			return content.photo != null;
		}
		return content.video != null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
