package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Helpers of the password change and recovery tests: the account dialog, typing, tapping, and protocol calls. */
public abstract class PasswordFlowTestCase extends SdkTestCase {
	protected final List<Intent> results = new ArrayList<Intent>();
	protected LoginActivity login;
	protected LoginCommonActivity common;
	protected Dialog accountDialog;

	/** startLogin, then the first dialog's login button: the account dialog (request 104). */
	protected LoginCommonActivity openAccountDialog() {
		sdk().startLogin(new SDKManager.IBaseListener() {
			@Override
			public void onResult(Intent data) {
				results.add(data);
			}
		});
		login = launch(nextStarted());
		click(latestDialog(), R.id.jar_dialog_login_first_btn_login);
		common = launch(nextStarted(login));
		accountDialog = latestDialog();
		return common;
	}

	/** The account dialog's forget button with the account typed, then the next step of ResetToInputAccount. */
	protected ResetToInputAccountActivity forgetPassword(String account) {
		openAccountDialog();
		type(accountDialog, R.id.jar_dialog_login_et_user, account);
		tap(accountDialog, R.id.jar_dialog_login_btn_forget_password);
		ResetToInputAccountActivity reset = launch(nextStarted(common));
		tap(latestDialog(), R.id.jar_dialog_reset_next_step);
		return reset;
	}

	/** Types "newpass2" twice on FindActivity and confirms; the server then has it for the account. */
	protected void setNewPassword(FindActivity find, String account) {
		Dialog d = latestDialog();
		type(d, R.id.jar_dialog_find_password_et_password, "newpass2");
		type(d, R.id.jar_dialog_find_password_reinput_et_password, "newpass2");
		tap(d, R.id.jar_dialog_find_password_btn_confirm);
		waitFinishing(find);
		idle();
		assertEquals("newpass2", server.getPassword(account));
	}

	/** A view of a dialog or of an activity's own content. */
	private static View find(Object on, int id) {
		View v = on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((Activity) on).findViewById(id);
		assertNotNull("no view " + id, v);
		return v;
	}

	/** Taps a button, past the screens' shared 500 ms tap throttle. */
	protected static void tap(Object on, int id) {
		try {
			Field f = BaseActivity.class.getDeclaredField("throttleStamps");
			f.setAccessible(true);
			f.set(null, new long[2]);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		find(on, id).performClick();
	}

	protected static void type(Object on, int id, String text) {
		((TextView) find(on, id)).setText(text);
	}

	protected static String text(Object on, int id) {
		return ((TextView) find(on, id)).getText().toString();
	}

	/** Waits for the screen to start its next activity. */
	protected static Intent waitStarted(final Activity from) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return nextStarted(from);
	}

	protected static void waitFinishing(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	protected void waitToast(final int resId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(resId).equals(lastToast());
			}
		});
	}

	/** Taps the screen's code button; gives the SMS code that the server then sent to the phone. */
	protected String askSms(Dialog d, int button, String phone) {
		final int sent = server.requestCount("sendCode");
		tap(d, button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.requestCount("sendCode") > sent;
			}
		});
		return server.lastSmsCode(phone);
	}

	/** Waits for the game's listener to get a result. */
	protected void waitResult() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
	}

	/** One protocol call to the backend, as the SDK makes it. */
	protected JSONObject post(String op, String... keyValues) throws Exception {
		String body = "";
		for (int i = 0; i < keyValues.length; i += 2) {
			body += "&" + keyValues[i] + "=" + URLEncoder.encode(keyValues[i + 1], "UTF-8");
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + op).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.substring(1).getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Opens a mail link as the user's browser would. */
	protected static void openLink(String link) throws Exception {
		assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
	}

	/** Binds a phone (+86) and/or an e-mail to an account of the server, through the protocol. */
	protected void bind(String account, String password, String phone, String email) throws Exception {
		server.addAccount(account, password);
		String token = post("loginAccount", "account", account, "password", password).getString("token");
		if (phone != null) {
			assertEquals(0, post("sendCode", "type", "bind", "region", "+86", "phone", phone, "token", token)
					.getInt("codes"));
			assertEquals(0, post("bindPhone", "region", "+86", "phone", phone, "code", server.lastSmsCode(phone),
					"token", token).getInt("codes"));
		}
		if (email != null) {
			assertEquals(0, post("bindEmail", "token", token, "email", email).getInt("codes"));
			openLink(server.lastMailLink(email));
		}
	}
}
