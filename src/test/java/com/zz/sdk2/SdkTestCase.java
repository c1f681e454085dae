package com.zz.sdk2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zz.sdk2.stubs.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: a fresh backend stand-in on loopback per test, the SDK pointed at it, and the SDK's
 * singletons dropped so each test starts from its own Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	protected BackendServer server;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		for (String name : new String[] {"SDKManager", "util.AccountApi", "util.ApiClient", "util.FacebookHelper",
				"util.GoogleHelper", "util.RecordManager", "GooglePlayPromHelper"}) {
			Class<?> c = Class.forName("com.zz.sdk2." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field throttle = BaseActivity.class.getDeclaredField("throttleStamps");
		throttle.setAccessible(true);
		throttle.set(null, new long[2]);
		app = RuntimeEnvironment.getApplication();
		server = new BackendServer().start(0);
		SDKManager.setServer(new String[] {server.getUrl()});
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** The SDK as a game holds it; the first call loads the server's switches. */
	protected SDKManager sdk() {
		return SDKManager.getInstance(app);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background work (AsyncTask, threads) runs meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not reached in time");
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity that the SDK started through the application context (startLogin, startBind, startPay). */
	protected Intent nextStarted() {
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
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished child's result back to the screen that started it. */
	protected static void deliverResult(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	protected static Dialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	protected static void click(Dialog d, int id) {
		View v = d.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in through a button of the first login dialog (quick, Facebook); returns what the game's listener got. */
	protected Intent loginFromFirstDialog(int buttonId) {
		final List<Intent> results = new ArrayList<Intent>();
		sdk().startLogin(new SDKManager.IBaseListener() {
			@Override
			public void onResult(Intent data) {
				results.add(data);
			}
		});
		launch(nextStarted());
		click(latestDialog(), buttonId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		return results.get(0);
	}
}
