/*
 * Keeps a process-wide, synchronized list of weak references to flow screens; registerActivity
 * fills it and finishScreensOf drains it. Cleared references are removed only when finishScreensOf
 * walks the list.
 */
package com.zz.sdk2.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Screens of the bind and reset-password flows, recorded so the whole flow can be closed when it
 * ends. Held weakly, so a recorded screen is never kept alive by this list.
 */
public class NavigationUtil {
	private static final List<WeakReference<Activity>> screens = new ArrayList<WeakReference<Activity>>();

	public static synchronized void registerActivity(Activity activity) {
		for (WeakReference<Activity> r : screens) {
			// Compared by identity, so registering the same screen twice keeps a single entry.
			if (r.get() == activity) {
				return;
			}
		}
		screens.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every recorded screen of exactly this class and forgets it. */
	public static synchronized void finishScreensOf(Class<?> clazz) {
		Iterator<WeakReference<Activity>> it = screens.iterator();
		while (it.hasNext()) {
			Activity a = it.next().get();
			if (a == null) {
				it.remove();
			} else if (a.getClass() == clazz) {
				it.remove();
				// A screen that is already finishing is only forgotten, not finished again.
				if (!a.isFinishing()) {
					a.finish();
				}
			}
		}
	}
}
