/*
 * Process-wide, synchronized map from increasing ids to listeners, so a listener can be passed
 * around as a long and handed out once.
 */
package com.zz.sdk2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a live listener an id (> 0) that can travel in an Intent or a Bundle. The listener is held
 * strongly until its id is looked up, and each id can be looked up once.
 */
public class ListenerRegistry {
	private static final Map<Long, Object> entries = new HashMap<Long, Object>();
	private static long lastId = 0;

	public static synchronized long register(Object listener) {
		// Ids start at 1 and only increase, so 0 never names a listener and no id is reused while
		// the process lives.
		lastId++;
		entries.put(lastId, listener);
		return lastId;
	}

	/** The listener registered under id, or null for an unknown id or one of another type. */
	public static synchronized <T> T get(long id, Class<T> type) {
		Object o = entries.get(id);
		// An unknown id or a wrong type leaves the entry in place, so a later lookup with the
		// right type still finds it; a hit removes the entry.
		if (!type.isInstance(o)) {
			return null;
		}
		entries.remove(id);
		return type.cast(o);
	}
}
