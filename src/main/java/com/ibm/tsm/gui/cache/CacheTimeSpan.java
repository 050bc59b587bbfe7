package com.ibm.tsm.gui.cache;

import java.util.concurrent.TimeUnit;

/**
 * How long a cache entry lives.
 */
public class CacheTimeSpan {
	private final long millis;

	public CacheTimeSpan(long amount, TimeUnit unit) {
		this.millis = unit.toMillis(amount);
	}

	public long toMillis() {
		return millis;
	}
}
