/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes named daemon threads, so idle workers do not keep the JVM running. */
public class DaemonThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DaemonThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, name + " " + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
