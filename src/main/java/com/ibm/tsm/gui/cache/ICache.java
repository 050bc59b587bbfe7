package com.ibm.tsm.gui.cache;

/**
 * A cache whose entries expire.
 */
public interface ICache {
	/** The value of the key, or null when there is none or it expired. */
	Object get(String key);

	/**
	 * Keeps the value for the time span. The last two arguments are the entry's idle span and
	 * owner, which no cache of this slice reads; callers pass null.
	 */
	void put(String key, Object value, CacheTimeSpan timeSpan, CacheTimeSpan idleSpan, Object owner);
}
