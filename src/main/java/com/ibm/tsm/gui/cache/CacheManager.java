/*
 * Keeps each value in a concurrent map with its expiry time, and get drops an entry once that time
 * has passed.
 */
package com.ibm.tsm.gui.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's caches; DEFAULT is the shared one.
 */
public class CacheManager implements ICache {
	public static final ICache DEFAULT = new CacheManager();

	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

	public Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
			// The two-argument remove deletes only this entry, so a value put again meanwhile
			// stays.
			entries.remove(key, entry);
			return null;
		}
		return entry == null ? null : entry[0];
	}

	public void put(String key, Object value, CacheTimeSpan timeSpan, CacheTimeSpan idleSpan, Object owner) {
		// The expiry is now plus timeSpan; idleSpan and owner are not stored.
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeSpan.toMillis() });
	}
}
