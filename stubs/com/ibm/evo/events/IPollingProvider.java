/*
 * Stand-in for the web framework that hosts the application (not served); only the members the
 * project calls.
 */
package com.ibm.evo.events;

/** Delivers events to browser clients that poll for them. */
public interface IPollingProvider {
	void startup();

	void shutdown();

	void addEvent(ClientConsumableEvent event);

	PollResponse poll(long sessionId, boolean reset, long pollNumber);
}
