/*
 * Routes SDK log messages to Android's log or, once init has run, to a java.util.logging logger
 * that appends to a daily file on external storage. d and e pick the path by checking the shared
 * static logger, so calls made before init still reach the platform log. init also installs a
 * crash handler that logs uncaught exceptions to the same logger and then passes them on to the
 * previous default handler.
 */
package com.zz.sdk2.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zz.sdk2.SDKManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
	public static final boolean DEBUG = true;
	public static final String TAG = "OverSeaSdk";
	
	private static java.util.logging.Logger logger;
	/**
	 * One log file per day, named yyyy-MM-dd.log under zzsdk/log/<package> on external storage.
	 * init creates the folders.
	 */
	private static String getLogFilePath(Context context) {
		File root = new File(Environment.getExternalStorageDirectory(), "zzsdk");
		File logDir = new File(root, "log");
		File packageDir = new File(logDir, context.getPackageName());
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		return new File(packageDir, date + ".log").getAbsolutePath();
	}
	
	/**
	 * Arrays are expanded element by element, so new int[]{1, 2} prints as "int[] [ 1, 2 ]";
	 * nested arrays are not expanded.
	 */
	private static String toLogString(Object obj) {
		if (obj == null) {
			return "null";
		}
		
		Class<?> type = obj.getClass();
		if (!type.isArray()) {
			return String.valueOf(obj);
		}
		
		StringBuilder sb = new StringBuilder(type.getSimpleName());
		sb.append(" [ ");
		int len = Array.getLength(obj);
		for(int i = 0; i < len; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(Array.get(obj, i));
		}
		sb.append(" ]");
		return sb.toString();
	}

	private static void installCrashHandler() {
		
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is captured first so the crash still reaches it after
		// logging; without that step the app's normal crash handling would be skipped.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            /**
             * 程序崩溃时触发
             *
             * @param thread
             * @param ex
             */
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (logger != null) {
                    logger.log(Level.SEVERE, String.valueOf(thread), ex);
                }

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
	}
	
	public static void d(Object obj) {
		if (Logger.logger != null) {
			Logger.logger.log(Level.INFO, toLogString(obj));
		} else {
			Log.d(TAG, toLogString(obj));
		}
	}
	

	/**
	 * Errors are logged at WARNING level when the file logger is in use.
	 */
	public static void e(Object obj) {
		if (Logger.logger != null) {
			Logger.logger.log(Level.WARNING, toLogString(obj));
		} else {
			Log.e(TAG, toLogString(obj));
		}
	}

	public static void init(Context context) {
		// Repeated calls return here, so the file handler and crash handler are installed only
		// once, and the file is named after the day of the first call.
		if (logger != null) {
			return;
		}
		Formatter formatter = new Formatter() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			@Override
			public String format(LogRecord record) {
				String msg = LogFormatter.formatMessage(record.getMessage(), TAG);
				if (record.getThrown() != null) {
					msg += "\n" + Log.getStackTraceString(record.getThrown());
				}
				// Each record becomes one line of the form time-LEVEL:message, with any stack
				// trace appended on the following lines.
				return sdf.format(new Date(record.getMillis())) + "-" + record.getLevel() + ":" + msg + "\n";
			}
		};
		java.util.logging.Logger newLogger = java.util.logging.Logger.getLogger(TAG);
		// Parent handlers are turned off so messages reach only the file; the catch below turns
		// them back on when no file can be opened.
		newLogger.setUseParentHandlers(false);
		newLogger.setLevel(Level.ALL);
		// If the log file cannot be opened, the logger is still installed, without a file handler:
		// its messages then go on to the platform's log.
		try {
			String path = getLogFilePath(context);
			new File(path).getParentFile().mkdirs();
			FileHandler fh = new FileHandler(path, true);
			fh.setLevel(Level.ALL);
			fh.setFormatter(formatter);
			newLogger.addHandler(fh);
		} catch (IOException e) {
			newLogger.setUseParentHandlers(true);
		}
		logger = newLogger;

		installCrashHandler();
		
		d("\n\n" +SDKManager.getVersionDesc());
		Log.d(TAG, SDKManager.getVersionDesc() + ":" + context.getPackageName());
	}
}
