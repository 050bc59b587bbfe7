/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the polling provider and the parts subscribed to polling. */
public class PollingManager {
	private static IPollingProvider provider;
	private static final List<Object> subscribers = new CopyOnWriteArrayList<>();

	public static void setProvider(IPollingProvider pollingProvider) {
		provider = pollingProvider;
	}

	public static void subscribe(Object subscriber) {
		subscribers.add(subscriber);
	}
}
