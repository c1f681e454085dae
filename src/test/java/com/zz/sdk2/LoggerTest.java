/*
 * Checks Logger.init against the real file it writes. dropLogger clears Logger's static logger by
 * reflection and closes the java.util.logging handlers under Logger.TAG, so each run starts
 * without a logger and leaves no file open. restore also puts back the default uncaught handler
 * saved when the test object was built. A recording handler goes in before init, so the test can
 * see whether Logger's crash handler passes the exception on.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zz.sdk2.util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;

import org.junit.After;
import org.junit.Test;

/** Logger.init writes the day's log file under zzsdk/log/<package>, and logs a crash before handing it on. */
public class LoggerTest extends SdkTestCase {
	/**
	 * Captured when the test object is built, before the test replaces the handler.
	 */
	private final Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();

	private static void dropLogger() throws Exception {
		Field f = Logger.class.getDeclaredField("logger");
		f.setAccessible(true);
		// The receiver is null because the field is static.
		f.set(null, null);
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger(Logger.TAG);
		for (Handler h : jul.getHandlers()) {
			jul.removeHandler(h);
			h.close();
		}
	}

	@After
	public void restore() throws Exception {
		dropLogger();
		Thread.setDefaultUncaughtExceptionHandler(platform);
	}

	@Test
	public void initWritesTheDayLogAndTheCrashHandlerHandsOn() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "zzsdk/log/" + app.getPackageName());
		// The expected file is named after today's date in yyyy-MM-dd form.
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handedOn.add(e);
			}
		});
		dropLogger();
		Logger.init(app);
		// A second init; the assertions below require the version line to appear only once.
		Logger.init(app);
		Logger.d("first message");
		Logger.e(new int[] {1, 2});
		IllegalStateException crash = new IllegalStateException("boom");
		// Calls the handler that init installed directly, instead of crashing a thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		String version = "INFO:\n\n[" + Logger.TAG + "] " + SDKManager.getVersionDesc() + "\n";
		assertTrue(log, log.contains(version));
		// The first and last index being equal means the version line appears exactly once.
		assertEquals("one version line for two inits", log.indexOf(version), log.lastIndexOf(version));
		assertTrue(log, log.contains("-INFO:[" + Logger.TAG + "] first message\n"));
		// Logger.e logs at WARNING level, and an int array is written as int[] [ 1, 2 ].
		assertTrue(log, log.contains("-WARNING:[" + Logger.TAG + "] int[] [ 1, 2 ]\n"));
		assertTrue(log, log.contains("-SEVERE:[" + Logger.TAG + "] " + Thread.currentThread()));
		assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
		assertEquals(1, handedOn.size());
		assertSame(crash, handedOn.get(0));
	}
}
