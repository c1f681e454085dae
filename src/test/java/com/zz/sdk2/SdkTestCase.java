/*
 * Gives every SDK test the same setup and shared steps. Before each test it nulls the SDK's
 * singleton fields and the tap throttle by reflection, starts a BackendServer on a free port and
 * points SDKManager at it; after each test it stops the server and restores the default plugin
 * config. Tests then drive screens through Robolectric: nextStarted pops a started intent, launch
 * turns it into a live activity, views are found on the latest dialog, and waitFor pumps the main
 * looper while background work runs. What the game's listener gets collects in results, which
 * loggedIn and cancelled check.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.valrerex.trackingcode.android.ValreRexTrackingCodeListener;
import com.zz.sdk2.stubs.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the SDK's tests: a fresh backend stand-in on loopback per test, the SDK pointed at it, and the SDK's
 * singletons dropped so each test starts from its own Application. Holds the game's listener and the steps that
 * the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	/**
	 * Started afresh in every test on port 0, so the system picks a free port; helpers append
	 * operation names and paths straight onto its getUrl().
	 */
	protected BackendServer server;
	/**
	 * Set in startBackend after the singletons are dropped, so sdk() builds a new SDKManager on
	 * this test's Application.
	 */
	protected Application app;
	/** What the game's listener got, in order. */
	protected final List<Intent> results = new ArrayList<Intent>();
	/** The game's listener for startLogin and startPay. */
	protected final SDKManager.IBaseListener listener = new SDKManager.IBaseListener() {
		@Override
		public void onResult(Intent data) {
			// Appended in call order and never cleared here, so helpers that expect one result
			// assert a size of 1, and resultOfFirstDialog counts from the size it finds.
			results.add(data);
		}
	};

	@Before
	public void startBackend() throws Exception {
		// Runs first, so the next sdk() call builds a new SDKManager on this test's Application
		// and server rather than reusing the one a previous test left in a static field. Names are
		// relative to com.zz.sdk2; a wrong name throws ClassNotFoundException and fails the test.
		dropInstances("SDKManager", "util.AccountApi", "util.ApiClient", "util.FacebookHelper", "util.GoogleHelper",
				"util.RecordManager", "GooglePlayPromHelper");
		// The throttle is static on BaseActivity, so a tap from the previous test could otherwise
		// swallow this test's first click.
		resetTapThrottle();
		app = RuntimeEnvironment.getApplication();
		server = new BackendServer().start(0);
		// Set before any sdk() call, because the first getInstance loads the server's switches;
		// the array holds this server only.
		SDKManager.setServer(new String[] {server.getUrl()});
	}

	@After
	public void stopBackend() {
		server.stop();
		// Puts PluginDefaults.config back, so a RecordingPluginConfig that a test installed
		// through initThirdPlugin does not receive the next test's events.
		ThirdPlugin.setConfig(PluginDefaults.config);
	}

	/** Drops the instance that each named class of the SDK keeps in a static field of its own type. */
	protected static void dropInstances(String... names) throws Exception {
		for (String name : names) {
			Class<?> c = Class.forName("com.zz.sdk2." + name);
			for (Field f : c.getDeclaredFields()) {
				// Only static fields declared with exactly the class's own type are nulled, such
				// as a static SDKManager field of SDKManager; fields of any other type, constants
				// included, keep their values.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Clears the screens' shared tap throttle, so the next tap counts. */
	protected static void resetTapThrottle() {
		try {
			Field throttle = BaseActivity.class.getDeclaredField("throttleStamps");
			throttle.setAccessible(true);
			// A fresh two-slot array replaces the stored tap times; the field is static, hence the
			// null receiver. A reflection failure becomes an AssertionError, so callers need not
			// declare checked exceptions.
			throttle.set(null, new long[2]);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The SDK as a game holds it; the first call loads the server's switches. */
	protected SDKManager sdk() {
		// Returns the same instance until the next test's startBackend drops it.
		return SDKManager.getInstance(app);
	}

	/** The server turns the phone channel and its SMS code on; waits until the SDK has loaded them. */
	protected void switchPhoneChannelOn() {
		// The three values are phone channel, phone code and e-mail record, in that order:
		// startUpLoadsTheServerSwitches sends 1, 0, 1 and reads back true, false, true.
		server.setInitSwitches(1, 1, 0);
		final SDKConfig config = sdk().getConfig();
		// The switches arrive through background work, so the getters are polled until both report
		// true.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return config.getPhoneChannel(app) && config.getPhoneCode(app);
			}
		});
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background work (AsyncTask, threads) runs meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) {
		// Fifteen-second deadline. fail throws an AssertionError, which is an Error, so the catch
		// below leaves it and its message as they are; exceptions from the condition or the sleep
		// are wrapped instead.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Idling before each check runs what background work posted to the main thread,
				// such as an AsyncTask's onPostExecute; the condition is checked at least once
				// even past the deadline.
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not reached in time");
				}
				// Gives the SDK's background threads time between polls.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the game's listener to get a result. */
	protected void waitForResult() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
	}

	protected static void waitForFinish(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits for the screen to start its next activity (its background work may start it), and gives it. */
	protected static Intent waitForStarted(final Activity from) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent queued, so nextStarted below takes that same intent.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return nextStarted(from);
	}

	/** Waits for the toast, then clears the toasts so the next wait sees only new ones. */
	protected static void waitForToast(final String expected) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(lastToast());
			}
		});
		// Without the reset, a later wait for the same text would pass at once on this old toast.
		ShadowToast.reset();
	}

	protected void waitForToast(int resId) {
		waitForToast(app.getString(resId));
	}

	/** The next activity that the SDK started through the application context (startLogin, startBind, startPay). */
	protected Intent nextStarted() {
		// getNextStartedActivity removes the intent it gives, so each call consumes one start,
		// oldest first; an empty queue fails the test.
		Intent it = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", it);
		return it;
	}

	/** The next activity that the given screen started (with or without a result). */
	protected static Intent nextStarted(Activity from) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", it);
		return it;
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// The intent must name an explicit component. T is whatever the caller assigns to, so
			// a mismatched screen shows up as a ClassCastException at the caller; setup() creates,
			// starts, resumes and shows the activity.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished child's result back to the screen that started it. */
	protected static void deliverResult(Activity parent, Activity child) {
		// Robolectric finds the request code from the child's launching intent, so the child must
		// have been started for a result by this parent; the parent's onActivityResult then gets
		// the child's code and data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	protected static Dialog latestDialog() {
		// The screens show their UI as dialogs, so the most recently shown dialog is where the
		// helpers look for views.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	/** A view of a dialog or of an activity's own content. */
	protected static View find(Object on, int id) {
		// Anything that is not a Dialog is taken as an Activity; any other type throws
		// ClassCastException.
		View v = on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((Activity) on).findViewById(id);
		assertNotNull("no view " + id, v);
		return v;
	}

	protected static void click(Object on, int id) {
		// Leaves the throttle as it is, so a click soon after another may be ignored by the
		// screen; tap is for that case.
		find(on, id).performClick();
	}

	/** Taps a button, past the screens' shared 500 ms tap throttle. */
	protected static void tap(Object on, int id) {
		resetTapThrottle();
		click(on, id);
	}

	protected static void type(Object on, int id, String text) {
		((TextView) find(on, id)).setText(text);
	}

	protected static String text(Object on, int id) {
		return ((TextView) find(on, id)).getText().toString();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The game calls startLogin; the first dialog opens. */
	protected LoginActivity startLogin() {
		sdk().startLogin(listener);
		return launch(nextStarted());
	}

	/** The first dialog's login button opens the account dialog (request 104). */
	protected static LoginCommonActivity openAccountLogin(LoginActivity login) {
		click(latestDialog(), R.id.jar_dialog_login_first_btn_login);
		return launch(nextStarted(login));
	}

	/** The account dialog's register button: the register screen (by account name or by phone). */
	protected static <T extends Activity> T openRegister(LoginCommonActivity common) {
		click(latestDialog(), R.id.jar_dialog_login_btn_register);
		return launch(nextStarted(common));
	}

	/** Fills the account register form and taps its confirm button. */
	protected static void fillRegisterForm(Dialog d, String name, String password, String confirm) {
		type(d, R.id.jar_dialog_register_et_phone_number, name);
		type(d, R.id.jar_dialog_register_et_password, password);
		type(d, R.id.jar_dialog_register_et_password_confirm, confirm);
		click(d, R.id.jar_dialog_register_btn_confirm);
	}

	/** Asks for the SMS code (the server keeps it) and registers with it. */
	protected void registerPhone(Dialog d, String phone) {
		// The number is typed first because the code button sends it; the code is read from the
		// server only after askCode has seen one recorded, and the password is always secret1.
		type(d, R.id.jar_dialog_et_phone_number, phone);
		askCode(d, phone);
		type(d, R.id.jar_dialog_register_phone_et_code, server.lastSmsCode(phone));
		type(d, R.id.jar_dialog_register_phone_et_password, "secret1");
		click(d, R.id.jar_dialog_register_phone_btn_confirm);
	}

	protected void askCode(Dialog d, final String phone) {
		click(d, R.id.jar_dialog_register_phone_btn_code);
		// Waits until the server holds a code for that number, so the caller can read it at once;
		// an earlier code for the same number would already satisfy this wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastSmsCode(phone) != null;
			}
		});
	}

	/** The dialog's region button opens RegionActivity; Hong Kong is picked there and shows in the dialog. */
	protected static void pickHongKong(Activity screen, Dialog d) {
		click(d, R.id.jar_dialog_region_flag_more_tv);
		// Started from the screen, so deliverResult below can hand the pick back to it.
		RegionActivity region = launch(nextStarted(screen));
		// Rows: 0 title, 1 China, 2 Taiwan, 3 Hong Kong.
		((ListView) latestDialog().findViewById(R.id.jar_dialog_region_lv)).performItemClick(null, 3, 0);
		assertTrue(region.isFinishing());
		// The screen's onActivityResult is what writes the picked code, +852, into the dialog.
		deliverResult(screen, region);
		assertEquals("+852", text(d, R.id.jar_dialog_region_flag_more_tv));
	}

	/** Logs in through a button of the first login dialog (quick, Facebook); returns what the game's listener got. */
	protected Intent loginFromFirstDialog(int buttonId) {
		sdk().startLogin(listener);
		return resultOfFirstDialog(buttonId);
	}

	/** Opens the first dialog that startLogin started, taps its button and gives the listener's new result. */
	protected Intent resultOfFirstDialog(int buttonId) {
		// Counting from the current size lets this run more than once per test: with one earlier
		// result, before is 1, the wait ends at size 2 and results.get(1) is returned.
		final int before = results.size();
		// Takes the activity that startLogin started on the application, so startLogin must have
		// been called just before.
		launch(nextStarted());
		click(latestDialog(), buttonId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return results.size() > before;
			}
		});
		return results.get(before);
	}

	/** The screen closes; its result goes back to the first screen, which hands the login to the game. */
	protected void handBackToGame(LoginActivity login, Activity screen) {
		// The result code and data are final only once the screen finishes, so that is waited for
		// before delivering.
		waitForFinish(screen);
		deliverResult(login, screen);
		waitForResult();
	}

	/** The user leaves the first dialog with the back button, and the screen closes. */
	protected static void leaveFirstDialog(LoginActivity login) {
		login.onBackPressed();
		// Idling after each step runs what it posted; cancelled() later asserts exactly one
		// result, so a second cancel from finish would fail the test.
		idle();
		login.finish();
		idle();
	}

	/** The one result the game got, a login with code and token. */
	protected Intent loggedIn() {
		assertEquals(1, results.size());
		Intent data = results.get(0);
		// The default -9 makes a missing state fail instead of reading as success 0.
		assertEquals(0, data.getIntExtra("state", -9));
		assertNotNull(data.getStringExtra("code"));
		assertNotNull(data.getStringExtra("token"));
		return data;
	}

	/** The one result the game got, a cancel (-1). */
	protected Intent cancelled() {
		assertEquals(1, results.size());
		Intent data = results.get(0);
		// The default 0 keeps a missing state from passing as a cancel.
		assertEquals(-1, data.getIntExtra("state", 0));
		return data;
	}

	/** Sets up state on the server directly, as the SDK would send it; the answer must be a success. */
	protected JSONObject post(String op, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// keyValues alternate key and value; values are URL-encoded in UTF-8, keys are not.
		// post("bindEmail", "token", "t", "email", "a@b") sends token=t&email=a%40b. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + op).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter makes next() read the whole body as one token; an empty body throws
		// NoSuchElementException, and an HTTP error status throws IOException from getInputStream.
		JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		// A codes value of 0 is success; the op name labels the failed assertion.
		assertEquals(op, 0, answer.getInt("codes"));
		return answer;
	}

	/** Binds a phone (+86) and/or an e-mail to the token's account through the protocol, as the bind screens do. */
	protected void bindOnServer(String token, String phone, String email) throws Exception {
		if (phone != null) {
			// sendCode comes first so the server holds a code that lastSmsCode can pass to
			// bindPhone; the region is always +86.
			post("sendCode", "type", "bind", "region", "+86", "phone", phone, "token", token);
			post("bindPhone", "region", "+86", "phone", phone, "code", server.lastSmsCode(phone), "token", token);
		}
		if (email != null) {
			post("bindEmail", "token", token, "email", email);
			openMailLink(server.lastMailLink(email));
		}
	}

	/** Opens a mail link as the player's mail program would. */
	protected static void openMailLink(String link) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		// getResponseCode sends the request; anything but 200 fails the test.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** A plugin config that records the SDK events it is sent, and the intent of each. */
	protected static class RecordingPluginConfig extends ThirdPlugin.CONFIG {
		/**
		 * events and intents grow together, so one index pairs an event with its intent.
		 */
		protected final List<ThirdPlugin.SDKEvent> events = new ArrayList<ThirdPlugin.SDKEvent>();
		protected final List<Intent> intents = new ArrayList<Intent>();

		@Override
		public void onSDKEvent(ThirdPlugin.SDKEvent event, Intent intent) {
			events.add(event);
			intents.add(intent);
		}

		/** The events as "EVENT userId userName". */
		protected List<String> described() {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < events.size(); i++) {
				// Uses the event's string form, giving for example LOGIN 10001 guest_10001 in
				// ThirdPluginEventsTest; a missing extra prints as null.
				list.add(events.get(i) + " " + intents.get(i).getStringExtra(ThirdPlugin.SDKEvent.K_USERID) + " "
						+ intents.get(i).getStringExtra(ThirdPlugin.SDKEvent.K_USERNAME));
			}
			return list;
		}

		/**
		 * Every third-party getter answers null, or 0 for the PartyTrack id, so this config
		 * supplies no keys; only onSDKEvent records anything.
		 */
		public String getAarki_appId() { return null; }
		public String getAarki_clientSecurityKey() { return null; }
		public String getAppsFlyer_DevKey() { return null; }
		public String getAppsFlyer_AppUserId() { return null; }
		public String getAppsFlyer_PurName() { return null; }
		public String getAppsFlyer_Price() { return null; }
		public String getAppsFlyer_CurCode() { return null; }
		public String getAppsFlyer_RegiName() { return null; }
		public String getChartBoost_AppId() { return null; }
		public String getChartBoost_AppSignature() { return null; }
		public String getMadhouse_AppId() { return null; }
		public ValreRexTrackingCodeListener getMadhouse_listener() { return null; }
		public String getInmobi_key() { return null; }
		public String getMobPartner_cid() { return null; }
		public String getMobPartner_caid() { return null; }
		public String getNeverBlue_accountName() { return null; }
		public String getNeverBlue_secret() { return null; }
		public int getPartyTrack_appId() { return 0; }
		public String getPartyTrack_appKey() { return null; }
		public String getTapjoy_appID() { return null; }
		public String getTapjoy_secretKey() { return null; }
		public String getMobVista_AppId() { return null; }
		public String getMyfone_appId() { return null; }
	}
}
